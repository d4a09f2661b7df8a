/*
 * Turns the launching intent into one request to XrayVpnService. A config extra is checked first
 * and leads through the consent check to ACTION_START, while ACTION_STOP is forwarded at once. The
 * status text is read from XrayVpnService.isRunning once in onCreate and is not refreshed
 * afterwards.
 */
package com.welneto.client

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.widget.TextView

/**
 * The app's start: asks for VPN consent and starts or stops XrayVpnService.
 *
 * Launched with the string extra "config" it starts the VPN with that config; launched with
 * XrayVpnService.ACTION_STOP it stops it; launched with neither it only shows the status.
 */
class MainActivity : Activity() {

    companion object {
        private const val REQUEST_VPN_CONSENT = 1
    }

    /**
     * Kept in a field so that onActivityResult, which comes after onCreate, can still send it; for
     * a stop launch it is null, and the extra is sent as null.
     */
    private var config: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val status = TextView(this)
        status.text = if (XrayVpnService.isRunning) "Connected" else "Disconnected"
        setContentView(status)

        config = intent.getStringExtra("config")
        if (config != null) {
            // prepare returns an Intent while the user has not yet agreed to this app's VPN.
            val consent = VpnService.prepare(this)
            if (consent != null) {
                startActivityForResult(consent, REQUEST_VPN_CONSENT)
            } else {
                startVpnService(XrayVpnService.ACTION_START)
            }
        } else if (intent.action == XrayVpnService.ACTION_STOP) {
            startVpnService(XrayVpnService.ACTION_STOP)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A refused or cancelled consent starts nothing.
        if (requestCode == REQUEST_VPN_CONSENT && resultCode == RESULT_OK) {
            startVpnService(XrayVpnService.ACTION_START)
        }
    }

    private fun startVpnService(action: String) {
        startService(
            Intent(this, XrayVpnService::class.java)
                .setAction(action)
                .putExtra("config", config)
        )
    }
}
