// Stand-in for the system's VPN behind VpnService.Builder, which Robolectric does not implement.
// It keeps the addresses, routes and disallowed apps that the builder is given, accepts its DNS
// servers, and establish hands out one end of a pipe as the TUN, or null while VpnService.prepare
// says that the user's consent is still needed.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    companion object {
        /** The builder that last established a TUN. */
        @JvmStatic
        var established: ShadowVpnServiceBuilder? = null

        @Resetter
        @JvmStatic
        fun reset() {
            established = null
        }
    }

    @RealObject
    private lateinit var builder: VpnService.Builder

    /** The TUN that establish handed out. */
    var tun: ParcelFileDescriptor? = null

    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val disallowedApplications = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"
        return builder
    }

    /**
     * The DNS server is ignored here; Android's builder checks it and applies it to the VPN.
     */
    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        disallowedApplications += packageName
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        established = this
        // The TUN here is a pipe end whose peer is closed, not a network interface as on Android.
        val (tunEnd, peerEnd) = ParcelFileDescriptor.createPipe()
        peerEnd.close()
        tun = tunEnd
        return tunEnd
    }
}
