/*
 * After a fixed delay, adds one "check" report with the VPN mode, tunnel probe, DNS result,
 * handshake flag and traffic counters.
 */
package ru.cyrefen.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class VpnStartChecker {
    suspend fun run() {
        delay(Vpn.CHECK_AFTER_MS)
        val mode = Vpn.mode
        // Any other mode ends the run without a report.
        if (mode != Vpn.Mode.MAIN && mode != Vpn.Mode.RESERVE) return
        // RESERVE mode reports zeroed stats (hs false, rx and tx 0) and probe true.
        val stats = if (mode == Vpn.Mode.MAIN) Vpn.mainStats() else Vpn.MainStats(0, 0, 0)
        val probe = if (mode == Vpn.Mode.MAIN) Vpn.tunnelWorks() else true
        val dns = withContext(Dispatchers.IO) { Vpn.resolveDomain() }
        Reports.add(
            "check", JSONObject()
                .put("mode", mode.name.lowercase())
                .put("probe", probe)
                .put("dns", dns)
                .put("hs", stats.handshakeAt > 0)
                .put("rx", stats.rx)
                .put("tx", stats.tx)
        )
    }
}
