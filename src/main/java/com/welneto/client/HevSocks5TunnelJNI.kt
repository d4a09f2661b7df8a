/*
 * Runs the native SOCKS5 tunnel in-process. isAvailable tries to load the library once, when the
 * object is first used, and startTunnel returns false without touching native code if that load
 * failed. Otherwise startTunnel writes a YAML config and passes its path, with the TUN descriptor,
 * to the native start. Both methods are synchronized on the object, and isRunning is volatile so
 * that other threads can read it.
 */
package com.welneto.client

import android.util.Log
import java.io.File

/**
 * JNI bridge to the native hev-socks5-tunnel library, which moves the TUN's packets to a SOCKS5
 * server inside this process.
 */
object HevSocks5TunnelJNI {
    private const val TAG = "HevSocks5TunnelJNI"

    /**
     * True only when the native library loads.
     */
    val isAvailable: Boolean = try {
        System.loadLibrary("hev-socks5-tunnel")
        true
    } catch (t: Throwable) {
        Log.i(TAG, "hev-socks5-tunnel library not loaded: ${t.message}")
        false
    }

    @Volatile
    var isRunning = false
        private set

    private external fun TProxyStartService(configPath: String, tunFd: Int)
    private external fun TProxyStopService()

    /**
     * Writes the tunnel's config into configDir and starts the native tunnel on tunFd.
     * proxyUrl is the SOCKS5 server as "host:port".
     */
    @Synchronized
    fun startTunnel(tunFd: Int, proxyUrl: String, mtu: Int, configDir: File): Boolean {
        if (!isAvailable) return false
        val configFile = File(configDir, "hev-socks5-tunnel.yml")
        configFile.writeText(
            """
            tunnel:
              mtu: $mtu
            socks5:
              address: ${proxyUrl.substringBeforeLast(':')}
              port: ${proxyUrl.substringAfterLast(':')}
              udp: 'udp'
            """.trimIndent() + "\n"
        )
        TProxyStartService(configFile.absolutePath, tunFd)
        isRunning = true
        return true
    }

    @Synchronized
    fun stopTunnel() {
        TProxyStopService()
        isRunning = false
    }
}
