package unnamed

import android.content.Context
import android.provider.Settings
import android.util.Base64
import android.util.Log

import java.io.File
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * Manager class that wraps Xray Core (Libv2ray), accessed through reflection,
 * providing a single point to manage the Xray core lifecycle.
 *
 * This implementation:
 * - Holds a singleton CoreController instance created via Libv2ray.newCoreController.
 * - Calls Libv2ray.initCoreEnv once with the asset path and the xudp base key.
 * - Provides [startCore] and [stopCore] helpers that delegate to CoreController
 *   start/stop loop methods using reflection.
 */
object XrayCoreManager {

    @Volatile
    private var initialized: Boolean = false

    @Volatile
    private var appContext: Context? = null

    private var libv2rayClass: Class<*>? = null
    private var coreControllerClass: Class<*>? = null
    private var callbackHandlerClass: Class<*>? = null

    private var coreController: Any? = null
    private var startLoopMethod: Method? = null
    private var stopLoopMethod: Method? = null
    private var isRunningMethod: Method? = null

    /**
     * Initialize the Libv2ray core environment if not already done.
     *
     * This method:
     * - Loads Libv2ray classes reflectively.
     * - Calls Libv2ray.initCoreEnv with:
     *   - assetDir: a directory for the core's asset files.
     *   - xudpBaseKey: a Base64-encoded value derived from a stable device identifier.
     */
    @Synchronized
    fun ensureLibInitialized(context: Context?): Boolean {
        // initialized becomes true only after every lookup below succeeds, so a failed attempt
        // leaves it false and a later call repeats the whole sequence.
        if (initialized) return true

        if (context == null) {
            Log.e("XrayCoreManager", "ensureLibInitialized: context is null")
            return false
        }

        // Stored before the try, so startCore can retry initialization with this context even if
        // this attempt fails.
        appContext = context.applicationContext

        return try {
            // go.Seq.setContext(context) if present
            try {
                // A missing go.Seq is tolerated and logged; a missing libv2ray class below aborts
                // initialization instead.
                val goSeqClass = Class.forName("go.Seq")
                val setContext = goSeqClass.getMethod("setContext", Context::class.java)
                setContext.invoke(null, context.applicationContext)
                Log.i("XrayCoreManager", "go.Seq.setContext() invoked successfully")
            } catch (e: ClassNotFoundException) {
                Log.w("XrayCoreManager", "go.Seq class not found, continuing without it", e)
            } catch (e: Throwable) {
                Log.w("XrayCoreManager", "Failed to invoke go.Seq.setContext()", e)
            }

            // Load core classes
            libv2rayClass = Class.forName("libv2ray.Libv2ray")
            coreControllerClass = Class.forName("libv2ray.CoreController")
            callbackHandlerClass = Class.forName("libv2ray.CoreCallbackHandler")

            // Libv2ray.initCoreEnv(assetDir: String, xudpBaseKey: String)
            val initCoreEnvMethod = libv2rayClass!!.getMethod("initCoreEnv", String::class.java, String::class.java)

            val assetDir = resolveUserAssetPath(context.applicationContext)
            val xudpBaseKey = generateXudpBaseKey(context.applicationContext)

            // Any exception here is caught by the outer handlers, which return false with
            // initialized still false.
            initCoreEnvMethod.invoke(null, assetDir, xudpBaseKey)
            Log.i("XrayCoreManager", "Libv2ray.initCoreEnv() completed, assetPath=$assetDir")

            // Optional touch(), wrapped in try/catch
            try {
                val touchMethod = libv2rayClass!!.getMethod("touch")
                touchMethod.invoke(null)
                Log.d("XrayCoreManager", "Libv2ray.touch() succeeded")
            } catch (t: Throwable) {
                Log.d("XrayCoreManager", "Libv2ray.touch() not available or failed", t)
            }

            // Optional checkVersionX() - log core version if available
            try {
                val checkVersionMethod = libv2rayClass!!.getMethod("checkVersionX")
                // A non-String or null result gives null and is not logged.
                val version = checkVersionMethod.invoke(null) as? String
                if (!version.isNullOrEmpty()) {
                    Log.i("XrayCoreManager", "Libv2ray version: $version")
                }
            } catch (t: Throwable) {
                Log.d("XrayCoreManager", "Libv2ray.checkVersionX() failed", t)
            }

            // CoreController coreController = Libv2ray.newCoreController(handler)
            val handler = newCallbackProxy()
            // The parameter type is callbackHandlerClass, so the proxy passed must implement
            // exactly that interface.
            val newCoreControllerMethod = libv2rayClass!!.getMethod("newCoreController", callbackHandlerClass)
            coreController = newCoreControllerMethod.invoke(null, handler)
            Log.i("XrayCoreManager", "CoreController instance created via Libv2ray")

            startLoopMethod = coreControllerClass!!.getMethod("startLoop", String::class.java)
            stopLoopMethod = coreControllerClass!!.getMethod("stopLoop")

            // Either isRunning or getIsRunning is accepted; neither is required.
            isRunningMethod = try {
                // isRunning is tried first, then getIsRunning; if neither exists, startCore skips
                // the running check and always calls startLoop.
                coreControllerClass!!.getMethod("isRunning")
            } catch (e: NoSuchMethodException) {
                try {
                    coreControllerClass!!.getMethod("getIsRunning")
                } catch (ignored: NoSuchMethodException) {
                    null
                }
            }

            initialized = true
            true
        } catch (e: ClassNotFoundException) {
            Log.e(
                "XrayCoreManager",
                "Libv2ray classes not found. Ensure libv2ray.aar is in android/app/libs " +
                    "and added as an implementation dependency in app/build.gradle.",
                e,
            )
            false
        } catch (t: Throwable) {
            Log.e("XrayCoreManager", "Failed to initialize Libv2ray core", t)
            false
        }
    }

