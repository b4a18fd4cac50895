/*
 * Serves search suggestions by relaying each search to native code and caching the JSON answer in
 * a SQLite table. query first clears the static searchResults and resultsFetched, then calls
 * sendQuery and empties the table. It then polls every 500 ms, up to 20 times, for JSON placed in
 * searchResults by returnSearchResults. insertResults turns that JSON into rows through
 * VideoDbBuilder, bulk inserts them and sets resultsFetched, which ends the wait. The table is
 * then filtered with LIKE on the name and description columns. openFile streams a bundled raw
 * resource for the configuration URI, and getType maps matched URIs to MIME types.
 */
package com.dialog.tv;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class UniqProvider extends ContentProvider {
    private static final String TAG = "[UniqProvider]";
    private static int count = 0;

    private VideoDbHelper mOpenHelper;
    private VideoDbBuilder mBuilder;
    /**
     * Set by insertResults after a successful bulk insert; query clears it before sending a
     * request and again after leaving its wait.
     */
    private static volatile boolean resultsFetched = false;

    private VideoContract mVideoContract;
    private ContentResolver mContentResolver;

    // The URI Matcher used by this content provider.
    private UriMatcher sUriMatcher;
    /**
     * Doubles as a whitelist: queries through queryBuilder can only use columns that are keys
     * here.
     */
    private HashMap<String,String> sColumnMap;
    private SQLiteQueryBuilder queryBuilder = null;
    /**
     * Projection for every suggestion query; each name must be a key of sColumnMap for the query
     * builder to accept it.
     */
    private String[] queryColumns = null ;
    /**
     * Static slot written by returnSearchResults and read, then cleared, by the polling loop in
     * query. It is volatile so a write from another thread reaches the loop, and an empty value
     * means nothing is pending.
     */
    private static volatile String searchResults = "";
    private static final String COLUMN_COUNT = "count";
    private static final int VIDEO = 1;
    private static final int VIDEO_WITH_CATEGORY = 2;
    private static final int SEARCH_SUGGEST = 3;
    private static final int REFRESH_SHORTCUT = 4;
    private static final String CONFIGURATION_DATA = "configuration";
    private static final String CONFIG_AUTHORITY = "tvlauncher.config";
    /**
     * Shares the value 1 with VIDEO, so both URIs match to 1 and every switch on the match treats
     * them alike.
     */
    private static final int MATCH_CONFIGURATION = 1;
    @Override
    public boolean onCreate() {
        // Builds the contract, database helpers, matcher and query builder once, and later calls
        // reuse them.
        Context context = getContext();
        mContentResolver = context.getContentResolver();

        mVideoContract = new VideoContract(context);
        mOpenHelper = new VideoDbHelper(context, mVideoContract);
        mBuilder = new VideoDbBuilder(context, mVideoContract);
        sUriMatcher = buildUriMatcher();
        sColumnMap = buildColumnMap();
        queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(mVideoContract.TABLE_NAME);
        queryBuilder.setProjectionMap(sColumnMap);
        queryColumns = new String[]{
                mVideoContract._ID,
                mVideoContract.COLUMN_NAME,
                mVideoContract.COLUMN_DESC,
                mVideoContract.COLUMN_CARD_IMG,
                mVideoContract.COLUMN_CONTENT_TYPE,
                mVideoContract.COLUMN_IS_LIVE,
                mVideoContract.COLUMN_VIDEO_WIDTH,
                mVideoContract.COLUMN_VIDEO_HEIGHT,
                mVideoContract.COLUMN_PURCHASE_PRICE,
                mVideoContract.COLUMN_RENTAL_PRICE,
                mVideoContract.COLUMN_PRODUCTION_YEAR,
                mVideoContract.COLUMN_DURATION,
                mVideoContract.COLUMN_ACTION,
                mVideoContract.COLUMN_ACTION_EXTRAS,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
        };
        return true;
    }

    /**
     * Stores the search results delivered by the native layer.
     */
    public static void returnSearchResults(String result){
        // Replaces any JSON the polling loop has not yet consumed. A delivery that lands before
        // query resets the field is dropped by that reset.
        searchResults = result;
    }

    private UriMatcher buildUriMatcher()
    {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = mVideoContract.CONTENT_AUTHORITY;
        matcher.addURI(authority,mVideoContract.PATH_VIDEO, VIDEO);
        matcher.addURI(authority, mVideoContract.PATH_VIDEO + "/*",VIDEO_WITH_CATEGORY);
        matcher.addURI(authority, "search/search_suggest_query", SEARCH_SUGGEST);
        // With or without a trailing term, the URI maps to SEARCH_SUGGEST, and query takes the
        // term from the last path segment when no selection arguments are given.
        matcher.addURI(authority, "search/search_suggest_query/*",SEARCH_SUGGEST);
        matcher.addURI(CONFIG_AUTHORITY, CONFIGURATION_DATA, MATCH_CONFIGURATION);
        return matcher;
    }

    /**
     * Passes the lowercased term as bound LIKE arguments, so it needs no SQL escaping, though %
     * and _ inside it still act as wildcards. For example, 'Cat' becomes '%cat%' for both columns.
     */
    private Cursor getSuggestions(String query) {
        query = query.toLowerCase();
        return queryBuilder.query(mOpenHelper.getReadableDatabase(),
                    queryColumns,
                    mVideoContract.COLUMN_NAME + " LIKE ? OR " + mVideoContract.COLUMN_DESC + " LIKE ?",
                    new String[]{"%" + query + "%", "%" + query + "%"},
                    null, null, null);
    }

    /**
     * Builds a map for all columns that may be requested, which will be given to the
     * SQLiteQueryBuilder. This is a good way to define aliases for column names, but must include
     * all columns, even if the value is the key. This allows the ContentProvider to request
     * columns w/o the need to know real column names and create the alias itself.
     */
    private HashMap<String, String> buildColumnMap() {
        HashMap<String, String> map = new HashMap<String, String>();

        map.put(mVideoContract._ID, mVideoContract._ID);
        map.put(mVideoContract.COLUMN_NAME, mVideoContract.COLUMN_NAME);
        map.put(mVideoContract.COLUMN_DESC, mVideoContract.COLUMN_DESC);
        map.put(mVideoContract.COLUMN_CARD_IMG, mVideoContract.COLUMN_CARD_IMG);
        map.put(mVideoContract.COLUMN_CONTENT_TYPE, mVideoContract.COLUMN_CONTENT_TYPE);
        map.put(mVideoContract.COLUMN_IS_LIVE, mVideoContract.COLUMN_IS_LIVE);
        map.put(mVideoContract.COLUMN_VIDEO_WIDTH, mVideoContract.COLUMN_VIDEO_WIDTH);
        map.put(mVideoContract.COLUMN_VIDEO_HEIGHT, mVideoContract.COLUMN_VIDEO_HEIGHT);
        map.put(mVideoContract.COLUMN_PURCHASE_PRICE, mVideoContract.COLUMN_PURCHASE_PRICE);
        map.put(mVideoContract.COLUMN_RENTAL_PRICE, mVideoContract.COLUMN_RENTAL_PRICE);
        map.put(mVideoContract.COLUMN_PRODUCTION_YEAR, mVideoContract.COLUMN_PRODUCTION_YEAR);
        map.put(mVideoContract.COLUMN_DURATION, mVideoContract.COLUMN_DURATION);
        map.put(mVideoContract.COLUMN_ACTION, mVideoContract.COLUMN_ACTION);
        map.put(mVideoContract.COLUMN_ACTION_EXTRAS, mVideoContract.COLUMN_ACTION_EXTRAS);
        // Both search ids are served by aliasing the row _id, so a suggestion's intent data id
        // equals its row id.
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "_id AS "+SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "_id AS "+SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
        return map;
    }
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException{
        Log.d(TAG, "openFile"+uri);
        // Only a match of 1 is served; anything else leaves the switch and reaches the
        // UnsupportedOperationException.
        switch (sUriMatcher.match(uri)) {
        case MATCH_CONFIGURATION: {
            // The launcher configuration that ships with the app, opened before the pipe is made.
            final InputStream stream = getContext().getResources().openRawResource(
                R.raw.configuration);
            // openPipeHelper runs the writer on a background thread and returns the read end at
            // once, which is why the stream is opened beforehand and closed by the writer's
            // try-with-resources.
            return openPipeHelper(uri, "text/xml", null, null, new PipeDataWriter<Object>() {
                @Override
                public void writeDataToPipe(ParcelFileDescriptor output, Uri uri,
                        String mimeType, Bundle opts, Object arg) {
                    try (InputStream in = stream; FileOutputStream fos = new FileOutputStream(output.getFileDescriptor())) {
                        byte[] buffer = new byte[8192];
                        int n;
                        // Copies in 8 KiB chunks until read returns -1 at end of stream.
                        while ((n = in.read(buffer)) != -1) {
                            fos.write(buffer, 0, n);
                        }
                    } catch(IOException e) {
                        // A failed copy is only logged, so the reader sees the stream end early.
                        Log.e(TAG, "Failed to send file " + uri, e);
                    }
                }
            });
        }
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Handle all the query requests to the Database. One at a time, as each search empties and
     * fills the same table.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "query "+uri.toString());
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case SEARCH_SUGGEST: {
                int rowLimit;
                int emptyCursorCount;

                // Without selection arguments the term is the URI's last path segment.
                String searchQuery = selectionArgs != null ? String.join(" ", selectionArgs) : uri.getLastPathSegment();
                // The literal term 'dummy' skips native code and the wait, returning whatever rows
                // currently contain 'null'.
                if (searchQuery.equals("dummy")) {
                    return getSuggestions("null");
                }

                // The lookbehind takes the digits after the first 'limit=' anywhere in the URI.
                // For example, '...?limit=50' gives 50, and no match gives 20.
                Pattern pattern = Pattern.compile("(?<=limit=)[0-9]+");
                Matcher matcher = pattern.matcher(uri.toString());

                if (matcher.find())
                {
                    String limit = matcher.group();
                    // A digit run too large for an int makes parseInt throw NumberFormatException
                    // out of query.
                    rowLimit = Integer.parseInt(limit);
                }
                else {
                    rowLimit = 20;
                }

                // Cleared before the native request, so only results delivered for this query end
                // the wait early.
                resultsFetched = false;
                searchResults = "";
                // Request native code to fetch and return a filtered response to provider.
                sendQuery(rowLimit,searchQuery);
                // Before querying, make sure Db is empty:
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                // The delete runs after sendQuery, but anything delivered in between stays in
                // searchResults and is inserted by the loop below.
                db.execSQL("DELETE FROM " + mVideoContract.TABLE_NAME);

                emptyCursorCount = 0;
                // Waits at most 20 passes of 500 ms, about 10 seconds, while holding the
                // provider's lock. If the wait ends without results, the table is still searched.
                while (emptyCursorCount < 20)
                {
                    //processes search results from the backend
                    try {
                        // getArrayLength returns -1 only for an empty string, so any JSON with a
                        // results array is inserted, even an empty array. Malformed JSON throws
                        // and stays in searchResults, so it is parsed again on the next pass.
                        if (mBuilder.getArrayLength(searchResults) > -1){
                            insertResults(searchResults);
                            // Clearing after the insert keeps the same payload from being inserted
                            // on the next pass.
                            searchResults = "";
                        }
                    } catch(JSONException e){
                        Log.e(TAG, "Error while inserting results: "+e);
                    }

                    // Only a successful insertResults sets this, so a failed conversion keeps the
                    // loop waiting until the pass limit.
                    if (resultsFetched) {
                        // Break from loop if results are fetched
                        resultsFetched = false;
                        searchResults = "";
                        break;
                    } else {
                        try {
                            // Wait for 500 ms before checking again.
                            TimeUnit.MILLISECONDS.sleep(500); 
                        } catch (InterruptedException e) {
                            Log.d(TAG, "InterruptedException: " + e);
                        }
                    }
                    emptyCursorCount++;
                }

                String filterQuery = "";
                // Native code got every argument joined with spaces, but the table is filtered by
                // the first argument only. With no arguments, the filter becomes '%%' and matches
                // every row with a name or description.
                if (selectionArgs != null && selectionArgs.length > 0) {
                    filterQuery = selectionArgs[0];
                }
    
                Cursor cursor = getSuggestions(filterQuery);
                Log.d(TAG, cursor.getCount() + " results found");
                
                // The returned cursor is told about changes notified on the request URI.
                cursor.setNotificationUri(mContentResolver, uri);
        
                return cursor;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Any parse or IO error is logged and leaves resultsFetched unchanged, so query keeps waiting.
     */
    public void insertResults(String jsonResult) {
        try {
            // Parse results into a List of ContentValues and convert that List into ContentValues[]
            List<ContentValues> jsonList = mBuilder.convertResults(jsonResult);

            ContentValues[] jsonArray = new ContentValues[jsonList.size()];
            jsonArray = jsonList.toArray(jsonArray);

            bulkInsert(mVideoContract.CONTENT_URI, jsonArray);
            resultsFetched = true;
        } catch(IOException | JSONException e){
            Log.e(TAG, "insertResults error: " + e);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Both video matches give the contract's directory type, and search suggestions give the
        // platform suggestion MIME type.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case VIDEO:
                return mVideoContract.CONTENT_TYPE;
            case VIDEO_WITH_CATEGORY:
                return mVideoContract.CONTENT_TYPE;
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            case REFRESH_SHORTCUT:
                return SearchManager.SHORTCUT_MIME_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    // Called when new search results are detected so as to update our Db with the fresh results.
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Inserts every row in one transaction and counts those whose insert did not return -1.
        // CONFLICT_REPLACE replaces an existing row that clashes on a unique key such as _id.
        Log.e(TAG, "bulkInsert");
        int numInserted = 0;
        String table = mVideoContract.TABLE_NAME;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                long newID = db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                if (newID != -1) {
                    numInserted++;
                }
            }
            // Without this call, endTransaction rolls back, so an exception from any insert
            // discards the whole batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        //Anytime the results are updated, the observers registered via the ContentResolver
        //are notified.
        mContentResolver.notifyChange(uri, null);
        return numInserted;
    }

    /***************************UNUSED METHODS**********************************/
    // Method 1 - INSERT
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores nothing and returns the URI it was given.
        return uri;
    }

    // Method 2 - UPDATE
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports zero rows.
        return 0;
    }

    // Method 3 - DELETE
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and reports zero rows.
        return 0;
    }

    public native void sendSearchIntent(String intent);
    /**
     * Sends the joined term and the parsed row limit to native code; query then waits for the
     * answer in searchResults.
     */
    public native void sendQuery(int limit, String builtQuery);
}
