/*
 * Native layer stand-in (see NativeLayer): UniqProvider's natives. A search is answered as the
 * native layer does, asynchronously through UniqProvider.returnSearchResults, with up to `limit`
 * shows of the app's EPG store whose name or description matches the query.
 */
package nativehost;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.dialog.tv.EPGCollector;
import com.dialog.tv.UniqProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UniqProvider.class)
public class ShadowUniqProvider {
    @Implementation
    protected void sendSearchIntent(String intent) {
        NativeLayer.log("sendSearchIntent", intent);
    }

    @Implementation
    protected void sendQuery(int limit, String builtQuery) {
        NativeLayer.log("sendQuery", limit, builtQuery);
        new Thread(() -> UniqProvider.returnSearchResults(search(limit, builtQuery)), "native-search").start();
    }

    static String search(int limit, String query) {
        JSONArray content = new JSONArray();
        SQLiteDatabase db = new EPGCollector(RuntimeEnvironment.getApplication()).getReadableDatabase();
        String like = "%" + query + "%";
        try (Cursor c = db.rawQuery("SELECT NAME, DESC, PROGRAM_UID FROM shows WHERE NAME LIKE ? OR DESC LIKE ? LIMIT ?",
                new String[]{like, like, Integer.toString(limit)})) {
            while (c.moveToNext()) {
                content.put(new JSONObject().put("title", c.getString(0)).put("description", c.getString(1))
                        .put("card", "").put("data", c.getString(2)).put("isLive", "true")
                        .put("productionYear", "").put("duration", ""));
            }
            return new JSONObject().put("results", new JSONArray().put(new JSONObject().put("content", content))).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
