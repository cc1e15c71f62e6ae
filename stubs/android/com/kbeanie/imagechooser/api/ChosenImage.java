/*
 * Stand-in for the image-chooser library's result (com.kbeanie.imagechooser), which no registry
 * serves: the chosen picture's thumbnail file.
 */
package com.kbeanie.imagechooser.api;

public class ChosenImage {
    private final String fileThumbnail;

    ChosenImage(String fileThumbnail) {
        this.fileThumbnail = fileThumbnail;
    }

    public String getFileThumbnail() {
        return fileThumbnail;
    }
}
