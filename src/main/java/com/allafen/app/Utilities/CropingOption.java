/*
 * Plain holder pairing a title and icon with the intent to launch.
 */
package com.allafen.app.Utilities;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropingOption {

     public  CharSequence title;
     public  Drawable icon;
     public  Intent appIntent;
}
