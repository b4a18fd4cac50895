/* Stand-in for the ad SDK's cache manager (see CoreSingleton). */
package tv.zenmetor.smartlib.engine.system;

import android.content.Context;
import com.hippo.quickjs.android.JSObject;
import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.smartlib.engine.JsManager;

public class CacheHandler extends JsManager {
    private final JSContext jsContext;

    public CacheHandler(Context context, JSContext jsContext) {
        super("CacheManager");
        this.jsContext = jsContext;
    }

    public JSObject createJSObject() {
        return createJSObject(jsContext);
    }
}
