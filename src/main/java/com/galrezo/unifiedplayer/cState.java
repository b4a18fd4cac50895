/*
 * Player state flags, each a distinct power of two, so several can be OR-ed into one mask; Paused
 * is 128 and Stopped is 64, the reverse of their declaration order.
 */
package com.galrezo.unifiedplayer;

public class cState {
  public final static int Uninitialized=1;
  public final static int Idle=2;
  public final static int Preparing=4;
  public final static int Prepared=8;
  public final static int Initialized=16;
  public final static int Started=32;
  public final static int Paused=128;
  public final static int Stopped=64;
  public final static int PlaybackCompleted=256;
  public final static int Error=512;
  public final static int DvbActive=1024;
  public final static int OttActive=2048;
}
