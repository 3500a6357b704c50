package ru.cyrefen.app

import java.net.InetSocketAddress
import java.net.Socket

/**
 * Cheap reachability probe: does the cached config have an endpoint whose host accepts a TCP
 * connect on 443? Does not bring the tunnel up.
 */
internal suspend fun Vpn.mainReachableBlock(): Boolean {
    val cached = App.instance.prefs.cachedConfig ?: return false
    val endpoint = cached.lineSequence()
        .firstOrNull { it.trim().startsWith("Endpoint", ignoreCase = true) }
        ?.substringAfter("=")?.trim() ?: return false
    // Drops the port, so "h:51820" probes h on 443; without a colon the whole value is used.
    val host = endpoint.substringBeforeLast(":")
    return runCatching {
        // Five-second timeout; any failure, including an unresolvable host, yields false.
        Socket().use { it.connect(InetSocketAddress(host, 443), 5000) }
    }.isSuccess
}
