/*
 * Task that carries a screensaver flag fixed at construction; running it passes that flag to the
 * native allowScreensaver.
 */
package com.galrezo.utils;

class Runnable implements java.lang.Runnable {
  private boolean mIsScreensaverAllowed;

  public Runnable(boolean isScreensaverAllowed) {
    this.mIsScreensaverAllowed = isScreensaverAllowed;
  }

  @Override
  public void run() {
    allowScreensaver(this.mIsScreensaverAllowed);
  }

  public static native void allowScreensaver(boolean isAllowed);
}
