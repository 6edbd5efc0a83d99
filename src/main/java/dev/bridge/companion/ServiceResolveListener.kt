/*
 * Stores the host address and port of the paired service in destinations when it resolves; other
 * services, out-of-range ports and resolve failures are ignored.
 */
package dev.bridge.companion

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

internal class ServiceResolveListener(private val service: BridgeService) : NsdManager.ResolveListener {

    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit

    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
        if (serviceInfo.serviceName == service.pairing?.service && serviceInfo.port in 1..65535) {
            serviceInfo.host?.hostAddress?.let {
                // Keyed by service name, so a later resolution overwrites the earlier address.
                service.destinations[serviceInfo.serviceName] = it to serviceInfo.port
            }
        }
    }
}
