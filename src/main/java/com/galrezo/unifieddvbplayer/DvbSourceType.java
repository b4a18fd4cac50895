/*
 * Names a channel's source as cable, terrestrial or satellite; DvbScannedChannel stores it.
 */
package com.galrezo.unifieddvbplayer;

public enum DvbSourceType {
	CABLE,
	TERRESTRIAL,
	SATELLITE
}
