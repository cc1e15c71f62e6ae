/*
 * Stand-in for the image-chooser library's listener (com.kbeanie.imagechooser), which no
 * registry serves.
 */
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {
    void onImageChosen(ChosenImage image);

    void onError(String reason);
}
