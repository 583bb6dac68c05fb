package com.allafen.app.GroupChat;

import java.util.ArrayList;

/**
 * A group's member numbers (admins not among them), in the shape Gson gives the payload's
 * "groupMembers" array: {"values": [...]}.
 */
public class GroupMembers {

    private ArrayList<String> values;

    public ArrayList<String> getValues() {
        return values;
    }

    public void setValues(ArrayList<String> values) {
        this.values = values;
    }
}
