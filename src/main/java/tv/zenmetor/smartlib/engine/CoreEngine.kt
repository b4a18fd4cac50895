package tv.zenmetor.smartlib.engine

import android.content.Context

import com.hippo.quickjs.android.JSObject

import java.io.IOException
import java.nio.charset.StandardCharsets

import tv.zenmetor.motorjs.JSContext
import tv.zenmetor.motorjs.JSRuntime
import tv.zenmetor.motorjs.QuickJS
import tv.zenmetor.smartlib.ad.InternalAdManager
import tv.zenmetor.smartlib.engine.executor.CoreExecutor
import tv.zenmetor.smartlib.engine.executor.CoreJSCallback
import tv.zenmetor.smartlib.engine.executor.CoreWorker
import tv.zenmetor.smartlib.engine.manager.LoggerManager
import tv.zenmetor.smartlib.engine.player.PlayerManagerHandler
import tv.zenmetor.smartlib.engine.system.CacheHandler
import tv.zenmetor.smartlib.engine.system.MdnsHandler
import tv.zenmetor.smartlib.engine.system.RequestHandler
import tv.zenmetor.smartlib.plugins.omsdk.OMSDKPlugin

/**
 * CoreEngine is the QuickJS engine manager
 * Multiple methods allows to retrieve the global objects defined
 * into the JavaScript SmartLib
 */
class CoreEngine {
    lateinit var context: Context
    private lateinit var jsRuntime: JSRuntime
    @get:JvmName("getJSContext")
    lateinit var jsContext: JSContext
        private set
    lateinit var worker: CoreWorker
        private set

    lateinit var coreSingleton: CoreSingleton
        private set

    lateinit var requestHandler: RequestHandler
        private set
    private lateinit var mdnsHandler: MdnsHandler
    private lateinit var cacheHandler: CacheHandler

    lateinit var internalAdManager: InternalAdManager
        private set

    private val loggerHandler = LoggerManager.getInstance().getLoggerHandler()

    lateinit var playerManager: PlayerManagerHandler
        private set

    private lateinit var omsdkPlugin: OMSDKPlugin


    var coreExecutor = CoreExecutor()
        private set
    /**
     * Guards init and release; set only after the engine load has been queued and the executor
     * started.
     */
    private var initialized = false

    /**
     * The CoreEngine should be accessed using this singleton
     * This will guarantee to have only one instance of the engine running
     */
    companion object {

        private val instance: CoreEngine = CoreEngine()

        @JvmStatic
        @Synchronized
        fun getInstance(): CoreEngine {
            return instance
        }

        /**
         * Load the CoreSingleton and JS engine
         * @param engine -- CoreEngine -- engine
         */
        private fun loadEngine(engine: CoreEngine, context: Context, startTime: Long) {
            val jsEngine = QuickJS.Builder().build()
            engine.jsRuntime = jsEngine.createJSRuntime()
            // Raises the QuickJS stack limit before any script runs, so the bundled library can
            // evaluate without stack overflow.
            engine.jsRuntime.setMaxStackSize(10000000)

            engine.jsContext = engine.jsRuntime.createJSContext()

            var smartLibJs: String? = null
            try {
                val stream = try {
                    // A missing asset is only printed; the stream stays null and the non-null
                    // assertion below then throws.
                    context.assets.open("smartlib.min.js")
                } catch (e: IOException) {
                    e.printStackTrace()
                    null
                }
                // Reads the whole asset in one call, relying on available() matching the full
                // asset size.
                val size = stream!!.available()
                val buffer = ByteArray(size)
                stream.read(buffer)
                stream.close()
                smartLibJs = String(buffer, StandardCharsets.UTF_8)
            } catch (ex: IOException) {
                ex.printStackTrace()
            }

            // If reading failed, smartLibJs is still null when it reaches evaluate.
            engine.jsContext.evaluate(smartLibJs, "smartlib.js")

            // The script must define a global "smartlib" object; everything registered below hangs
            // off it.
            val engineSingleton = engine.jsContext.globalObject.getProperty("smartlib")
                .cast(JSObject::class.java)

            engine.coreSingleton = CoreSingleton(engineSingleton)

            LoggerManager.getInstance()
                    .printDebugLogs("BpkCoreEngine", "Registering system functions...")

            // Created before the managers, since handlers built below receive this engine.
            engine.worker = CoreWorker(engine)
            //DEFINE Core Singleton Managers here
            //--------------------------------------------------------------------------------------
            engine.coreSingleton.initSingleton("LoggerManager", engine.loggerHandler.createJSObject(engine.jsContext))

            engine.requestHandler = RequestHandler(engine.context, engine.jsContext)
            engine.coreSingleton.initSingleton("RequestManager", engine.requestHandler.createJSObject())

            engine.mdnsHandler = MdnsHandler(engine.context, engine)
            engine.coreSingleton.initSingleton("MdnsManager", engine.mdnsHandler.createJSObject())

            //DEFINE Managers requiring Async JS methods
            //--------------------------------------------------------------------------------------
            //Internal managers
            engine.internalAdManager.init()

            //DEFINE Plugins here
            //--------------------------------------------------------------------------------------
            engine.omsdkPlugin = OMSDKPlugin(engine.context, engine)
            // omsdkPlugin is assigned here on the executor thread; init queues its activation
            // after this task.
            engine.omsdkPlugin.init()

            engine.playerManager = PlayerManagerHandler(engine.jsContext)
            engine.coreSingleton.initSingleton("PlayerManager", engine.playerManager.createJSObject())

            engine.cacheHandler = CacheHandler(engine.context, engine.jsContext)
            engine.coreSingleton.initSingleton("CacheManager", engine.cacheHandler.createJSObject())

             LoggerManager.getInstance().printDebugLogs("BpkCoreEngine", "Took " + (System.currentTimeMillis() - startTime) + "ms to load")

        }

        private fun teardown(engine: CoreEngine) {
            // Native helpers are released before the JS context and runtime are closed, while they
            // can still reach them.
            engine.mdnsHandler.release()
            engine.internalAdManager.release()
            engine.omsdkPlugin.release()

            // The context is closed before the runtime that owns it.
            engine.jsContext.close()
            engine.jsRuntime.close()
        }

        /**
         * Run the callback with coreSingleton such as CoreJSCallback
         * @param singletonName -- String -- name of the singleton
         * @param callback -- CoreJSCallback -- callback
         */
        private fun deliverSingleton(callback: CoreJSCallback, engine: CoreEngine, singletonName: String){
            callback.run(engine.coreSingleton.getSingleton(singletonName))
        }
        /**
         * Run the callback with coreManager such as CoreJSCallback
         * @param managerName -- String -- name of the manager
         * @param callback -- CoreJSCallback -- callback
         */
        private fun deliverManager(engine: CoreEngine, managerName: String?, callback: CoreJSCallback){
            // Managers are properties of the "SmartLib" singleton, unlike getSingleton which looks
            // a name up directly.
            val manager = engine.coreSingleton.getSingleton("SmartLib")
                .getProperty(managerName).cast(JSObject::class.java)
            callback.run(manager)
        }
    }

