/*
 * Holds the table name, column names, authority and URIs shared by the provider, its database
 * helper and the JSON row builder. The authority is read from a string resource in the
 * constructor, and CONTENT_TYPE, BASE_CONTENT_URI and CONTENT_URI are derived from it. Most column
 * names are platform search suggestion columns, so table rows can be returned directly as
 * suggestions.
 */
package com.dialog.tv;

import android.app.SearchManager;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

public class VideoContract implements BaseColumns {
    private static final String TAG = "[VideoContract]";
    /**
     * Public and mutable, and holds "" until the constructor sets it.
     */
    public String CONTENT_AUTHORITY = "";
    public String PATH_VIDEO = "video";
    public String CONTENT_TYPE = "";
    public Uri BASE_CONTENT_URI = Uri.parse("");
    public Uri CONTENT_URI = Uri.parse("");
    public String TABLE_NAME = "video";
    
    // Table Columns
    public String COLUMN_CATEGORY = "category";

    /**
     * Named as the suggestion text columns, so getSuggestions' LIKE filters run directly on the
     * displayed title and subtitle.
     */
    public String COLUMN_NAME = "suggest_text_1";
    public String COLUMN_DESC = "suggest_text_2";
    public String COLUMN_VIDEO_URL = "video_url";
    public String COLUMN_BG_IMAGE_URL = "bg_image_url";
    public String COLUMN_STUDIO = "studio";
    public String COLUMN_CARD_IMG = SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE;
    public String COLUMN_CONTENT_TYPE = SearchManager.SUGGEST_COLUMN_CONTENT_TYPE;
    public String COLUMN_IS_LIVE = SearchManager.SUGGEST_COLUMN_IS_LIVE;
    public String COLUMN_VIDEO_WIDTH = SearchManager.SUGGEST_COLUMN_VIDEO_WIDTH;
    public String COLUMN_VIDEO_HEIGHT = SearchManager.SUGGEST_COLUMN_VIDEO_HEIGHT;
    public String COLUMN_AUDIO_CHANNEL_CONFIG = SearchManager.SUGGEST_COLUMN_AUDIO_CHANNEL_CONFIG;
    public String COLUMN_PURCHASE_PRICE = SearchManager.SUGGEST_COLUMN_PURCHASE_PRICE;
    public String COLUMN_RENTAL_PRICE = SearchManager.SUGGEST_COLUMN_RENTAL_PRICE;
    public String COLUMN_RATING_STYLE = SearchManager.SUGGEST_COLUMN_RATING_STYLE;
    public String COLUMN_RATING_SCORE = SearchManager.SUGGEST_COLUMN_RATING_SCORE;
    public String COLUMN_PRODUCTION_YEAR = SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR;
    public String COLUMN_DURATION = SearchManager.SUGGEST_COLUMN_DURATION;
    public String COLUMN_ACTION = SearchManager.SUGGEST_COLUMN_INTENT_ACTION;
    public String COLUMN_ACTION_EXTRAS = SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA;
    public VideoContract(Context context){
        // Read through the application context, and every derived field below depends on this
        // value.
        this.CONTENT_AUTHORITY = context.getApplicationContext().getString(R.string.authority);
        this.CONTENT_TYPE = "vnd.android.cursor.dir/" + this.CONTENT_AUTHORITY + "." + this.PATH_VIDEO ;
        this.BASE_CONTENT_URI= Uri.parse("content://"+this.CONTENT_AUTHORITY);
        this.CONTENT_URI = this.BASE_CONTENT_URI.buildUpon().appendPath(this.PATH_VIDEO).build();
        Log.d(TAG, "Instance variables inside constructor are assigned with CONTENT_AUTHORITY:" + this.CONTENT_AUTHORITY);
    }
}
