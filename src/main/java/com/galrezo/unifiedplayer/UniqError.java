/*
 * Integer error codes for the player; the success value NoError is 1, not 0.
 */
package com.galrezo.unifiedplayer;

public class UniqError {
  public final static int NoError=1;
  public final static int ResourceError=2;
  public final static int NetworkError=4;
  public final static int UnknownError=8;
  public final static int BadHttpStatus=22;
}
