package com.welneto.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.Os
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import unnamed.UnderlyingNetworkCallback
import unnamed.XrayCoreManager

/**
 * VPN Service that establishes a TUN interface and starts tun2socks.
 * 
 * Xray Core runs through libv2ray, managed by XrayCoreManager.
 */
class XrayVpnService : VpnService() {
    
    companion object {
        private const val TAG = "XrayVpnService"
        
        // VPN interface configuration - IPv4 and IPv6
        private const val VPN_ADDRESS_V4 = "10.10.14.1"
        private const val VPN_PREFIX_LENGTH_V4 = 30
        /**
         * Used with prefix length 0, this default route sends all IPv4 traffic into the tunnel.
         */
        private const val VPN_ROUTE_V4 = "0.0.0.0"
        
        private const val VPN_ADDRESS_V6 = "fdfe:dcba:9876::1"  // ULA address
        /**
         * Like the IPv4 /30, a /126 leaves four addresses in the interface subnet.
         */
        private const val VPN_PREFIX_LENGTH_V6 = 126
        private const val VPN_ROUTE_V6 = "::"
        
        /**
         * The same value goes to the TUN builder and to the native tunnel, so both sides agree on
         * packet size.
         */
        private const val VPN_MTU = 1500
        
        // tun2socks configuration
        private const val TUN2SOCKS_ADDRESS = "10.10.14.2"
        private const val TUN2SOCKS_NETMASK = "255.255.255.252"
        private const val SOCKS_SERVER_ADDRESS = "127.0.0.1:10808"
        
        // Notification
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "xray_vpn_channel"
        
        // Actions
        const val ACTION_START = "com.welneto.client.START_VPN"
        const val ACTION_STOP = "com.welneto.client.STOP_VPN"
        
        /**
         * This is set true only after every start step succeeds, and stopVpn clears it first. It
         * is volatile because other components read it from other threads.
         */
        @JvmStatic
        @Volatile
        var isRunning = false
    }
    
