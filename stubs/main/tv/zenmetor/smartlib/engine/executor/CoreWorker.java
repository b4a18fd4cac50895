/* Stand-in for the ad SDK's engine worker (see CoreSingleton): the engine it works for. */
package tv.zenmetor.smartlib.engine.executor;

import tv.zenmetor.smartlib.engine.CoreEngine;

public class CoreWorker {
    public final CoreEngine engine;

    public CoreWorker(CoreEngine engine) {
        this.engine = engine;
    }
}
