package ru.cyrefen.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyrefen.host.Device

/** The app on a booted device stand-in; the VPN is off again after each test, and its activities' work ends. */
@RunWith(RobolectricTestRunner::class)
abstract class DeviceTest {

    protected val app get() = App.instance
    protected val prefs get() = app.prefs

    private val activities = mutableListOf<AppCompatActivity>()

    @Before
    fun boot() {
        Device.boot()
        // each test is a new process of the app: no update dialog offered yet
        Updater::class.java.getDeclaredField("prompted").apply { isAccessible = true }.setBoolean(Updater, false)
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) { activities += activity as AppCompatActivity }
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    @After
    fun off() {
        // an answer still on its way would otherwise land in the next test, as a process's would not
        activities.forEach { it.lifecycleScope.cancel() }
        Device.run { Vpn.disconnect() }
        Vpn.listeners.clear()
    }

    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
}