    fun isInitialized(): Boolean = initialized

    /**
     * Initialize a CoreSingleton instance if the engine is not yet initialized
     * @param applicationContext -- Context -- context
     */
    @Synchronized
    fun init(applicationContext: Context) {
        // Repeated calls do nothing until release resets the flag.
        if (!initialized){
            val startTime = System.currentTimeMillis()
            LoggerManager.getInstance()
                    .printDebugLogs("BpkCoreEngine", "Loading engine...")
            LoggerManager.getInstance()
                    .printDebugLogs("BpkCoreEngine", "Version: 44d4f3d")
            this.context = applicationContext
            this.internalAdManager = InternalAdManager(this.context, this)
            // Part of the ad manager setup happens on the calling thread, before the engine
            // exists; the rest waits for loadEngine.
            this.internalAdManager.initOnSameThread()
            // Queued as the first task, so any getManager or getSingleton call made earlier still
            // runs after the engine is loaded.
            this.coreExecutor.executeFirst{
                loadEngine(this, applicationContext, startTime)
            }
            this.coreExecutor.start()

            this.coreExecutor.execute { this.omsdkPlugin.activate() }

            this.initialized = true
        }
    }

    /**
     * Release the CoreSingleton instance
     */
    fun release(){
        // Not synchronized, unlike init, so calling it concurrently with init is not guarded.
        if (initialized){
            this.initialized = false
            // Teardown is queued on the old executor; a fresh executor replaces it so a later init
            // can start again.
            this.coreExecutor.execute{ teardown(this) }
            this.coreExecutor.stop()
            this.coreExecutor = CoreExecutor()
        }
    }

    /**
     * Asynchronously run callback for the coreManager with the specified name
     * @param name -- String -- name
     * @param callback -- CoreJSCallback -- callback
     */
    fun getManager(name: String?, callback: CoreJSCallback) {
        // Runs on the engine executor thread, where the JS context lives; the callback is invoked
        // there too.
        coreExecutor.execute{
            deliverManager(this, name, callback)
        }
    }

    /**
     * Asynchronous run callback for the coreSingleton with the specified name
     * @param name -- String -- singleton name
     * @param callback -- CoreJSCallback -- callback
     */
    fun getSingleton(name: String, callback: CoreJSCallback){
        coreExecutor.execute{
            deliverSingleton(callback, this, name)
        }
    }

}
