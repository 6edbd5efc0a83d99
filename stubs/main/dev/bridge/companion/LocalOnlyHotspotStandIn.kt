/*
 * Stand-in for WifiManager.startLocalOnlyHotspotWithConfiguration, the Android 16 (API 36) member
 * that the SDK 35 jar this build compiles against lacks. DirectHotspot calls it only on API 36 and
 * above, so on this host it never runs; on a device with that member the real one is called.
 */
package dev.bridge.companion

import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import java.util.concurrent.Executor

fun WifiManager.startLocalOnlyHotspotWithConfiguration(
    config: SoftApConfiguration,
    executor: Executor,
    callback: WifiManager.LocalOnlyHotspotCallback,
) {
    WifiManager::class.java
        .getMethod("startLocalOnlyHotspotWithConfiguration", SoftApConfiguration::class.java, Executor::class.java, WifiManager.LocalOnlyHotspotCallback::class.java)
        .invoke(this, config, executor, callback)
}
