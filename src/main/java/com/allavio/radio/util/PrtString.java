package com.allavio.radio.util;

/**
 * Text fit to show from an API field.
 */
public class PrtString {

    /**
     * Empty for null and for the literal "null" that optString gives for a JSON null; else the
     * text itself.
     */
    public static String getString(String text) {
        if (text == null || text.equals("null")) {
            return "";
        }
        return text;
    }
}
