/* Stand-in for the ad SDK's request manager (see CoreSingleton); the ad service is not reached. */
package tv.zenmetor.smartlib.engine.system;

import android.content.Context;
import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.smartlib.engine.JsManager;

public class RequestHandler extends JsManager {
    public RequestHandler(Context context, JSContext jsContext) {
        super("RequestManager", jsContext);
    }
}
