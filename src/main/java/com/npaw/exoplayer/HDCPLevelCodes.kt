/*
 * Maps HDCP levels to integer codes, with no digital output as Int.MAX_VALUE.
 */
package com.npaw.exoplayer

enum class HDCPLevelCodes(val level: Int) {

    HDCP_NO_DIGITAL_OUTPUT(Int.MAX_VALUE),
    HDCP_LEVEL_UNKNOWN(0),
    HDCP_NONE(1),
    HDCP_V1(2),
    HDCP_V2(3),
    HDCP_V2_1(4),
    HDCP_V2_2(5),
    HDCP_V2_3(6)

}
