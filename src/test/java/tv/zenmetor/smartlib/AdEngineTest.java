/*
 * Robolectric tests of CoreEngine's load and release cycle and of AdManager's event delivery.
 * CoreEngine.getInstance returns a shared engine, so tearDown releases it and each test then
 * starts from an uninitialised engine. The helpers turn the engine's asynchronous callbacks into
 * blocking CompletableFuture reads with a 10-second limit. loads counts "Loading engine..." log
 * lines under the tag BpkCoreEngine to tell how many times the engine was actually loaded.
 */
package tv.zenmetor.smartlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSString;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import tv.zenmetor.smartlib.ad.AdBreakData;
import tv.zenmetor.smartlib.ad.AdData;
import tv.zenmetor.smartlib.ad.AdManager;
import tv.zenmetor.smartlib.engine.CoreEngine;

@RunWith(RobolectricTestRunner.class)
public class AdEngineTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The engine is fetched once per test instance, and tearDown releases that same instance.
     */
    final CoreEngine engine = CoreEngine.getInstance();

    @After
    public void tearDown() {
        engine.release();
    }

    /** The singleton's property, read on the engine thread. */
    JSObject singleton(String name) throws Exception {
        CompletableFuture<JSObject> object = new CompletableFuture<>();
        // The callback completes the future on the engine's thread while the test thread waits in
        // get, which throws TimeoutException after 10 s.
        engine.getSingleton(name, object::complete);
        return object.get(10, TimeUnit.SECONDS);
    }

    static String string(JSObject object, String name) {
        return object.getProperty(name).cast(JSString.class).getString();
    }

    static long loads() {
        return ShadowLog.getLogsForTag("BpkCoreEngine").stream().filter(log -> log.msg.equals("Loading engine...")).count();
    }

    @Test
    public void theEngineLoadsOnceRegistersItsManagersAndLoadsAgainAfterRelease() throws Exception {
        SmartLib.getInstance().init(app, "", "", "*");
        engine.init(app);
        // After one init the load message must appear exactly once.
        assertEquals(1, loads());
        for (String name : List.of("LoggerManager", "RequestManager", "MdnsManager", "PlayerManager", "CacheManager")) {
            // Each listed manager must expose a singleton whose name property equals the manager's
            // own name.
            assertEquals(name, string(singleton(name), "name"));
        }
        CompletableFuture<String> thread = new CompletableFuture<>();
        engine.getManager("AdManager", object -> thread.complete(Thread.currentThread().getName()));
        // Manager callbacks must run on the thread named CoreExecutor, not on the test thread.
        assertEquals("CoreExecutor", thread.get(10, TimeUnit.SECONDS));

        // release must clear the initialised flag, and a second init must load again, which raises
        // the log count to 2 and brings back the registered singletons.
        engine.release();
        assertFalse(engine.isInitialized());
        engine.init(app);
        assertTrue(engine.isInitialized());
        assertEquals("LoggerManager", string(singleton("LoggerManager"), "name"));
        assertEquals(2, loads());
    }

    @Test
    public void anActivatedAdBreakReachesTheListener() throws Exception {
        engine.init(app);
        AdManager ads = AdManager.getInstance();
        List<String> events = new CopyOnWriteArrayList<>();
        List<AdData> adData = new ArrayList<>();
        ads.setAdEventsListener(new AdManager.AdEventsListener() {
            @Override public void onAdBreakBegin(AdBreakData adBreak) { events.add("breakBegin " + adBreak.getDuration()); }
            @Override public void onAdBegin(AdData ad, AdBreakData adBreak) { adData.add(ad); events.add("adBegin " + ad.getAdId()); }
            @Override public void onAdSkippable(AdData ad, AdBreakData adBreak, long breakIndex, long adIndex, long time) { events.add("skippable " + time); }
            @Override public void onAdEnd(AdData ad, AdBreakData adBreak) { events.add("adEnd"); }
            @Override public void onAdBreakEnd(AdBreakData adBreak) { events.add("breakEnd " + adBreak.getAdsCount()); }
        });
        // Parameters are passed as strings; the duration "15000" must come back as the number
        // 15000 in both the break data and the ad data.
        ads.setAdParameter("adId", "ad-9");
        ads.setAdParameter("duration", "15000");
        ads.activateAdvertising();
        assertEquals("1.0.0-standin", ads.getVersion());
        // The events are checked right after activateAdvertising returns, so the test expects them
        // delivered synchronously and in this order.
        assertEquals(List.of("breakBegin 15000", "adBegin ad-9", "skippable 5000", "adEnd", "breakEnd 1"), events);
        assertEquals(15000, adData.get(0).getDuration());

        // With the listener cleared, a second activation must still complete and add no events,
        // leaving the count at 5.
        ads.setAdEventsListener(null);
        ads.activateAdvertising();
        assertEquals("1.0.0-standin", ads.getVersion());
        assertEquals(5, events.size());
    }
}
