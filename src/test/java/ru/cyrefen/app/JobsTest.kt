/*
 * Runs each user-visible job through real activities under Robolectric, then checks the effects in
 * prefs, Vpn.mode, the tunnel state and what Device.backend recorded. Each test starts from
 * DeviceTest's boot. The saved token picks the backend account, and the expected outcome depends
 * on it: t-active connects on the main channel, while t-nohs ends on the reserve. Asynchronous
 * results are awaited with Device.until, and mainScreen waits until the status reply has filled
 * the subscription line.
 */
package ru.cyrefen.app

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import org.amnezia.awg.backend.Tunnel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.cyrefen.host.Device

/** One test a job of the app, as a user runs it, against the backend replacement and the device stand-in. */
class JobsTest : DeviceTest() {

    @Test
    fun startHandsOffToLoginWithoutToken() {
        // setup drives the activity to resumed, which is when it checks for a token.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without a token, MainActivity starts login and finishes itself.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun loginWithAccessCode() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.login).performClick()
        // An empty code is rejected locally, so the error appears without waiting.
        assertEquals(login.getString(R.string.login_code_short), login.text(R.id.error))

        login.findViewById<TextView>(R.id.code).text = "WRONG"
        login.findViewById<View>(R.id.login).performClick()
        // A wrong code goes to the server; the text shown is the server's error field, passed
        // through ApiException and Api.explain.
        assertTrue(Device.until { login.text(R.id.error).isNotEmpty() })
        assertEquals("Код не найден. Проверьте его и попробуйте ещё раз.", login.text(R.id.error))

        // Padding is trimmed before sending, as the stored code checked below shows.
        login.findViewById<TextView>(R.id.code).text = " ACTIVE1 "
        login.findViewById<View>(R.id.login).performClick()
        assertTrue(Device.until { login.isFinishing })
        assertEquals("ACTIVE1", prefs.accessCode)
        // The saved token must be one the backend issued to that account.
        assertTrue(Device.backend.account("ACTIVE1").tokens.contains(prefs.token))
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
    }

