// Stand-in for libv2ray, the Xray core's Android library, which cannot be had here. XrayCoreManager
// finds these classes by reflection. The core itself is not rebuilt: a controller only checks that
// its config is a JSON object and reports its start and stop through the callback handler.
package libv2ray

import org.json.JSONObject

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(code: Long, message: String): Long
}

object Libv2ray {
    @JvmStatic
    fun initCoreEnv(assetDir: String, xudpBaseKey: String) {
    }

    @JvmStatic
    fun newCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)
}

class CoreController(private val handler: CoreCallbackHandler) {
    @Volatile
    var isRunning = false
        private set

    fun startLoop(config: String) {
        // Only parses the config as a JSON object, unlike libv2ray, whose controller runs Xray
        // with it.
        JSONObject(config)
        isRunning = true
        handler.startup()
        handler.onEmitStatus(0, "Xray core started")
    }

    fun stopLoop() {
        if (isRunning) {
            isRunning = false
            handler.shutdown()
        }
    }
}
