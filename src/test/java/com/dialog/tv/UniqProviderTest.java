/*
 * Seeds three shows into the programme guide database, then queries the search authority through
 * the content resolver, both with raw URIs and through SearchManager's suggestion lookup from the
 * launcher's searchable metadata. Each real search term is expected to reach the native layer with
 * its limit, while "dummy" is not. Unknown paths throw, getType maps the video and suggestion
 * paths, and the tvlauncher.config authority streams an XML configuration.
 */
package com.dialog.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import nativehost.NativeLayer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class UniqProviderTest {
    private static final String SEARCH = "content://com.dialog.tv.search/search/search_suggest_query";
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // "news" is in the title of show 1 and the description of show 2 but not in show 3, so
        // searches for it find two rows.
        SQLiteDatabase epg = new EPGCollector(RuntimeEnvironment.getApplication()).getWritableDatabase();
        EPGCollectorTest.addShow(epg, "1", "Evening news", "The day's news", "100");
        EPGCollectorTest.addShow(epg, "2", "Football", "League news and goals", "200");
        EPGCollectorTest.addShow(epg, "3", "Cooking", "Recipes", "300");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void aSearchAsksTheNativeLayerAndReturnsTheMatchingShows() throws Exception {
        // The selection " ?" with one argument carries the term, and the limit query parameter
        // becomes the first sendQuery argument.
        try (Cursor c = resolver.query(Uri.parse(SEARCH + "?limit=5"), null, " ?", new String[]{"news"}, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Evening news", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            // The first row is show 1, with its id as the intent extra data.
            assertEquals("1", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
        }
        assertEquals("sendQuery(5, news)", NativeLayer.calls().get(0));

        // With limit=1 only one of the two matching shows is returned.
        try (Cursor c = resolver.query(Uri.parse(SEARCH + "/news?limit=1"), null, " ?", new String[]{"news"}, null)) {
            assertEquals(1, c.getCount());
        }
        // the term in the path, with no selection arguments
        try (Cursor c = resolver.query(Uri.parse(SEARCH + "/goals?limit=5"), null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        // The third search's native call sits at index 2, one call per search so far.
        assertEquals("sendQuery(5, goals)", NativeLayer.calls().get(2));

        // as Android's SearchManager asks, from the launcher's searchable configuration
        Application app = RuntimeEnvironment.getApplication();
        // GET_META_DATA makes the activity info carry the searchable metadata that
        // getActivityMetaData reads.
        ActivityInfo launcher = app.getPackageManager().getActivityInfo(new ComponentName(app, LauncherActivity.class), PackageManager.GET_META_DATA);
        SearchManager search = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
        // SearchManager builds the suggestion URI from that configuration and passes "news" as the
        // query, expecting the same two shows.
        try (Cursor c = search.getSuggestions(SearchableInfo.getActivityMetaData(app, launcher, 0), "news", 5)) {
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void theDummyQueryDoesNotReachTheNativeLayer() {
        // "dummy" on the bare suggest URI yields an empty cursor and no native call.
        try (Cursor c = resolver.query(Uri.parse(SEARCH), null, " ?", new String[]{"dummy"}, null)) {
            assertEquals(0, c.getCount());
        }
        assertTrue(NativeLayer.calls().isEmpty());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void anUnknownUriIsRefused() {
        resolver.query(Uri.parse("content://com.dialog.tv.search/other"), null, null, null, null);
    }

    @Test
    public void getTypeForEachPath() {
        // The video path and any child of it both map to the video directory type, while the
        // suggest path maps to SearchManager's suggestion type.
        assertEquals("vnd.android.cursor.dir/com.dialog.tv.search.video",
                resolver.getType(Uri.parse("content://com.dialog.tv.search/video")));
        assertEquals("vnd.android.cursor.dir/com.dialog.tv.search.video",
                resolver.getType(Uri.parse("content://com.dialog.tv.search/video/drama")));
        assertEquals(SearchManager.SUGGEST_MIME_TYPE, resolver.getType(Uri.parse(SEARCH)));
    }

    @Test
    public void theLauncherConfigurationIsStreamed() throws Exception {
        // Runs async tasks inline so the file data is written before the stream is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        UniqProvider provider = Robolectric.setupContentProvider(UniqProvider.class);
        Uri config = Uri.parse("content://tvlauncher.config/configuration");
        // AutoCloseInputStream closes the file descriptor when the stream is closed.
        try (InputStream in = new android.os.ParcelFileDescriptor.AutoCloseInputStream(provider.openFile(config, "r"))) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text, text.contains("<configuration>"));
        }
    }
}
