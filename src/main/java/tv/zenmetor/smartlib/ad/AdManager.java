/*
 * Java facade over a JavaScript ad manager held by CoreEngine. Each call asks the engine for the
 * JS singleton named "AdManager" and, in the callback, converts its arguments to JS values and
 * invokes the JS method of the same name. setConsentSettings is the exception and goes to the
 * engine's internal ad manager instead. Events flow back through a JS object of Java-backed
 * functions that turn raw JSValues into AdData and AdBreakData for the app's listener.
 */
package tv.zenmetor.smartlib.ad;

import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSString;
import com.hippo.quickjs.android.JSValue;
import com.hippo.quickjs.android.Method;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.smartlib.engine.CoreEngine;

public class AdManager {

    /**
     * Created lazily by getInstance and reused afterwards; instances hold no state of their own.
     */
    public static AdManager instance;

    public static String TAG = "BpkAdMgr";

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * The JS method runs with the singleton as its this value, and its return value is discarded.
     */
    public void activateAdvertising() {
        CoreEngine.getInstance().getSingleton("AdManager", (jsObject -> {
            jsObject.getProperty("activateAdvertising").cast(JSFunction.class).invoke(jsObject);
        }));
    }

    /**
     * Waits for the engine's answer, at most 5 seconds; "" if none comes.
     */
    public String getVersion() {
        CompletableFuture<String> version = new CompletableFuture<>();
        // If the JS call or the string cast throws inside this callback, the future is never
        // completed, so the caller waits the full 5 seconds before falling back.
        CoreEngine.getInstance().getSingleton("AdManager", (jsObject -> {
            version.complete(jsObject.getProperty("getVersion").cast(JSFunction.class).invoke(jsObject).cast(JSString.class).getString());
        }));
        // Every exception from get is caught, including a timeout or an interruption, so the
        // caller cannot tell a timeout apart from a failure.
        try {
            return version.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A null listener is accepted: the wrapper is still registered with JS and its events are
     * simply dropped. Each event builds fresh AdData and AdBreakData objects, so repeated events
     * for one ad yield distinct but equal AdData instances.
     */
    public void setAdEventsListener(AdEventsListener listener) {
        AdEventsListenerWrapper wrapper = new AdEventsListenerWrapper() {

            @Override
            public void onAdBreakBegin(JSValue adBreakData) {
                if (listener != null) {
                    listener.onAdBreakBegin(new AdBreakData(adBreakData.cast(JSObject.class)));
                }
            }

            @Override
            public void onAdBegin(JSValue adData, JSValue adBreakData) {
                if (listener != null) {
                    listener.onAdBegin(new AdData(adData.cast(JSObject.class)), new AdBreakData(adBreakData.cast(JSObject.class)));
                }
            }

            @Override
            public void onAdSkippable(JSValue adData, JSValue adBreakData, long adBreakIndex, long adIndex, long time) {
                if (listener != null) {
                    listener.onAdSkippable(new AdData(adData.cast(JSObject.class)), new AdBreakData(adBreakData.cast(JSObject.class)), adBreakIndex, adIndex, time);
                }
            }

            @Override
            public void onAdEnd(JSValue adData, JSValue adBreakData) {
                if (listener != null) {
                    listener.onAdEnd(new AdData(adData.cast(JSObject.class)), new AdBreakData(adBreakData.cast(JSObject.class)));
                }
            }

            @Override
            public void onAdBreakEnd(JSValue adBreakData) {
                if (listener != null) {
                    listener.onAdBreakEnd(new AdBreakData(adBreakData.cast(JSObject.class)));
                }
            }
        };
        CoreEngine.getInstance().getSingleton("AdManager", jsObject -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSObject obj = jsContext.createJSObject();
            try {
                // Each method is found by reflection using its name and exact parameter types from
                // AdEventsListenerWrapper; Void.class marks it as returning nothing to JS.
                obj.setProperty("onAdBreakBegin", jsContext.createJSFunction(wrapper, Method.create(Void.class, AdEventsListenerWrapper.class.getMethod("onAdBreakBegin", JSValue.class))));
                obj.setProperty("onAdBegin", jsContext.createJSFunction(wrapper, Method.create(Void.class, AdEventsListenerWrapper.class.getMethod("onAdBegin", JSValue.class, JSValue.class))));
                obj.setProperty("onAdSkippable", jsContext.createJSFunction(wrapper, Method.create(Void.class, AdEventsListenerWrapper.class.getMethod("onAdSkippable", JSValue.class, JSValue.class, long.class, long.class, long.class))));
                obj.setProperty("onAdEnd", jsContext.createJSFunction(wrapper, Method.create(Void.class, AdEventsListenerWrapper.class.getMethod("onAdEnd", JSValue.class, JSValue.class))));
                obj.setProperty("onAdBreakEnd", jsContext.createJSFunction(wrapper, Method.create(Void.class, AdEventsListenerWrapper.class.getMethod("onAdBreakEnd", JSValue.class))));
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            jsObject.getProperty("setAdEventsListener").cast(JSFunction.class).invoke(jsObject, obj);
        });
    }

    public void setAdParameter(String param, String value) {
        CoreEngine.getInstance().getSingleton("AdManager", jsObject -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            jsObject.getProperty("setAdParameter").cast(JSFunction.class).invoke(jsObject, jsContext.createJSString(param), jsContext.createJSString(value));
        });
    }

    /**
     * Unlike the other setters, this skips the JS singleton and hands the object straight to the
     * engine's internal ad manager.
     */
    public void setConsentSettings(Object settings) {
        CoreEngine.getInstance().getInternalAdManager().setConsentSettings(settings);
    }

    public void setEventCallbackEnabled(boolean enabled) {
        CoreEngine.getInstance().getSingleton("AdManager", jsObject -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            jsObject.getProperty("setEventCallbackEnabled").cast(JSFunction.class).invoke(jsObject, jsContext.createJSBoolean(enabled));
        });
    }

