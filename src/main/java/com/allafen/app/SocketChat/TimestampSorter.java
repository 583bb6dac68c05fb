package com.allafen.app.SocketChat;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders chat documents by their latest message, newest first (GMT timestamps compare as text).
 */
public class TimestampSorter implements Comparator<Map<String, Object>> {

    @Override
    public int compare(Map<String, Object> a, Map<String, Object> b) {
        return String.valueOf(b.get("newMessageTime")).compareTo(String.valueOf(a.get("newMessageTime")));
    }
}
