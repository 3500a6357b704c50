/*
 * The start: launches the app under Robolectric, the host here, from its own start (App from the
 * manifest, then the launcher activity), against the backend replacement on loopback, with the
 * device's part played by Device. It runs the user's steps given in -Dsteps, prints what the screen
 * shows after each, and saves a PNG of the last screen (-Dpng, target/screen.png by default).
 *
 *   mvn -B -q test -Dtest=Start -Dsteps="type code ACTIVE1; click login; click toggle"
 *
 * Steps, separated by ';': type VIEW TEXT | click VIEW | dialog yes|no | wait SECONDS |
 * backend on|off | internet on|off | revoke (Android takes the reserve's VPN away) | expire CODE.
 */
package ru.cyrefen.host

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Instant
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.cyrefen.app.Vpn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    private lateinit var screen: Activity
    private var toast: String? = null

    @Test
    fun start() {
        Device.boot()
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        open(launcher)
        show()
        for (step in System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            println("\n> $step")
            act(step.split(" ", limit = 3))
            settle()
            show()
        }
        val png = File(System.getProperty("png", "target/screen.png"))
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("\nscreen saved: ${png.absolutePath}")
    }

    private fun act(words: List<String>) {
        val arg = words.getOrElse(1) { "" }
        when (words[0]) {
            "type" -> view<TextView>(arg).setText(words.getOrElse(2) { "" })
            "click" -> view<View>(arg).performClick()
            "dialog" -> (ShadowDialog.getLatestDialog() as AlertDialog)
                .getButton(if (arg == "yes") DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE)
                .performClick()
            "wait" -> Device.until(arg.toLong() * 1000) { false }
            "backend" -> Device.backend.online = arg == "on"
            "internet" -> Device.internet = arg == "on"
            "revoke" -> Device.revokeReserve()
            "expire" -> Device.backend.account(arg).expiresAt = Instant.now()
            else -> println("unknown step")
        }
    }

    private fun <T : View> view(name: String): T =
        screen.findViewById(screen.resources.getIdentifier(name, "id", screen.packageName))
            ?: error("no view '$name' on this screen")

    /** The device goes on until the app is done with the step: transitions over, replies shown, next screen open. */
    private fun settle() {
        do Device.until(1_500) { false } while (Vpn.isBusy)
        if (Device.grantVpnConsent(screen)) {
            println("Android asks for VPN consent: the user allows")
            return settle()
        }
        while (true) {
            val next = shadowOf(screen).nextStartedActivity ?: return
            if (next.action == Device.CONSENT) continue
            if (next.component?.packageName == screen.packageName) return open(next)
            println("opens outside the app: ${next.action} ${next.dataString ?: ""}")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: android.content.Intent) {
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        screen = Robolectric.buildActivity(cls, intent).setup().get()
        settle()
    }

    private fun show() {
        println("--- ${screen.javaClass.simpleName} ---")
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && (v.text.isNotEmpty() || v.hint != null)) {
                val name = if (v.id != View.NO_ID) v.resources.getResourceEntryName(v.id) else ""
                val kind = if (v is Button) "button" + (if (v.isEnabled) "" else ", off") else "text"
                println("  [$name $kind] ${v.text.ifEmpty { "(${v.hint})" }}")
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(screen.window.decorView)
        val dialog = ShadowDialog.getLatestDialog() as? AlertDialog
        if (dialog?.isShowing == true) {
            val buttons = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)
                .mapNotNull { dialog.getButton(it)?.takeIf { b -> b.visibility == View.VISIBLE }?.text }
            println("  dialog: ${dialog.findViewById<TextView>(android.R.id.message)?.text} $buttons")
        }
        ShadowToast.getTextOfLatestToast()?.takeIf { it != toast }?.let { toast = it; println("  toast: $it") }
        val nm = screen.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        shadowOf(nm).allNotifications.forEach {
            println("  notification: ${it.extras.getCharSequence("android.title")} — ${it.extras.getCharSequence("android.text")}")
        }
    }
}
