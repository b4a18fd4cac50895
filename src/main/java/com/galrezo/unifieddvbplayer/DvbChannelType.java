/*
 * Classifies a scanned channel as radio, TV or of unknown kind.
 */
package com.galrezo.unifieddvbplayer;

public enum DvbChannelType {
	RADIO,
	TV,
	UNKNOWN
}
