package ru.cyrefen.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Единая точка отчётов клиента.
 *
 * add(event, data) кладёт событие в очередь и старается тут же отправить.
 * Очередь живёт в prefs. ago считается в момент ОТПРАВКИ.
 *
 * Потеря отчёта не должна ломать работу приложения.
 */
object Reports {
    private const val TAG = "CyrefenReports"
    private const val MAX_QUEUE = 40

    /** Таймаут отправки отчёта, мс. */
    private const val TIMEOUT_MS = 8_000

    /**
     * SupervisorJob keeps one failed launch from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Сериализует работу с очередью отчётов в prefs.
    internal val lock = Mutex()

    /** Кладёт событие в очередь и пробует отправить. Никогда не бросает. */
    fun add(event: String, data: JSONObject) {
        scope.launch {
            runCatching {
                lock.withLock {
                    val prefs = App.instance.prefs
                    val queue = JSONArray(prefs.reportQueue)
                    queue.put(
                        JSONObject()
                            .put("event", event)
                            .put("data", data)
                            .put("at", SystemClock.elapsedRealtime()),
                    )
                    // Drops the oldest entries so that at most MAX_QUEUE (40) stay.
                    while (queue.length() > MAX_QUEUE) queue.remove(0)
                    prefs.reportQueue = queue.toString()
                }
                // Called after the lock is released: Mutex is not reentrant, so calling flush
                // inside withLock would suspend forever.
                flush()
            }
        }
    }

    /** Отправляет всю очередь одним вызовом; при неудаче оставляет в очереди. */
    suspend fun flush() {
        try {
            lock.withLock {
                val prefs = App.instance.prefs
                // Without a token, the queue is kept for a later flush.
                val token = prefs.token ?: return
                val queue = JSONArray(prefs.reportQueue)
                if (queue.length() == 0) return
                val now = SystemClock.elapsedRealtime()
                val events = JSONArray()
                for (i in 0 until queue.length()) {
                    val ev = queue.getJSONObject(i)
                    // at is elapsedRealtime, which restarts from zero on reboot, so an event
                    // queued before a reboot can give a negative ago; it is clamped to 0. Example:
                    // 90_500 ms elapsed gives ago 90 s.
                    val ago = (now - ev.optLong("at")) / 1000
                    events.put(
                        JSONObject()
                            .put("event", ev.optString("event"))
                            .put("data", ev.optJSONObject("data"))
                            .put("ago", if (ago < 0) 0L else ago),
                    )
                }
                Api.report(token, events, TIMEOUT_MS)
                // The queue is cleared only after Api.report returns. The lock is held throughout,
                // so add waits for the send and no event can arrive and then be wiped unsent.
                prefs.reportQueue = "[]"
            }
        } catch (e: Throwable) {
            // очередь остаётся в prefs — уйдёт со следующим успешным вызовом
            Log.i(TAG, "отчёт не ушёл: ${e.message}")
        }
    }

    /** Тип нижележащей сети: wifi/cell/none/other. */
    fun networkKind(): String = try {
        val app = App.instance
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = Api.underlyingNetwork()?.let { cm.getNetworkCapabilities(it) }
        when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
            else -> "other"
        }
    } catch (_: Throwable) {
        "other"
    }
}
