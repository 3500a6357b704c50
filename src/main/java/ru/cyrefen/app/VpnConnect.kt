/*
 * Connects the VPN: it cancels the supervisor, takes Vpn.lock, stops the reserve tunnel and starts
 * the main one. The launch outcome then sets the result and mode, a "connect" report is logged,
 * and the checker starts if the VPN came up.
 */
package ru.cyrefen.app

import android.os.SystemClock
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal suspend fun connectBody(): Vpn.Result {
    // Cancelled and awaited before the lock is taken, so the old supervisor has finished before
    // tunnels change.
    Vpn.supervisor?.cancelAndJoin()

    return Vpn.lock.withLock {
        val ctx = App.instance
        val t0 = SystemClock.elapsedRealtime()
        val net = Reports.networkKind()
        Vpn.mode = Vpn.Mode.CONNECTING

        val reserveWasUp = Reserve.vpnActive(ctx)
        Reserve.stop(ctx, reserveWasUp)

        val launch = Vpn.startMain()
        // Stats are only read when the main tunnel did not fail to start.
        val handshake = launch !is Vpn.MainStart.Failed && Vpn.mainStats().handshakeAt > 0
        val result: Vpn.Result = when (launch) {
            Vpn.MainStart.Up -> {
                Vpn.mode = Vpn.Mode.MAIN
                Vpn.startSupervisor()
                Vpn.Result.Ok
            }
            is Vpn.MainStart.Failed -> {
                Vpn.stopMain()
                Vpn.mode = Vpn.Mode.OFF
                launch.error
            }
            Vpn.MainStart.NoHandshake -> Vpn.connectWithoutHandshake()
        }

        // Only a direct Up counts as working; the no-handshake path may still return Ok.
        val works = launch is Vpn.MainStart.Up
        // The result reads "reserve" when the no-handshake path left mode RESERVE; error messages
        // are cut to 80 characters.
        Reports.add("connect", JSONObject()
            .put("result", if (result is Vpn.Result.Error) "fail"
                           else if (Vpn.mode == Vpn.Mode.RESERVE) "reserve" else "main")
            .put("ms", SystemClock.elapsedRealtime() - t0)
            .put("site", Vpn.lastSiteAnswered)
            .put("hs", handshake)
            .put("net", net)
            .put("works", works)
            .apply { (result as? Vpn.Result.Error)?.let { put("err", it.message.take(80)) } })

        if (Vpn.isUp) {
            Vpn.connectedAt = SystemClock.elapsedRealtime()
            Vpn.startChecker()
        }

        result
    }
}
