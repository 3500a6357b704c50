/*
 * Checks the rules under the jobs: connect errors and the session ending, reserve start and stop
 * edge cases, the report queue's size cap and age computation, the once-per-process update prompt,
 * and the subscription line for each kind of account. Each case is chosen by the saved token or by
 * switching the backend offline, and most results are read straight from Vpn, Reserve, Reports or
 * prefs, not from the screen.
 */
package ru.cyrefen.app

import android.os.SystemClock
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.cyrefen.host.Device

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest : DeviceTest() {

    @Test
    fun connectErrors() {
        // With no token, connect fails and the error asks the user to log in.
        assertEquals(Vpn.Result.Error("Войдите по коду доступа.", true), Device.run { Vpn.connect() })

        prefs.token = "t-ended"
        // With an ended subscription, connect refuses, and the error is also sent as a report.
        assertEquals(Vpn.Result.Error("Подписка закончилась. Продлите её в кабинете."), Device.run { Vpn.connect() })
        assertTrue(Device.until {
            Device.backend.reports.any { it.getJSONObject("data").optString("err") == "Подписка закончилась. Продлите её в кабинете." }
        })

        prefs.token = "bogus"
        prefs.accessCode = "X"
        // An unknown token gets a 401, which logs out and clears both the token and the code.
        assertTrue((Device.run { Vpn.connect() } as Vpn.Result.Error).loggedOut)
        assertNull(prefs.token)
        assertNull(prefs.accessCode)

        // No server, nothing cached, no reserve: the no-link message.
        prefs.token = "t-nores"
        Device.backend.online = false
        // Offline, with no cached config and no reserve, connect returns explain's no-link text
        // and stays off.
        val noLink = Device.run { Vpn.connect() } as Vpn.Result.Error
        assertTrue(noLink.message.startsWith("Нет связи с сервером."))
        assertEquals(Vpn.Mode.OFF, Vpn.mode)
    }

    @Test
    fun mainWithoutHandshakeAndReserveStaysOnMain() {
        prefs.token = "t-nores"
        // Fetching status first stores t-nores's reserve state in prefs before connecting.
        Device.run { Api.status("t-nores") }
        assertEquals(Vpn.Result.Ok, Device.run { Vpn.connect() })
        // Without a reserve, a main channel with no handshake is kept rather than turned off.
        assertEquals(Vpn.Mode.MAIN, Vpn.mode)
    }

    @Test
    fun reserveStartFailures() {
        // A config that is not JSON fails at once and records why.
        assertFalse(Device.run { Reserve.start(app, "not json") })
        assertEquals("ядро резервного канала не запустилось", Reserve.lastError)

        // Nobody runs the service: no answer within the start timeout.
        assertFalse(runBlocking { Reserve.start(app, "{}") })
        // Forgets the service start attempted above, so the next check sees only what stop starts.
        shadowOf(app).clearStartedServices()

        runBlocking { Reserve.stop(app) }
        // Stopping a reserve that is not running starts no service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun reportQueueRules() {
        // Without a token the queue stays, 40 at most, the oldest dropped.
        repeat(45) { n ->
            Reports.add("e$n", JSONObject())
            // Waits for each add to persist before the next, so the order is e0 to e44.
            assertTrue(Device.until { JSONArray(prefs.reportQueue).let { it.optJSONObject(it.length() - 1)?.optString("event") == "e$n" } })
        }
        val queue = JSONArray(prefs.reportQueue)
        assertEquals(40, queue.length())
        // 45 events with a cap of 40 drop the 5 oldest, e0 to e4, leaving e5 first.
        assertEquals("e5", queue.getJSONObject(0).getString("event"))

        prefs.token = "t-active"
        Device.backend.online = false
        runBlocking { Reports.flush() }
        // A failed flush keeps all 40 queued events.
        assertEquals(40, JSONArray(prefs.reportQueue).length())

        // ago is counted at sending, and never below 0.
        // Under the lock, so that a flush still pending from add sends the old queue offline or not at all.
        val now = SystemClock.elapsedRealtime()
        runBlocking {
            Reports.lock.withLock {
                prefs.reportQueue = JSONArray()
                    .put(JSONObject().put("event", "old").put("data", JSONObject()).put("at", now - 90_500))
                    .put(JSONObject().put("event", "future").put("data", JSONObject()).put("at", now + 100_000))
                    .toString()
                Device.backend.online = true
            }
            Reports.flush()
        }
        val ago = Device.backend.reports.associate { it.getString("event") to it.getLong("ago") }
        // ago is in whole seconds: 90 500 ms ago gives 90, and a time in the future gives 0, not a
        // negative value.
        assertEquals(mapOf("old" to 90L, "future" to 0L), ago)
        // Both events are sent, so the queue is empty again.
        assertEquals("[]", prefs.reportQueue)
    }

    @Test
    fun updaterOffersOnlyNewerOncePerProcess() {
        Device.backend.version.put("code", BuildConfig.VERSION_CODE)
        prefs.token = "t-active"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Device.until(2_000) { false }
        // An equal version code shows neither the update line nor a dialog.
        assertEquals(android.view.View.GONE, main.findViewById<android.view.View>(R.id.update).visibility)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())

        Device.backend.version.put("code", BuildConfig.VERSION_CODE + 1)
        runBlocking { Updater.checkAndPrompt(main) }
        runBlocking { Updater.checkAndPrompt(main) }
        // Two checks against a newer version still show one dialog, because Updater remembers the
        // prompt until boot resets it.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun statusLines() {
        val lines = mapOf(
            "t-free" to R.string.sub_premium_open,
            "t-basic" to R.string.sub_basic_open,
            "t-ended" to R.string.sub_expired,
            "t-new" to R.string.sub_none,
        )
        // Each token's account gives its own subscription line.
        for ((token, line) in lines) assertEquals(app.getString(line), subscriptionLine(token))

        Device.backend.online = false
        // Offline, status cannot be read, so the line says the state is unknown.
        assertEquals(app.getString(R.string.sub_unknown), subscriptionLine("t-active"))

        // 401: the session is over, login opens.
        Device.backend.online = true
        prefs.token = "bogus"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A 401 on start clears the session, and the screen finishes in favour of login.
        assertTrue(Device.until { main.isFinishing })
        assertNull(prefs.token)
        assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.any { it.component?.className == LoginActivity::class.java.name })
    }

    private fun subscriptionLine(token: String): String {
        prefs.token = token
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The result is ignored; the line is read once status has filled it.
        Device.until { main.text(R.id.subscription).isNotEmpty() }
        return main.text(R.id.subscription)
    }
}
