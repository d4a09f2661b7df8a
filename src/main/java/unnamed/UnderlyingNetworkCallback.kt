/*
 * Passes each network reported by onAvailable to XrayVpnService.updateUnderlyingNetwork; the other
 * callbacks keep the base class's empty bodies, and the class needs API level Q.
 */
package unnamed

import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import androidx.annotation.RequiresApi
import com.welneto.client.XrayVpnService

/**
 * Hands each network that becomes available to the VPN service as its underlying network.
 */
@RequiresApi(Build.VERSION_CODES.Q)
class UnderlyingNetworkCallback(
    private val service: XrayVpnService
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        service.updateUnderlyingNetwork(network)
    }
}
