/*
 * Turns the JSON text delivered for a search into rows for the video table. The payload must be an
 * object whose results array holds objects that each have a content array. Every element of every
 * content array becomes one ContentValues. Seven fields are copied from the element, and the
 * remaining columns get fixed values. getArrayLength lets the caller check a payload before
 * converting it.
 */
package com.dialog.tv;

import android.content.ContentValues;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDbBuilder {

    public static final String IS_VIDEO_LIVE = "isLive";
    public static final String TAG_TITLE = "title";
    public static final String TAG_DESCRIPTION = "description";
    public static final String TAG_CATEGORY = "category";
    public static final String TAG_STUDIO = "studio";
    public static final String TAG_SOURCES = "sources";
    public static final String TAG_CARD_THUMB = "card";
    public static final String TAG_BACKGROUND = "background";

    /**
     * Key of the top-level array, required by both getArrayLength and buildMedia.
     */
    public static final String TAG_GOOGLE_VIDEOS = "results";
    public static final String TAG_CONTENT = "content";
    public static final String TAG_DATA = "data";
    public static final String TAG_PRODUCTION_YEAR = "productionYear";
    public static final String TAG_DURATION = "duration";

    private Context mContext;
    private VideoContract mVideoContract;

    public VideoDbBuilder(Context context, VideoContract videoContract) {
        mContext = context;
        mVideoContract = videoContract;
    }

    /**
     * Parses the text again on every call, and a missing results or content key throws
     * JSONException instead of giving an empty list.
     */
    public List<ContentValues> convertResults(String jsonResult) throws IOException, JSONException {
        return buildMedia(convertToJSON(jsonResult));
    }

    /**
     * Counts top-level results entries, not the content items inside them. For example,
     * {"results":[{"content":[a,b]}]} gives 1 but converts to 2 rows. Non-empty text that is not
     * JSON, or that lacks results, throws JSONException.
     */
    public int getArrayLength(String jsonResult) throws JSONException {
        if(jsonResult.length() == 0){
            return -1; // To ignore zero length Query results.
        }
        JSONObject jsonGoogleVideosObject = convertToJSON(jsonResult);
        JSONArray jsonArray = jsonGoogleVideosObject.getJSONArray(TAG_GOOGLE_VIDEOS);
        return jsonArray.length();
    }

    private JSONObject convertToJSON(String jsonResult) throws JSONException {
        return new JSONObject(jsonResult);
    }

    /**
     * optString gives "" for a missing key, so absent fields are stored as empty strings rather
     * than null. Non-string values are stored in their text form, so an isLive of true becomes
     * "true".
     */
    public List<ContentValues> buildMedia(JSONObject jsonObject) throws JSONException {
        JSONArray jsonGoogleVideosNode = jsonObject.getJSONArray(TAG_GOOGLE_VIDEOS);
        List<ContentValues> contentList = new ArrayList<>();
        for (int i = 0; i < jsonGoogleVideosNode.length(); i++) {
            JSONObject jsonContentSegment = jsonGoogleVideosNode.getJSONObject(i);
            // A results entry without content throws here and aborts the whole conversion,
            // including rows already built.
            JSONArray jsonContentArray = jsonContentSegment.getJSONArray(TAG_CONTENT);
            for (int j = 0; j < jsonContentArray.length(); j++) {
                JSONObject jsonContentSegmentObject = jsonContentArray.getJSONObject(j);
                // Collect different Media Details.
                String title = jsonContentSegmentObject.optString(TAG_TITLE);
                String description = jsonContentSegmentObject.optString(TAG_DESCRIPTION);
                String card = jsonContentSegmentObject.optString(TAG_CARD_THUMB);
                String productionYear = jsonContentSegmentObject.optString(TAG_PRODUCTION_YEAR);
                String duration = jsonContentSegmentObject.optString(TAG_DURATION);
                String data = jsonContentSegmentObject.optString(TAG_DATA);
                String isLive = jsonContentSegmentObject.optString(IS_VIDEO_LIVE);

                ContentValues values = new ContentValues();
                values.put(mVideoContract.COLUMN_NAME, title);
                values.put(mVideoContract.COLUMN_DESC, description);
                values.put(mVideoContract.COLUMN_CARD_IMG, card);
                values.put(mVideoContract.COLUMN_PRODUCTION_YEAR, productionYear);
                values.put(mVideoContract.COLUMN_DURATION, duration);
                values.put(mVideoContract.COLUMN_ACTION_EXTRAS, data);
                values.put(mVideoContract.COLUMN_IS_LIVE, isLive);
                // Adding Default Values
                values.put(mVideoContract.COLUMN_CONTENT_TYPE, "video/mp4");
                values.put(mVideoContract.COLUMN_PURCHASE_PRICE, "BUY FOR 2.99");
                values.put(mVideoContract.COLUMN_RENTAL_PRICE, "RENT FOR 0.99");
                values.put(mVideoContract.COLUMN_ACTION, "GET_SEARCH_CONTENT");
                // Width and height are stored as the integers 1920 and 1080, not as text.
                values.put(mVideoContract.COLUMN_VIDEO_WIDTH, 1920);
                values.put(mVideoContract.COLUMN_VIDEO_HEIGHT, 1080);

                contentList.add(values);
            }
        }
        return contentList;
    }

}
