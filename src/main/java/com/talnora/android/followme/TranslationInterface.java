package com.talnora.android.followme;

/**
 * Implemented by the detail screens: returns the current language's text of one field of the shown
 * item, or the given default when there is no translation.
 */
public interface TranslationInterface {
    String getTranslation(String field, String defaultValue);
}
