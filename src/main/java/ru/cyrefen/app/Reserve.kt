package ru.cyrefen.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Резервный канал: запуск и остановка [ReserveVpnService] с ожиданием его ответа.
 */
object Reserve {

    const val ACTION_LOST = "ru.cyrefen.app.RESERVE_LOST"

    /** Поднят ли сейчас резерв. */
    @Volatile var running = false
        private set

    /** Последняя ошибка, сообщённая сервисом. */
    @Volatile var lastError: String? = null
        private set

    // `running` меняется только после ответа сервиса (или по таймауту):
    // сервис поднимает VPN асинхронно.

    /** Поднять резерв. true — VPN встал. */
    suspend fun start(context: Context, config: String): Boolean {
        val reply = CompletableDeferred<Boolean>()
        // Replies are delivered on the main thread. start and stop suspend on the deferred rather
        // than blocking.
        val handler = Handler(Looper.getMainLooper())
        val receiver = object : ResultReceiver(handler) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                // This is overwritten on every reply, including success, where the service sends a
                // null error.
                lastError = resultData?.getString(ReserveVpnService.EXTRA_ERROR)
                reply.complete(resultCode == ReserveVpnService.RESULT_STARTED)
            }
        }

        try {
            context.startService(
                Intent(context, ReserveVpnService::class.java)
                    .setAction(ReserveVpnService.ACTION_START)
                    .putExtra(ReserveVpnService.EXTRA_CONFIG, config)
                    .putExtra(ReserveVpnService.EXTRA_RECEIVER, receiver)
            )
        } catch (t: Exception) {
            // Сервис не запустился — ответа ждать нечего.
            lastError = t.message
            running = false
            return false
        }

        // A timeout counts as failure, and a reply that comes later is not awaited, so running
        // stays false.
        val ok = withTimeoutOrNull(START_TIMEOUT_MS) { reply.await() } ?: false
        running = ok
        return ok
    }

    /** Погасить резерв. Если он не поднят и не [force] — ничего не делает. */
    suspend fun stop(context: Context, force: Boolean = false) {
        // force lets a caller stop the service even when running is false, for example after a
        // start that timed out.
        if (!running && !force) return
        val reply = CompletableDeferred<Unit>()
        val handler = Handler(Looper.getMainLooper())
        val receiver = object : ResultReceiver(handler) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                reply.complete(Unit)
            }
        }
        try {
            context.startService(
                Intent(context, ReserveVpnService::class.java)
                    .setAction(ReserveVpnService.ACTION_STOP)
                    .putExtra(ReserveVpnService.EXTRA_RECEIVER, receiver)
            )
            // Ответ не обязателен: по таймауту просто идём дальше.
            withTimeoutOrNull(STOP_TIMEOUT_MS) { reply.await() }
        } catch (t: Exception) {
            // running is cleared even if the stop command could not be delivered.
            running = false
            return
        }
        running = false
    }

    /** Резерв потерян извне (например, VPN отозван). */
    fun onLost() {
        running = false
    }

    /** Есть ли сейчас в системе активная VPN-сеть. */
    fun vpnActive(context: Context): Boolean = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This matches any VPN network on the device, not only this one. Any error is treated as
        // no VPN.
        cm.allNetworks.any { netw ->
            val caps = cm.getNetworkCapabilities(netw) ?: return@any false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }.getOrDefault(false)

    private const val START_TIMEOUT_MS = 20_000L
    private const val STOP_TIMEOUT_MS = 5_000L
}
