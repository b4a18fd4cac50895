/* Stand-in for the ad SDK's player manager (see CoreSingleton). */
package tv.zenmetor.smartlib.engine.player;

import com.hippo.quickjs.android.JSObject;
import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.smartlib.engine.JsManager;

public class PlayerManagerHandler extends JsManager {
    private final JSContext jsContext;

    public PlayerManagerHandler(JSContext jsContext) {
        super("PlayerManager");
        this.jsContext = jsContext;
    }

    public JSObject createJSObject() {
        return createJSObject(jsContext);
    }
}