    @Test
    fun trialMakesNewAccountOncePerDevice() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.trial).performClick()
        assertTrue(Device.until { login.isFinishing })
        // The code returned by the trial names a new account on the trial plan.
        val account = Device.backend.account(prefs.accessCode!!)
        assertTrue(account.tokens.contains(prefs.token))
        assertEquals("Пробный", account.plan)

        // A fresh screen on the same install sends the same installId, so the server refuses a
        // second trial.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        again.findViewById<View>(R.id.trial).performClick()
        assertTrue(Device.until { again.text(R.id.error).isNotEmpty() })
        assertEquals("Пробный период на этом устройстве уже был.", again.text(R.id.error))
    }

    @Test
    fun cabinetCodeOpensSite() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.cabinetCode).performClick()
        // The first tap starts a view intent for the cabinet site.
        assertEquals("https://www.service.example", shadowOf(login).nextStartedActivity.dataString)

        // After this, Robolectric resolves started intents and throws ActivityNotFoundException
        // when nothing matches, which the screen reports as no browser.
        shadowOf(app).checkActivities(true)
        login.findViewById<View>(R.id.cabinetCode).performClick()
        assertEquals(login.getString(R.string.no_browser), login.text(R.id.error))
    }

    @Test
    fun mainShowsStatus() {
        prefs.token = "t-active"
        val main = mainScreen()
        // The expiry's first ten characters, yyyy-MM-dd, are reversed into the dd.MM.yyyy form the
        // screen shows.
        val date = Device.backend.account("ACTIVE1").expiresAt.toString().take(10).split("-").reversed().joinToString(".")
        assertEquals(main.getString(R.string.state_off), main.text(R.id.state))
        assertEquals(main.getString(R.string.action_connect), main.text(R.id.toggle))
        assertEquals(main.getString(R.string.sub_active, "Стандарт", date), main.text(R.id.subscription))
        assertEquals(main.getString(R.string.support_answered), main.text(R.id.support))
        // The notice text comes from the status reply's notice object.
        assertEquals("В субботу ночью — плановые работы.", main.text(R.id.notice))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.notice).visibility)
    }

    @Test
    fun toggleConnectsOnMain() {
        prefs.token = "t-active"
        val main = mainScreen()
        main.findViewById<View>(R.id.toggle).performClick()
        // Connecting first needs VPN consent, which the test grants on the screen.
        assertTrue(Device.grantVpnConsent(main))
        assertTrue(Device.until { Vpn.mode == Vpn.Mode.MAIN })
        // The result is ignored; the never-true condition only lets the screen catch up with the
        // new mode.
        Device.until(2_000) { false }
        assertEquals(main.getString(R.string.action_disconnect), main.text(R.id.toggle))
        // A connected toggle is tinted green.
        assertEquals(ContextCompat.getColor(main, R.color.green), main.findViewById<View>(R.id.toggle).backgroundTintList?.defaultColor)
        assertEquals(Tunnel.State.UP, app.tunnel.state)
        // Connecting on the main channel stores the fetched config for offline use.
        assertTrue(prefs.cachedConfig!!.contains("Endpoint = 127.0.0.1"))
        // The connect report reaches the backend asynchronously, with result main.
        assertTrue(Device.until { report("connect")?.getJSONObject("data")?.getString("result") == "main" })
    }

    @Test
    fun connectsOfflineOnCachedConfig() {
        prefs.token = "t-active"
        // The first connect fetches the config and caches it.
        assertEquals(Vpn.Result.Ok, Device.run { Vpn.connect() })
        Device.run { Vpn.disconnect() }
        Device.backend.online = false
        // With the server unreachable, the second connect still reaches MAIN from the cached
        // config.
        assertEquals(Vpn.Result.Ok, Device.run { Vpn.connect() })
        assertEquals(Vpn.Mode.MAIN, Vpn.mode)
    }

    @Test
    fun fallsBackToReserveWithoutHandshake() {
        // With t-nohs the main channel gets no handshake, so connecting falls back to the reserve.
        prefs.token = "t-nohs"
        val main = mainScreen()
        main.findViewById<View>(R.id.toggle).performClick()
        Device.grantVpnConsent(main)
        assertTrue(Device.until { Vpn.mode == Vpn.Mode.RESERVE })
        assertTrue(Reserve.running)
        Device.until(1_000) { false }
        // The note view becomes visible while running on the reserve.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.note).visibility)
        assertEquals(main.getString(R.string.state_reserve), main.text(R.id.state))
    }

    @Test
    fun toggleDisconnects() {
        prefs.token = "t-nohs"
        val main = mainScreen()
        Device.run { Vpn.connect() }
        // Kept so the test can check that disconnecting cancels this exact job.
        val supervisor = Vpn.supervisor!!
        main.findViewById<View>(R.id.toggle).performClick()
        assertTrue(Device.until { Vpn.mode == Vpn.Mode.OFF })
        assertTrue(supervisor.isCancelled)
        assertFalse(Reserve.running)
        assertEquals(Tunnel.State.DOWN, app.tunnel.state)
        // The stop report records the user as the reason.
        assertTrue(Device.until { report("stop")?.getJSONObject("data")?.getString("why") == "user" })
    }

    @Test
    fun lostTunnelsTurnOff() {
        prefs.token = "t-active"
        Device.run { Vpn.connect() }
        // A DOWN state from the backend switches Vpn to OFF at once, without waiting.
        app.backend.setState(app.tunnel, Tunnel.State.DOWN, null)
        assertEquals(Vpn.Mode.OFF, Vpn.mode)

        prefs.token = "t-nohs"
        // Api.status saves the reserve config into prefs, which connect needs before it can fall
        // back to the reserve.
        Device.run { Api.status("t-nohs") }
        Device.run { Vpn.connect() }
        assertEquals(Vpn.Mode.RESERVE, Vpn.mode)
        Device.revokeReserve()
        // The reserve's loss reaches Vpn asynchronously, hence the wait.
        assertTrue(Device.until { Vpn.mode == Vpn.Mode.OFF })
        assertFalse(Reserve.running)
    }

    @Test
    fun renewAndSupportOpenCabinet() {
        prefs.token = "t-active"
        val main = mainScreen()
        for ((button, page) in listOf(R.id.renew to "lk", R.id.support to "support")) {
            main.findViewById<View>(button).performClick()
            // Each button asks the server for a cabinet link for its page and opens the URL with
            // the token.
            assertTrue(Device.until { opened() == "${Device.backend.base}/cabinet/$page?token=t-active" })
        }
        Device.backend.online = false
        main.findViewById<View>(R.id.renew).performClick()
        // Offline, the failure shows in a dialog with explain's no-link text.
        assertTrue(Device.until { dialogText() == Api.explain(java.io.IOException()) })
    }

    @Test
    fun updateOffersNewerVersion() {
        prefs.token = "t-active"
        val main = mainScreen()
        val apk = "${Device.backend.base}/download/cyrefen-1.9.apk"
        // A newer version on the server makes the screen offer an update dialog by itself.
        assertTrue(Device.until { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the positive button's work finish before checking what was opened.
        Device.pump()
        assertEquals(apk, opened())

        // The update line names the server's version and opens the same APK link.
        assertEquals(main.getString(R.string.update_available, "1.9"), main.text(R.id.update))
        main.findViewById<View>(R.id.update).performClick()
        assertEquals(apk, opened())
        shadowOf(app).checkActivities(true)
        main.findViewById<View>(R.id.update).performClick()
        // Without a handler for the link, the update line shows a toast instead of the error view.
        assertEquals(main.getString(R.string.update_no_browser), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tapOnCodeCopiesIt() {
        prefs.token = "t-active"
        prefs.accessCode = "ACTIVE1"
        val main = mainScreen()
        assertEquals(main.getString(R.string.your_code, "ACTIVE1"), main.text(R.id.accessCode))
        // Tapping the code copies it to the clipboard and confirms with a toast.
        main.findViewById<View>(R.id.accessCode).performClick()
        val clip = (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("ACTIVE1", clip.getItemAt(0).text)
        assertEquals(main.getString(R.string.code_copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun logoutAfterConfirmation() {
        prefs.token = "t-active"
        prefs.accessCode = "ACTIVE1"
        val main = mainScreen()
        Device.run { Vpn.connect() }
        main.findViewById<View>(R.id.logout).performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.logout_confirm), dialogText())
        // Logout happens only after the confirm dialog's positive button.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Device.until { main.isFinishing })
        // Logging out also turns the VPN off and clears the saved token and code.
        assertEquals(Vpn.Mode.OFF, Vpn.mode)
        assertNull(prefs.token)
        assertNull(prefs.accessCode)
        assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.any { it.component?.className == LoginActivity::class.java.name })
    }

    @Test
    fun notificationPermissionAskedOnce() {
        prefs.token = "t-active"
        val asks = { main: MainActivity ->
            generateSequence { shadowOf(main).nextStartedActivity }.count { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
        }
        // The first screen asks for the notification permission once, through Android's permission
        // request intent.
        assertEquals(1, asks(mainScreen()))
        assertTrue(prefs.askedNotifications)
        // A second screen sees askedNotifications already set and does not ask again.
        assertEquals(0, asks(mainScreen()))
    }

    @Test
    fun reportsReachBackend() {
        prefs.token = "t-active"
        Reports.add("hello", JSONObject().put("n", 1))
        // With a token, added reports are flushed to the backend without an explicit flush call.
        assertTrue(Device.until { report("hello") != null })
        assertEquals(1, report("hello")!!.getJSONObject("data").getInt("n"))
        // Once sent, the persisted queue is emptied back to an empty array.
        assertTrue(Device.until { prefs.reportQueue == "[]" })
    }

    @Test
    fun remindersPostNotifications() {
        prefs.token = "t-active"
        // For t-active, status has unread support, a notice and a newer version, so all three
        // notifications are posted.
        Device.run { Reminders.check(app) }
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val nm = shadowOf(manager)
        val titles = nm.allNotifications.map { it.extras.getCharSequence("android.title").toString() }
        // The order matches check's order: support, then notice, then update.
        assertEquals(
            listOf(R.string.notify_support_title, R.string.notify_notice_title, R.string.notify_update_title).map { app.getString(it) },
            titles
        )
        assertEquals(app.getString(R.string.notify_channel), manager.getNotificationChannel(nm.allNotifications[0].channelId).name)
        // The notifications use the app's status-bar icon.
        assertEquals(R.drawable.ic_stat_cyrefen, nm.allNotifications[0].smallIcon.resId)
    }

    private fun mainScreen(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The result is ignored; the wait ends once status has filled the subscription line.
        Device.until { main.text(R.id.subscription).isNotEmpty() }
        return main
    }

    /** What the app opened last, outside itself. */
    private fun opened() = generateSequence { shadowOf(app).nextStartedActivity }.mapNotNull { it.dataString }.lastOrNull()

    /**
     * Picks the latest report with that event name, since earlier ones may also exist.
     */
    private fun report(event: String) = Device.backend.reports.lastOrNull { it.getString("event") == event }

    /**
     * Null when no AlertDialog is showing.
     */
    private fun dialogText() =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()
}