    /**
     * Start the Xray core with the provided JSON configuration.
     *
     * This method does NOT build the configuration; it only accepts it
     * from the caller and delegates to CoreController.startLoop(configJson)
     * via reflection.
     */
    @Synchronized
    fun startCore(config: String): Boolean {
        if (config.isBlank()) {
            Log.e("XrayCoreManager", "startCore: config is blank")
            return false
        }

        // Lazy initialization here works only if ensureLibInitialized has been called earlier with
        // a non-null context.
        if (!initialized) {
            val context = appContext
            if (context == null) {
                Log.e("XrayCoreManager", "startCore: Libv2ray is not initialized and no Context is available")
                return false
            }
            if (!ensureLibInitialized(context)) {
                Log.e("XrayCoreManager", "startCore: ensureLibInitialized() failed")
                return false
            }
        }

        val controller = coreController
        val startLoop = startLoopMethod
        if (controller == null || startLoop == null) {
            Log.e("XrayCoreManager", "startCore: CoreController is not ready")
            return false
        }

        // Check if already running, but do not treat a failed query as a hard error.
        try {
            // A null or non-Boolean result counts as not running.
            val alreadyRunning = (isRunningMethod?.invoke(controller) as? Boolean) ?: false
            if (alreadyRunning) {
                Log.w("XrayCoreManager", "startCore: core is already running")
                // Returns true without passing the new config to startLoop while the core is
                // running.
                return true
            }
        } catch (t: Throwable) {
            Log.w("XrayCoreManager", "startCore: failed to query isRunning()", t)
        }

        return try {
            startLoop.invoke(controller, config)
            Log.i("XrayCoreManager", "Xray Core startLoop() invoked successfully")
            true
        } catch (t: Throwable) {
            Log.e("XrayCoreManager", "Failed to start Xray Core via startLoop()", t)
            false
        }
    }

    /**
     * Stop the Xray core.
     *
     * If the CoreController is not initialized, this does nothing; errors while
     * stopping are logged and not thrown.
     */
    @Synchronized
    fun stopCore() {
        // stopCore never triggers initialization; before it succeeds this is a no-op.
        val controller = coreController
        val stopLoop = stopLoopMethod
        if (controller == null || stopLoop == null) {
            Log.i("XrayCoreManager", "stopCore: CoreController not initialized, nothing to stop")
            return
        }

        try {
            stopLoop.invoke(controller)
            Log.i("XrayCoreManager", "Xray Core stopLoop() invoked successfully")
        } catch (t: Throwable) {
            Log.w("XrayCoreManager", "Error while stopping Xray Core via stopLoop()", t)
        }
    }

    /**
     * Creates a dynamic proxy that implements CoreCallbackHandler.
     */
    private fun newCallbackProxy(): Any {
        val handler = CoreCallbackInvocationHandler()
        // Needs the interface loaded, so this only works after the class loading in
        // ensureLibInitialized.
        val callbackInterface = callbackHandlerClass ?: throw IllegalStateException("CoreCallbackHandler class not loaded")
        // The proxy is defined in the interface's own class loader so the library sees it as a
        // CoreCallbackHandler.
        return Proxy.newProxyInstance(callbackInterface.classLoader, arrayOf(callbackInterface), handler)
    }

    /**
     * Resolves a writable directory for Xray asset files.
     *
     * - Prefers app-scoped external files dir if available.
     * - Falls back to internal filesDir if external storage is unavailable.
     */
    private fun resolveUserAssetPath(context: Context): String {
        return try {
            // getExternalFilesDir returns null when external storage is unavailable, which selects
            // the internal directory.
            val dir = context.getExternalFilesDir("assets") ?: File(context.filesDir, "assets")
            // A failed mkdirs is only logged; the path is still returned.
            if (!dir.exists() && !dir.mkdirs()) {
                Log.w("XrayCoreManager", "Failed to create asset dir: ${dir.absolutePath}")
            }
            dir.absolutePath
        } catch (t: Throwable) {
            Log.e("XrayCoreManager", "resolveUserAssetPath failed, using filesDir", t)
            // An exception falls back to filesDir itself, not an assets subdirectory.
            context.filesDir.absolutePath
        }
    }

    /**
     * Generates a Base64-encoded 32-byte xudpBaseKey from a stable device identifier.
     *
     * Implementation detail:
     * - Uses ANDROID_ID (Settings.Secure.ANDROID_ID) as the underlying identifier.
     * - Truncates/pads the byte representation to 32 bytes.
     * - Returns a URL-safe Base64 string without padding.
     */
    private fun generateXudpBaseKey(context: Context): String {
        return try {
            val androidId: String? = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID,
            )

            // Without an ANDROID_ID a fixed placeholder is used, so the key is the same for every
            // such device.
            val raw = (androidId ?: "unknown_android_id").toByteArray(Charsets.UTF_8)
            // Example: a 16-character ANDROID_ID gives 16 UTF-8 bytes, followed by 16 zero bytes;
            // longer input is cut to its first 32 bytes.
            val keyBytes = if (raw.size >= 32) {
                raw.copyOf(32)
            } else {
                val padded = ByteArray(32)
                System.arraycopy(raw, 0, padded, 0, raw.size)
                padded
            }
            // 32 bytes encode to 43 Base64 characters without padding.
            Base64.encodeToString(keyBytes, Base64.URL_SAFE or Base64.NO_PADDING)
        } catch (t: Throwable) {
            // On failure an empty string is returned and initCoreEnv still receives it.
            Log.e("XrayCoreManager", "generateXudpBaseKey failed", t)
            ""
        }
    }
}
