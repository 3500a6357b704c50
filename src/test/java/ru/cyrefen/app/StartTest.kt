package ru.cyrefen.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.cyrefen.host.Device

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun boot() = Device.boot()

    @Test
    fun withoutTokenMainHandsOffToLogin() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun withTokenMainShowsOff() {
        App.instance.prefs.token = "t-active"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Device.pump()
        assertEquals(main.getString(R.string.state_off), main.findViewById<android.widget.TextView>(R.id.state).text)
    }
}
