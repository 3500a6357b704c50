/*
 * Sets up process-wide state in onCreate: the static instance and the Prefs that Api and the
 * screens reach through App.instance, plus a receiver that turns the reserve loss broadcast into
 * Vpn.onReserveLost. backend and tunnel are created with the object and shared by the rest of the
 * app.
 */
package ru.cyrefen.app

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import org.amnezia.awg.backend.Backend

class App : Application() {

    lateinit var prefs: Prefs
        private set

    /** Движок основного канала и сам туннель. */
    val backend = Backend()
    val tunnel = CyrefenTunnel()

    // ReserveVpnService живёт в своём процессе и сообщает о потере резерва широковещательно.
    private val reserveLost = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = Vpn.onReserveLost()
    }

    override fun onCreate() {
        super.onCreate()
        // Must come before any other component runs, because Api.status and the screens read
        // App.instance.prefs.
        instance = this
        prefs = Prefs(this)
        val filter = IntentFilter(Reserve.ACTION_LOST)
        // Android 13 and later require an explicit export flag; a receiver that is not exported
        // still gets the app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(reserveLost, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(reserveLost, filter)
        }
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
