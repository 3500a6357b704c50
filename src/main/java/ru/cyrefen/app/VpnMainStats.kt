package ru.cyrefen.app

/**
 * Latest handshake + cumulative byte counters for the main tunnel. The handshake is 0 when there
 * is no peer; all zeros if the statistics cannot be read.
 */
internal fun Vpn.mainStatsBlock(): Vpn.MainStats = runCatching {
    // A failed read lands in getOrElse, giving all zeros.
    val stats = App.instance.backend.getStatistics(App.instance.tunnel)
    val peers = stats.peers()
    // Newest handshake across peers; an unreadable peer counts as 0, and no peers gives 0.
    Vpn.MainStats(
        handshakeAt = peers.maxOfOrNull { stats.peer(it)?.latestHandshakeEpochMillis() ?: 0L } ?: 0L,
        rx = stats.totalRx(),
        tx = stats.totalTx(),
    )
}.getOrElse { Vpn.MainStats(0, 0, 0) }
