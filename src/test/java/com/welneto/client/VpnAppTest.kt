/*
 * Tests MainActivity and XrayVpnService together under Robolectric. Every path first sets what
 * VpnService.prepare returns, because both MainActivity and the builder's establish read it; a
 * non-null Intent means consent is still missing. Results are read from the running flag, the
 * notification, the recorded builder, a tun2socks child process, the network callbacks and the
 * core callback log lines.
 */
package com.welneto.client

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.nio.file.Files
import java.nio.file.Path
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
class VpnAppTest {
    companion object {
        /** The README's example config. */
        const val CONFIG = """{"inbounds":[{"port":10808,"protocol":"socks"}],"outbounds":[{"protocol":"freedom"}]}"""
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup runs the whole launch through resume, so onCreate has already chosen what to start by
     * the time the activity is returned.
     */
    private fun launch(intent: Intent): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup().get()

    private fun statusOf(activity: MainActivity) =
        (shadowOf(activity).contentView as TextView).text.toString()

    /**
     * A null consent means prepare reports consent as given; the service is created and then
     * receives one command with flags 0 and start id 1.
     */
    private fun startService(config: String?, consent: Intent? = null): ServiceController<XrayVpnService> {
        ShadowVpnService.setPrepareResult(consent)
        val intent = Intent(app, XrayVpnService::class.java).setAction(XrayVpnService.ACTION_START)
        config?.let { intent.putExtra("config", it) }
        return Robolectric.buildService(XrayVpnService::class.java, intent).create().startCommand(0, 1)
    }

    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1)?.extras?.getString(Notification.EXTRA_TEXT)

    /**
     * Looks only at direct children of this JVM whose command line names tun2socks; an unreadable
     * command line counts as empty.
     */
    private fun tun2socks() = ProcessHandle.current().children()
        .filter { it.info().commandLine().orElse("").contains("tun2socks") }.findFirst()

    private fun tun2socksRunning() = tun2socks().isPresent

    private fun networkCallbacks() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks

    /**
     * Keeps the lines that CoreCallbackInvocationHandler writes under that tag, in the order they
     * were logged.
     */
    private fun coreCallbacks() = ShadowLog.getLogsForTag("XrayCoreManager").map { it.msg }
        .filter { it.startsWith("Core callback") }

    /**
     * A full teardown clears the flag, ends the child process, closes the TUN, unregisters every
     * network callback and calls stopSelf; the !! requires that a TUN was established earlier.
     */
    private fun assertTornDown(service: XrayVpnService) {
        assertFalse(XrayVpnService.isRunning)
        assertFalse(tun2socksRunning())
        assertFalse(ShadowVpnServiceBuilder.established!!.tun!!.fileDescriptor.valid())
        assertTrue(networkCallbacks().isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun userStartsAndStopsTheVpn() {
        ShadowVpnService.setPrepareResult(Intent("consent"))
        val activity = launch(Intent().putExtra("config", CONFIG))
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertNull(shadowOf(app).nextStartedService)

        // Cleared before the result arrives, because the service's establish reads prepare again
        // and needs null to hand out a TUN.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val start = shadowOf(app).nextStartedService
        assertEquals(XrayVpnService.ACTION_START, start.action)
        assertEquals(CONFIG, start.getStringExtra("config"))
        // Robolectric only records startService calls, so the recorded intent is run through a
        // real service instance here.
        val controller = Robolectric.buildService(XrayVpnService::class.java, start).create().startCommand(0, 1)

        assertTrue(XrayVpnService.isRunning)
        assertEquals("Connected", notificationText())
        assertEquals("Connected", statusOf(launch(Intent())))
        assertTrue(tun2socksRunning())
        // Its output must not fill a pipe that nothing reads.
        assertEquals(Path.of("/dev/null"), Files.readSymbolicLink(Path.of("/proc/${tun2socks().get().pid()}/fd/1")))
        assertEquals(listOf("Core callback startup()", "Core callback onEmitStatus(0, Xray core started)"), coreCallbacks())
        val builder = ShadowVpnServiceBuilder.established!!
        // Besides its own addresses, the service routes the default route of both address families
        // into the TUN and excludes this app from the VPN.
        assertEquals(listOf("10.10.14.1/30", "fdfe:dcba:9876::1/126"), builder.addresses)
        assertEquals(listOf("0.0.0.0/0", "::/0"), builder.routes)
        assertEquals(listOf(app.packageName), builder.disallowedApplications)

        val network = ShadowNetwork.newInstance(7)
        // Exactly one callback must be registered, and it must pass the network to the service.
        networkCallbacks().single().onAvailable(network)
        assertTrue(ShadowLog.getLogsForTag("XrayVpnService").any { it.msg == "Updated underlying network: $network" })

        launch(Intent(XrayVpnService.ACTION_STOP))
        val stop = shadowOf(app).nextStartedService
        controller.withIntent(stop).startCommand(0, 2)

        assertTornDown(controller.get())
        assertEquals("Core callback shutdown()", coreCallbacks().last())
        assertEquals("Disconnected", statusOf(launch(Intent())))
    }

    @Test
    fun mainActivityStartsNothingWithoutConsentOrRequest() {
        ShadowVpnService.setPrepareResult(Intent("consent"))
        val activity = launch(Intent().putExtra("config", CONFIG))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        launch(Intent())

        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun startWithoutConfigStartsNothing() {
        val controller = startService(null)

        assertFalse(XrayVpnService.isRunning)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertNull(ShadowVpnServiceBuilder.established)
        assertNull(notificationText())
        assertFalse(tun2socksRunning())
    }

    @Test
    fun failedStartsShowTheirErrorAndTearDown() {
        // With consent missing, establish returns null, so no TUN exists and the error comes
        // before the core starts.
        val withoutConsent = startService(CONFIG, consent = Intent("consent"))
        assertEquals("Error: Failed to create VPN tunnel", notificationText())
        assertFalse(XrayVpnService.isRunning)
        assertTrue(shadowOf(withoutConsent.get()).isStoppedBySelf)
        assertNull(ShadowVpnServiceBuilder.established)

        // Invalid JSON makes startLoop throw before any callback. established now points at this
        // start's builder, since the failed start above never set it.
        val refused = startService("not a JSON object")
        assertEquals("Error: Connection failed: Xray Core initialization failed", notificationText())
        assertTornDown(refused.get())
        assertTrue(coreCallbacks().isEmpty())
    }

    @Test
    fun revokeAndTaskRemovalStopEverything() {
        val revoked = startService(CONFIG)
        // The system's revoke and task-removal hooks are called directly and must tear down just
        // as a stop does.
        revoked.get().onRevoke()
        assertTornDown(revoked.get())
        assertEquals("Core callback shutdown()", coreCallbacks().last())

        val removed = startService(CONFIG)
        removed.get().onTaskRemoved(null)
        assertTornDown(removed.get())
        // Two shutdowns mean that each teardown stopped a running core, since stopLoop reports
        // only while the core is running.
        assertEquals(2, coreCallbacks().count { it == "Core callback shutdown()" })
    }
}
