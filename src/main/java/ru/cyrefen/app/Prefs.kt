/*
 * Stores settings and the session in the private "cyrefen" SharedPreferences file. The nullable
 * string properties use the text delegate, which takes the property name as key, so renaming a
 * property loses its stored value. All writes use apply. logout removes the session strings but
 * keeps installId, reportQueue and askedNotifications.
 */
package ru.cyrefen.app

import android.content.Context
import java.util.UUID
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Настройки и сессия приложения; ключи совпадают с именами свойств. */
class Prefs(context: Context) {
    /**
     * MODE_PRIVATE keeps the file to this app's user id.
     */
    private val sp = context.getSharedPreferences("cyrefen", Context.MODE_PRIVATE)

    var token by text()
    var accessCode by text()
    var cachedConfig by text()
    var reserveConfig by text()
    var subExpiresAt by text()

    var askedNotifications: Boolean
        get() = sp.getBoolean("askedNotifications", false)
        set(value) = sp.edit().putBoolean("askedNotifications", value).apply()

    /** Очередь отчётов: текст JSON-массива. */
    var reportQueue: String
        get() = sp.getString("reportQueue", null) ?: "[]"
        set(value) = sp.edit().putString("reportQueue", value).apply()

    /** Создаётся один раз и дальше не меняется. */
    val installId: String
        get() = sp.getString("installId", null)
            ?: UUID.randomUUID().toString().also { sp.edit().putString("installId", it).apply() }

    /** Выход: забываем сессию и всё, что хранилось для этого аккаунта. */
    fun logout() {
        sp.edit().apply {
            // These keys must match the delegated property names, because the delegate uses those
            // names as keys.
            listOf("token", "accessCode", "cachedConfig", "reserveConfig", "subExpiresAt").forEach { remove(it) }
        }.apply()
    }

    /**
     * Writing null removes the key, so later reads return null again.
     */
    private fun text() = object : ReadWriteProperty<Prefs, String?> {
        override fun getValue(thisRef: Prefs, property: KProperty<*>) = sp.getString(property.name, null)

        override fun setValue(thisRef: Prefs, property: KProperty<*>, value: String?) =
            sp.edit().putString(property.name, value).apply()
    }
}
