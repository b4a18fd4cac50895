/*
 * Holds one payload field per message kind, matching the constants of the nested type enum. The
 * class itself neither sets these fields nor ties a constant to a field.
 */
package com.galrezo.unifieddvbplayer;

public class DvbMessage {

	public static enum type {
		OSD,
		SCAN,
		UPGRADE,
		FINGERPRINT,
		SWITCHCHANNEL,
		EAS,
		BINDING,
		PINRESET
	}

	public DvbOsdMessage osdMessage;
	public DvbScanMessage scanMessage;
	public DvbUpgradeMessage upgradeMessage;
	public DvbFingerprintMessage fingerprintMessage;
	public DvbSwitchMessage switchMessage;
	public DvbEASMessage easMessage;
	public DvbCustomerBindMessage customerBindMessages;
	public DvbPinResetMessage pinResetMessage;


}
