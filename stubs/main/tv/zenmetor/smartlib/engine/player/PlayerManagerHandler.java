/* Stand-in for the ad SDK's player manager (see CoreSingleton). */
package tv.zenmetor.smartlib.engine.player;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.smartlib.engine.JsManager;

public class PlayerManagerHandler extends JsManager {
    public PlayerManagerHandler(JSContext jsContext) {
        super("PlayerManager", jsContext);
    }
}
