package ru.cyrefen.app

import android.app.Activity
import android.widget.TextView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyrefen.host.Device

/** The app on a booted device stand-in; the VPN is off again after each test. */
@RunWith(RobolectricTestRunner::class)
abstract class DeviceTest {

    protected val app get() = App.instance
    protected val prefs get() = app.prefs

    @Before
    fun boot() {
        Device.boot()
        // each test is a new process of the app: no update dialog offered yet
        Updater::class.java.getDeclaredField("prompted").apply { isAccessible = true }.setBoolean(Updater, false)
    }

    @After
    fun off() {
        Device.run { Vpn.disconnect() }
        Vpn.listeners.clear()
    }

    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
}
