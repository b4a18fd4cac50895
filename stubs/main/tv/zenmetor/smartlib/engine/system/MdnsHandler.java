/* Stand-in for the ad SDK's mDNS manager (see CoreSingleton); no discovery runs here. */
package tv.zenmetor.smartlib.engine.system;

import android.content.Context;
import com.hippo.quickjs.android.JSObject;
import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.JsManager;

public class MdnsHandler extends JsManager {
    private final CoreEngine engine;

    public MdnsHandler(Context context, CoreEngine engine) {
        super("MdnsManager", null);
        this.engine = engine;
    }

    public JSObject createJSObject() {
        return createJSObject(engine.getJSContext());
    }

    public void release() {
        log("released");
    }
}
