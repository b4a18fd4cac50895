/*
 * Mutable holder for one extra VOD asset, such as a subtitle track.
 */
package com.galrezo.unifiedplayer;

public class VodAsset {
  public VodAssetType type;
  public String         url;
  public int            id;
  public String         language;
  public String         description;
}
