/*
 * Holds an on-screen message's title, duration, colours, alpha and box position and size.
 */
package com.galrezo.unifieddvbplayer;

public class DvbOsdMessage {
	public String title;
	public boolean removable;
	public String duration;
	public int textColor;
	public int bgcolor;
	public int bgalpha;
	public int x;
	public int y;
	public int boxWidth;
	public int boxHeight;
}
