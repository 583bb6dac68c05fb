/*
 * Holds one shared list of sticker strings; the reference is final but its contents stay mutable.
 */
package com.allafen.app.Stickers;

import java.util.ArrayList;

public class Stickers {
    public final static ArrayList<String> DATA = new ArrayList<String>();
}
