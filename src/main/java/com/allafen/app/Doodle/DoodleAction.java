/*
 * Callback interface that hands its implementer a Bitmap and signals the keyboard opening and
 * closing.
 */
package com.allafen.app.Doodle;

import android.graphics.Bitmap;

public interface DoodleAction
{

  void doodleBitmap(Bitmap bitmap);
  void keyboardOpen();
  void keyboardClose();
}
