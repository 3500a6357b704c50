/*
 * Drives the app's VPN supervisor under Robolectric in real time. Each test first stores the
 * session token t-active and fetches its status. It then changes what Device and the backend
 * replacement present: the internet listener on loopback port 443, the ACTIVE1 account's expiry,
 * or the reserve service's life. Finally it polls Device.until for the mode the supervisor reaches
 * and for the reports the backend received.
 */
package ru.cyrefen.app

import android.app.NotificationManager
import android.content.Context
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.cyrefen.host.Device

/** The supervisor on its own clock (real seconds): switches, returns with back-off, restarts, expiry. */
class SupervisionTest : DeviceTest() {

    @Before
    fun logIn() {
        prefs.token = "t-active"
        // Run through Device.run so the main looper keeps pumping while the call waits on the
        // loopback backend.
        Device.run { Api.status("t-active") }
    }

    /** Main comes up but passes nothing: the connect ends on the reserve. */
    private fun onReserve() {
        // With no listener on port 443 the probes fail once main is up, so connect still returns
        // Ok but ends on the reserve.
        Device.internet = false
        assertEquals(Vpn.Result.Ok, Device.run { Vpn.connect() })
        assertEquals(Vpn.Mode.RESERVE, Vpn.mode)
    }

    @Test
    fun failedProbesOnMainSwitchToReserve() {
        assertEquals(Vpn.Result.Ok, Device.run { Vpn.connect() })
        assertEquals(Vpn.Mode.MAIN, Vpn.mode)
        Device.internet = false
        // The supervisor gets 70 s of real time to notice the failed probes and switch, and the
        // backend must then hold a switch report whose data.ok is true.
        assertTrue(Device.until(70_000) { Vpn.mode == Vpn.Mode.RESERVE })
        assertTrue(Device.until {
            Device.backend.reports.any { it.getString("event") == "switch" && it.getJSONObject("data").getBoolean("ok") }
        })
    }

    @Test
    fun returnsToMainWithBackOff() {
        onReserve()
        val account = Device.backend.account("ACTIVE1")
        val ends = account.expiresAt
        account.expiresAt = Instant.now() // the server refuses the config: the first return fails
        Device.internet = true
        val tries = mutableListOf<Long>()
        // Each entry into SWITCHING records the wall-clock time of one return attempt.
        Vpn.listeners.add { if (it == Vpn.Mode.SWITCHING) tries += System.currentTimeMillis() }
        // This waits until the first attempt has failed and left the mode on RESERVE.
        assertTrue(Device.until(45_000) { tries.size == 1 && Vpn.mode == Vpn.Mode.RESERVE })
        // With the expiry restored, the next attempt can fetch its config and reach MAIN.
        account.expiresAt = ends
        assertTrue(Device.until(80_000) { Vpn.mode == Vpn.Mode.MAIN })
        assertTrue("back-off after a failed return", tries[1] - tries[0] >= 55_000)
    }

    @Test
    fun deadReserveIsRestarted() {
        onReserve()
        Device.killReserve()
        // reserveStarts counts ACTION_START intents, so 2 means the supervisor sent a second start
        // after the kill, within 25 s.
        assertTrue(Device.until(25_000) { Device.reserveStarts == 2 && Reserve.running })
        assertEquals(Vpn.Mode.RESERVE, Vpn.mode)
    }

    @Test
    fun expiredSubscriptionTurnsOff() {
        onReserve()
        Device.backend.account("ACTIVE1").expiresAt = Instant.now()
        // The backend now reports active false, because expiresAt is no longer after now.
        Device.run { Api.status("t-active") }
        assertTrue(Device.until(45_000) { Vpn.mode == Vpn.Mode.OFF })
        val nm = App.instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Turning off must leave at least one notification posted, read through Robolectric's
        // shadow of NotificationManager.
        assertTrue(Device.until { shadowOf(nm).allNotifications.isNotEmpty() })
        assertTrue(Device.until { Device.backend.reports.any { it.getJSONObject("data").optString("why") == "expired" } })
    }
}
