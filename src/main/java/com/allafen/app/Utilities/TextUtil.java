/*
 * True for null, empty or whitespace-only text, since it trims first.
 */
package com.allafen.app.Utilities;

public class TextUtil {

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
