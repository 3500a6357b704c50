package ru.cyrefen.app

import java.net.InetSocketAddress
import java.net.Socket

/** TCP connect к одному хосту пробы (порт 443, таймаут 4 с) */
internal class VpnTunnelProbe(private val host: String) {
    /**
     * Unresolved host, refusal or timeout all yield false instead of throwing.
     */
    operator fun invoke(): Boolean = runCatching {
        // The DNS lookup runs in InetSocketAddress, outside the 4 s connect limit.
        Socket().use { it.connect(InetSocketAddress(host, 443), Vpn.PROBE_TIMEOUT_MS) }
        true
    }.getOrDefault(false)
}
