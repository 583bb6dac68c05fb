package com.allafen.app.GroupChat;

import java.util.ArrayList;

/**
 * A group's admin numbers, in the shape Gson gives the payload's "admin" array: {"values": [...]}.
 */
public class Admin {

    private ArrayList<String> values;

    public ArrayList<String> getValues() {
        return values;
    }

    public void setValues(ArrayList<String> values) {
        this.values = values;
    }
}
