/*
 * Holds two shared, mutable maps from string keys to arbitrary objects.
 */
package com.allafen.app.Stickers;

import java.util.HashMap;
import java.util.Map;

public class MapToStickers {
    public static Map<String, Object> normalMap = new HashMap<>();
    public static Map<String, Object> reverseMap = new HashMap<>();
}
