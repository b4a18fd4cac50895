/* Stand-in for the ad SDK's cache manager (see CoreSingleton). */
package tv.zenmetor.smartlib.engine.system;

import android.content.Context;
import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.smartlib.engine.JsManager;

public class CacheHandler extends JsManager {
    public CacheHandler(Context context, JSContext jsContext) {
        super("CacheManager", jsContext);
    }
}
