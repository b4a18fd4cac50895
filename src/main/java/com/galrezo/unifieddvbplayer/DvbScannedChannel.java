/*
 * Describes one channel found by a scan: frequency, source and channel kind, scrambled and locked
 * flags, and several identifiers.
 */
package com.galrezo.unifieddvbplayer;

public class DvbScannedChannel {

	public int id;
	public int frequency;
	public DvbSourceType sourceType;
	public String url;
	public String name;
	public DvbChannelType channelType;
	public boolean scrambled;
	public boolean locked;
	public String satName;
	public String programNumber;
	public String uid;
	public String channelReferenceId;


}
