package ru.cyrefen.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Полная проба тоннеля: true, если доступен хотя бы один хост. */
internal class VpnTunnelWorks {
    /**
     * Waits for every probe even after one succeeds. An empty PROBE_HOSTS gives false.
     */
    suspend operator fun invoke(): Boolean = coroutineScope {
        // Все хосты проб — параллельно
        Vpn.PROBE_HOSTS
            .map { host -> async(Dispatchers.IO) { VpnTunnelProbe(host)() } }
            .awaitAll()
            .any { it } // OR
    }
}