    /**
     * Arguments go to the JS function in declaration order, so the JS side must list them the same
     * way: seven JS strings, two JS numbers, then two JS booleans.
     */
    public void setPalParameters(String correlator, String iu, String cust_params, String description_url, String output, String vpa, String ppid, int vpmute, int vpautoplay, boolean continuous_pod, boolean omidAccessModeRules) {
        CoreEngine.getInstance().getSingleton("AdManager", jsObject -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            jsObject.getProperty("setPalParameters").cast(JSFunction.class).invoke(jsObject,
                    jsContext.createJSString(correlator),
                    jsContext.createJSString(iu),
                    jsContext.createJSString(cust_params),
                    jsContext.createJSString(description_url),
                    jsContext.createJSString(output),
                    jsContext.createJSString(vpa),
                    jsContext.createJSString(ppid),
                    jsContext.createJSNumber(vpmute),
                    jsContext.createJSNumber(vpautoplay),
                    jsContext.createJSBoolean(continuous_pod),
                    jsContext.createJSBoolean(omidAccessModeRules)
            );
        });
    }

    public interface AdDataListener {

        void onAdData(ArrayList<AdBreakData> adBreaks);

    }

    /**
     * Declared public because Class.getMethod in setAdEventsListener finds only public methods;
     * the warnings are suppressed because these methods are called from JS through that binding.
     */
    public interface AdEventsListenerWrapper {

        @SuppressWarnings("unused")
        void onAdBreakBegin(JSValue adBreakData);

        @SuppressWarnings("unused")
        void onAdBegin(JSValue adData, JSValue adBreakData);

        @SuppressWarnings("unused")
        void onAdSkippable(JSValue adData, JSValue adBreakData, long adBreakIndex, long adIndex, long time);

        @SuppressWarnings("unused")
        void onAdEnd(JSValue adData, JSValue adBreakData);

        @SuppressWarnings("unused")
        void onAdBreakEnd(JSValue adBreakData);

    }

    /**
     * Typed counterpart for the app, whose methods receive objects already built from the JS data
     * by the wrapper.
     */
    public interface AdEventsListener {

        void onAdBreakBegin(AdBreakData adBreakData);

        void onAdBegin(AdData adData, AdBreakData adBreakData);

        void onAdSkippable(AdData adData, AdBreakData adBreakData, long adBreakIndex, long adIndex, long time);

        void onAdEnd(AdData adData, AdBreakData adBreakData);

        void onAdBreakEnd(AdBreakData adBreakData);

    }

}