    private var vpnInterface: ParcelFileDescriptor? = null
    private var tun2socksProcess: Process? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "XrayVpnService created")
        createNotificationChannel()
    }
    
    /**
     * stopVpn runs after super.onDestroy, and its foreground and stopSelf calls are wrapped or
     * tolerated during destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopVpn()
        Log.i(TAG, "XrayVpnService destroyed")
    }
    
    override fun onRevoke() {
        Log.w(TAG, "VPN permission revoked by user")
        // Teardown happens before super.onRevoke so the tunnel and the core stop while the service
        // is still intact.
        stopVpn()
        super.onRevoke()
    }
    
    /**
     * After START_STICKY recreation the system may pass a null intent. A null action lands in the
     * else branch, which only logs, so the tunnel is not rebuilt.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val config = intent?.getStringExtra("config")
                if (config != null) {
                    startVpn(config)
                } else {
                    Log.e(TAG, "Config is null, cannot start VPN")
                    // No foreground notification exists yet on this path, so stopping here leaves
                    // nothing to remove.
                    stopSelf()
                }
            }
            ACTION_STOP -> {
                stopVpn()
            }
            else -> {
                Log.w(TAG, "Unknown action: ${intent?.action}")
            }
        }
        
        return START_STICKY
    }
    
    /**
     * Starts the VPN connection with the given Xray configuration.
     */
    private fun startVpn(config: String) {
        if (isRunning) {
            Log.w(TAG, "VPN already running")
            return
        }
        
        try {
            // Step 1: Create VPN interface (TUN)
            vpnInterface = createVpnInterface()
            
            if (vpnInterface == null) {
                Log.e(TAG, "Failed to create VPN interface")
                notifyError("Failed to create VPN tunnel")
                stopSelf()
                return
            }
            
            // This raw descriptor stays valid only while vpnInterface is open. stopVpn stops
            // tun2socks before it closes the interface.
            val fd = vpnInterface!!.fd
            
            // Step 2: Start foreground service (required for persistent VPN)
            startForeground(NOTIFICATION_ID, createNotification("Connecting..."))
            
            // Step 3: Initialize the Xray Core environment via libv2ray
            updateNotification("Initializing Xray core...")
            
            // Any step below that fails throws into the catch, where stopVpn tears down whatever
            // has started so far.
            if (!XrayCoreManager.ensureLibInitialized(this)) {
                Log.e(TAG, "Failed to initialize Libv2ray/Xray Core environment")
                throw Exception("Libv2ray initialization failed")
            }
            Log.i(TAG, "Libv2ray/Xray Core environment initialized")
            
            // Step 4: Start tun2socks
            updateNotification("Starting tun2socks...")
            
            // tun2socks starts before the core, so the TUN fd is already being read when the core
            // comes up.
            if (!startTun2Socks(fd)) {
                Log.e(TAG, "Failed to start tun2socks")
                throw Exception("tun2socks initialization failed")
            }
            
            // Step 5: Start Xray Core via libv2ray
            updateNotification("Starting Xray core...")
            
            if (!XrayCoreManager.startCore(config)) {
                Log.e(TAG, "Failed to start Xray Core via libv2ray")
                throw Exception("Xray Core initialization failed")
            }
            Log.i(TAG, "Xray Core started via libv2ray")
            
            // Step 6: Setup network monitoring for underlying network updates
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The callback is registered only on Q and later, which matches the version guard
                // around removal in stopVpn.
                setupNetworkMonitoring()
            }
            
            // Connection established!
            isRunning = true
            updateNotification("Connected")
            
            Log.i(TAG, "VPN connection started (tun2socks + Xray Core)")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error starting VPN", e)
            // stopVpn also calls stopSelf, so a failed start ends the service. Its stopForeground
            // removes the notification with this ID, so the error is shown after it.
            stopVpn()
            notifyError("Connection failed: ${e.message}")
        }
    }
    
    /**
     * Creates the VPN TUN interface.
     */
    private fun createVpnInterface(): ParcelFileDescriptor? {
        try {
            val builder = Builder()
            
            // A non-blocking TUN fd keeps reads from stalling the tunnel implementation.
            builder.setSession("WelneTo")
                .setMtu(VPN_MTU)
                .setBlocking(false)
            
            // IPv4 configuration
            builder.addAddress(VPN_ADDRESS_V4, VPN_PREFIX_LENGTH_V4)
                .addRoute(VPN_ROUTE_V4, 0)
            
            // IPv6 configuration
            try {
                // addRoute is chained, so if addAddress throws, no IPv6 route is added and the
                // interface stays IPv4 only.
                builder.addAddress(VPN_ADDRESS_V6, VPN_PREFIX_LENGTH_V6)
                    .addRoute(VPN_ROUTE_V6, 0)
                Log.d(TAG, "IPv6 support enabled")
            } catch (e: Exception) {
                Log.w(TAG, "IPv6 configuration failed, continuing with IPv4 only", e)
            }
            
            // Add DNS servers (IPv4)
            builder.addDnsServer("8.8.8.8")
                .addDnsServer("8.8.4.4")
            
            // Add DNS servers (IPv6) if supported
            try {
                builder.addDnsServer("2001:4860:4860::8888")  // Google Public DNS IPv6
                    .addDnsServer("2001:4860:4860::8844")  // Google Public DNS IPv6 secondary
            } catch (e: Exception) {
                Log.d(TAG, "IPv6 DNS not added")
            }
            
            // Exclude our own app from VPN to avoid routing loops
            val packageName = applicationContext.packageName
            try {
                // This keeps this app's own sockets, including those opened in this process, off
                // the tunnel. Without it, their traffic would loop back into the TUN.
                builder.addDisallowedApplication(packageName)
                Log.d(TAG, "Excluded own package from VPN: $packageName")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to exclude own package, may cause routing loop", e)
            }
            
            // Android Q+ network handling
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Builder.setUnderlyingNetworks must be called before establish. Later changes go
                // through updateUnderlyingNetwork.
                setUnderlyingNetworks(builder)
            }
            
            // establish returns null when the app is not prepared for VPN or permission has been
            // withdrawn.
            val pfd = builder.establish()
            
            if (pfd != null) {
                Log.i(TAG, "VPN interface created successfully (fd=${pfd.fd})")
                return pfd
            } else {
                Log.e(TAG, "Failed to establish VPN interface")
                return null
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error creating VPN interface", e)
            return null
        }
    }
    
    /**
     * Extracts tun2socks binary from app assets to internal storage.
     * Tries to extract the best matching binary for the device's supported ABIs.
     */
    private fun extractTun2SocksBinary(): File {
        // Once a binary exists and is executable, this method returns it without extracting again.
        val binFile = File(filesDir, "tun2socks")
        
        // If binary already exists and is executable, use it
        if (binFile.exists() && binFile.canExecute()) {
            Log.d(TAG, "Using existing tun2socks binary")
            return binFile
        }
        
        // Get device's supported ABIs in order of preference
        val deviceAbis = Build.SUPPORTED_ABIS.toList()
        Log.d(TAG, "Device supported ABIs: ${deviceAbis.joinToString()}")
        
        // ABI to asset path mapping
        val abiToAssetPath = listOf(
            "arm64-v8a" to "arm64-v8a/tun2socks",
            "armeabi-v7a" to "armeabi-v7a/tun2socks",
            "x86_64" to "x86_64/tun2socks",
            "x86" to "x86/tun2socks"
        )
        
        var extractedAbi: String? = null
        
        // Try to extract binary for each supported ABI (in order of preference)
        for (abi in deviceAbis) {
            // Candidates are tried in SUPPORTED_ABIS order, so the device's most preferred ABI
            // wins. An asset that fails to open moves the loop to the next ABI.
            val assetPath = abiToAssetPath.find { it.first == abi }?.second
            if (assetPath != null) {
                try {
                    applicationContext.assets.open(assetPath).use { input ->
                        FileOutputStream(binFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                    extractedAbi = abi
                    Log.i(TAG, "✓ Extracted tun2socks from $assetPath (exact match)")
                    break
                } catch (e: Exception) {
                    Log.w(TAG, "Binary not found for $abi: ${e.message}")
                    // Continue to next ABI
                }
            }
        }
        
        // Special case: Cross-compatible ABIs
        // If primary ABI binary not found, try known compatible alternatives
        if (extractedAbi == null) {
            // This pass maps a 64-bit ABI to the 32-bit asset of the same family.
            val crossCompatible = mapOf(
                "arm64-v8a" to "armeabi-v7a/tun2socks",  // 64-bit can run 32-bit apps
                "x86_64" to "x86/tun2socks"              // 64-bit can run 32-bit apps
            )
            
            for (abi in deviceAbis) {
                val fallbackAssetPath = crossCompatible[abi]
                if (fallbackAssetPath != null) {
                    try {
                        applicationContext.assets.open(fallbackAssetPath).use { input ->
                            FileOutputStream(binFile).use { output ->
                                input.copyTo(output)
                            }
                        }
                        extractedAbi = "$abi (fallback)"
                        Log.i(TAG, "✓ Extracted tun2socks from $fallbackAssetPath (fallback for $abi)")
                        break
                    } catch (e: Exception) {
                        Log.w(TAG, "Fallback binary not found: ${e.message}")
                    }
                }
            }
        }
        
        // Last resort: Try any available binary (will likely fail, but provides clear error)
        if (extractedAbi == null) {
            // This pass ignores the device ABIs and takes the first asset that opens, in list
            // order.
            for ((abi, assetPath) in abiToAssetPath) {
                try {
                    applicationContext.assets.open(assetPath).use { input ->
                        FileOutputStream(binFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                    extractedAbi = "$abi (UNSUPPORTED)"
                    Log.w(TAG, "⚠ Extracted tun2socks from $assetPath (last resort, may not work)")
                    break
                } catch (e: Exception) {
                    Log.d(TAG, "Binary not found at $assetPath")
                }
            }
        }
        
        if (extractedAbi == null) {
            // startTun2SocksCLI catches this exception and returns false.
            throw Exception("No tun2socks binary found for any supported ABI: ${deviceAbis.joinToString()}")
        }
        
        // Make executable
        if (!binFile.setExecutable(true)) {
            Log.w(TAG, "Failed to set executable permission on tun2socks")
        }
        
        Log.i(TAG, "tun2socks binary ready at: ${binFile.absolutePath}")
        return binFile
    }
    
    /**
     * Starts tun2socks via the native library if available.
     * Falls back to the CLI binary if the native tunnel cannot be started.
     */
    private fun startTun2Socks(tunFd: Int): Boolean {
        // Try to use native library first if available
        if (HevSocks5TunnelJNI.isAvailable) {
            Log.i(TAG, "Attempting to start native hev-socks5-tunnel...")
            try {
                val success = HevSocks5TunnelJNI.startTunnel(
                    tunFd = tunFd,
                    proxyUrl = SOCKS_SERVER_ADDRESS,  // "127.0.0.1:10808"
                    mtu = VPN_MTU,                     // 1500
                    configDir = filesDir
                )
                if (success) {
                    Log.i(TAG, "✓ Native hev-socks5-tunnel started successfully")
                    return true
                } else {
                    Log.w(TAG, "Native hev-socks5-tunnel failed to start")
                    // Fall through to CLI fallback
                }
            } catch (e: Exception) {
                Log.w(TAG, "Exception starting native tunnel, will try CLI fallback", e)
                // Fall through to CLI fallback
            }
        } else {
            Log.i(TAG, "Native hev-socks5-tunnel not available, using CLI fallback")
        }
        
        // Fallback: Use tun2socks CLI binary
        Log.i(TAG, "Starting tun2socks CLI as fallback...")
        return startTun2SocksCLI(tunFd)
    }
    
    /**
     * Starts tun2socks CLI binary as fallback.
     */
    private fun startTun2SocksCLI(tunFd: Int): Boolean {
        try {
            val binary = extractTun2SocksBinary()
            
            // Command: tun2socks -device fd://0 -proxy socks5://127.0.0.1:10808 -loglevel info
            // A child keeps no descriptor above stderr, so the TUN fd is handed over as its stdin.
            val command = arrayOf(
                binary.absolutePath,
                "-device", "fd://0",
                "-proxy", "socks5://$SOCKS_SERVER_ADDRESS",
                "-loglevel", "info"
            )
            
            Log.i(TAG, "Starting tun2socks: ${command.joinToString()}")
            
            // Stderr is merged into stdout, which goes to /dev/null, as nothing here reads it. The
            // TUN stands in this process's stdin only until the child has inherited it.
            val stdin = Os.dup(FileDescriptor.`in`)
            try {
                ParcelFileDescriptor.fromFd(tunFd).use { Os.dup2(it.fileDescriptor, 0) }
                tun2socksProcess = ProcessBuilder(*command)
                    .redirectInput(ProcessBuilder.Redirect.INHERIT)
                    .redirectErrorStream(true)
                    .redirectOutput(File("/dev/null"))
                    .start()
            } finally {
                Os.dup2(stdin, 0)
                Os.close(stdin)
            }
            
            // Give it a moment to start
            Thread.sleep(500)
            
            // Check if still alive
            if (tun2socksProcess?.isAlive == true) {
                // Being alive 500 ms after launch counts as success. An exit after that point is
                // not detected here.
                Log.i(TAG, "✓ tun2socks started successfully")
                return true
            } else {
                Log.e(TAG, "✗ tun2socks failed to start")
                return false
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error starting tun2socks", e)
            return false
        }
    }

    
    /**
     * Stops tun2socks process or native library.
     */
    private fun stopTun2Socks() {
        // Stop native library if it was running
        if (HevSocks5TunnelJNI.isRunning) {
            try {
                HevSocks5TunnelJNI.stopTunnel()
                Log.i(TAG, "✓ Native hev-socks5-tunnel stopped")
            } catch (e: Exception) {
                Log.w(TAG, "Error stopping native tunnel", e)
            }
        }
        
        // Stop process if it was running
        tun2socksProcess?.let { process ->
            if (process.isAlive) {
                // The process gets a normal destroy, then up to one second to exit, and only then
                // a forced kill.
                process.destroy()
                
                // Wait a bit to see if it stops gracefully
                process.waitFor(1, TimeUnit.SECONDS)
                
                // Force kill if still alive
                if (process.isAlive) {
                    process.destroyForcibly()
                }
                
                Log.i(TAG, "✓ tun2socks CLI stopped")
            }
            // The reference is cleared even when the process had already exited, so a later stop
            // does nothing.
            tun2socksProcess = null
        }
    }
    
    /**
     * Stops the VPN connection and cleans up resources.
     */
    private fun stopVpn() {
        Log.i(TAG, "Stopping VPN connection...")
        
        // stopVpn can run several times, from ACTION_STOP, the catch, onRevoke, onTaskRemoved and
        // onDestroy. Every step below tolerates state that is already cleaned up.
        isRunning = false
        
        // Stop tun2socks first
        stopTun2Socks()
        
        // Stop Xray Core via libv2ray
        try {
            XrayCoreManager.stopCore()
            Log.i(TAG, "Xray Core stopped")
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping Xray Core", e)
        }
        
        // Remove network monitoring
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            removeNetworkMonitoring()
        }
        
        // Close VPN interface
        try {
            vpnInterface?.close()
            vpnInterface = null
            Log.d(TAG, "VPN interface closed")
        } catch (e: Exception) {
            Log.e(TAG, "Error closing VPN interface", e)
        }
        
        // Stop foreground service
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // STOP_FOREGROUND_REMOVE also removes the status notification.
                stopForeground(STOP_FOREGROUND_REMOVE)
            } else {
                @Suppress("DEPRECATION")
                stopForeground(true)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping foreground service", e)
        }
        
        stopSelf()
        
        Log.i(TAG, "VPN connection stopped (tun2socks + Xray Core architecture)")
    }
    
    /**
     * Creates the notification channel for Android O+.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = "WelneTo"
            val channelDescription = "VPN connection status"

            // IMPORTANCE_LOW shows the ongoing status without sound.
            val channel = NotificationChannel(
                CHANNEL_ID,
                channelName,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = channelDescription
                setShowBadge(false)
            }

            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    
    /**
     * Creates a notification for the foreground service.
     */
    private fun createNotification(status: String): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // From API 31 a PendingIntent must declare mutability. Request code 0 makes every
        // notification share one PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )
        
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("WelneTo")
            .setContentText(status)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
    
    /**
     * Updates the foreground notification with new status.
     */
    private fun updateNotification(status: String) {
        try {
            val notification = createNotification(status)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Reusing NOTIFICATION_ID replaces the foreground notification instead of adding a new
            // one.
            notificationManager.notify(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to update notification", e)
        }
    }
    
    /**
     * Shows an error notification.
     */
    private fun notifyError(message: String) {
        try {
            // Errors use the same ID, so they replace the status notification.
            val notification = createNotification("Error: $message")
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to show error notification", e)
        }
    }
    
    /**
     * Sets underlying networks for Android Q+ VPN service.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun setUnderlyingNetworks(builder: Builder) {
        try {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork
            
            if (activeNetwork != null) {
                // Only the network active at build time is recorded. Later switches arrive through
                // the callback registered in setupNetworkMonitoring.
                builder.setUnderlyingNetworks(arrayOf(activeNetwork))
                Log.d(TAG, "Set underlying network for VPN")
            } else {
                Log.w(TAG, "No active network found, VPN may not work properly")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to set underlying network", e)
        }
    }
    
    /**
     * Sets up network monitoring for Android Q+ to update underlying networks when changed.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun setupNetworkMonitoring() {
        try {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            
            // Register callback to monitor network changes
            networkCallback = UnderlyingNetworkCallback(this)
            // Only networks with internet access that are not restricted match this request.
            val networkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .build()
            
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback!!)
            
            Log.i(TAG, "Network monitoring enabled")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to setup network monitoring", e)
        }
    }
    
    /**
     * Removes network monitoring callback.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun removeNetworkMonitoring() {
        try {
            networkCallback?.let { callback ->
                val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                connectivityManager.unregisterNetworkCallback(callback)
                // The reference is cleared only after unregistering succeeds. If unregistering
                // throws, the callback is kept.
                networkCallback = null
                Log.d(TAG, "Network monitoring removed")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to remove network monitoring", e)
        }
    }
    
    /**
     * Updates the underlying network (called by network callback).
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun updateUnderlyingNetwork(network: Network) {
        try {
            // This is VpnService.setUnderlyingNetworks, which updates the running VPN. It is not
            // the private overload that takes a Builder.
            setUnderlyingNetworks(arrayOf(network))
            Log.d(TAG, "Updated underlying network: $network")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to update underlying network", e)
        }
    }
    
    /**
     * Handles task removal (app swiped from recent apps).
     * Stops the VPN to avoid leaving orphaned resources.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.i(TAG, "onTaskRemoved: app task removed, stopping VPN service")
        // stop VPN and then stop the service
        stopVpn()
        // stopVpn has already called stopSelf.
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }
    
}
