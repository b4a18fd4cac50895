/*
 * Subtitle formats a VodAsset can refer to: SRT or WebVTT.
 */
package com.galrezo.unifiedplayer;

public enum VodAssetType {
  SUBTITLE_SRT,
  SUBTITLE_WEBVTT
}
