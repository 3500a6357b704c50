/*
 * Runs the backup VPN tunnel on the libv2ray core, driven by intents that carry a command and a
 * ResultReceiver for the reply. START builds a tun interface, hands its descriptor to the core
 * loop and reports RESULT_STARTED or RESULT_FAILED with an error text; any other intent stops
 * everything and reports RESULT_STOPPED. The slow work runs on worker threads that share tun and
 * the controller under the service's own monitor. After a failed start, a stop or a system revoke,
 * the service stops itself and then kills the whole process.
 */
package ru.cyrefen.app

import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.ResultReceiver
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/**
 * VpnService резервного канала на ядре libv2ray.
 */
class ReserveVpnService : VpnService() {

    /**
     * Created lazily on first use, so a stop before any start still builds a controller just to
     * call stopLoop on it.
     */
    private val controller: CoreController by lazy {
        Libv2ray.newCoreController(Callback())
    }

    /**
     * Holds the current tun so shutdown can close it; set only inside start, which runs under the
     * same monitor as shutdown.
     */
    private var tun: ParcelFileDescriptor? = null
    /**
     * Filled by start on failure and sent back as EXTRA_ERROR.
     */
    private var lastError: String? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val receiver = receiverOf(intent)
        val config = intent?.getStringExtra(EXTRA_CONFIG)

        // START without a config falls to the stop branch below.
        if (intent?.action == ACTION_START && config != null) {
            // Это долго (fd + xray), главный поток — нельзя.
            thread(name = "reserve-start") {
                val (ok, error) = try {
                    // Shutting down first means a repeated START replaces the previous core loop
                    // and tun instead of running a second one; the lock keeps commands' threads
                    // from overlapping on tun.
                    val started = synchronized(this) {
                        shutdown()
                        start(config)
                    }
                    // On success the error is null; on a false result it is whatever start
                    // recorded.
                    started to (if (started) null else lastError)
                } catch (t: Throwable) {
                    false to (t.message ?: t.javaClass.simpleName)
                }
                receiver?.send(
                    if (ok) RESULT_STARTED else RESULT_FAILED,
                    Bundle().apply { putString(EXTRA_ERROR, error) }
                )
                // A failed start ends the process, so the next START begins with a fresh
                // controller.
                if (!ok) quit()
            }
        } else {
            // Любая другая команда — остановка.
            thread(name = "reserve-stop") {
                shutdown()
                // The bundle is null here; Reserve.stop only waits for any reply.
                receiver?.send(RESULT_STOPPED, null)
                quit()
            }
        }
        // Не рестартовать после смерти процесса.
        return START_NOT_STICKY
    }

    private fun receiverOf(intent: Intent?): ResultReceiver? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the typed overload is used.
            intent?.getParcelableExtra(EXTRA_RECEIVER, ResultReceiver::class.java)
        } else {
            @Suppress("DEPRECATION") intent?.getParcelableExtra(EXTRA_RECEIVER)
        }

    /** true — VPN поднят и ядро пошло. */
    private fun start(config: String): Boolean {
        Libv2ray.initCoreEnv(filesDir.absolutePath, "")

        val builder = Builder()
            .setSession(getString(R.string.reserve_session))
            .setMtu(MTU)
            .addAddress(TUN_ADDRESS, 30)
            .addRoute("0.0.0.0", 0)
            .addDnsServer(TUN_DNS)
            // Сам себя не заворачивай, иначе петля.
            .addDisallowedApplication(packageName)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        // establish returns null when the user has not granted VPN permission.
        val newTun = builder.establish()
        if (newTun == null) {
            // Приложению не выдано разрешение на VPN.
            lastError = "Android не дал разрешение на VPN"
            return false
        }
        tun = newTun

        // The core reads and writes the tun fd directly, so tun stays open while the loop runs.
        controller.startLoop(config, newTun.fd)
        if (!controller.isRunning) {
            lastError = "ядро резервного канала не запустилось"
            return false
        }
        return true
    }

    @Synchronized
    private fun shutdown() {
        // Each step is wrapped separately, so a failing stopLoop still lets tun be closed.
        runCatching { controller.stopLoop() }
        runCatching { tun?.close() }
        tun = null
    }

    /** Остановить сервис и через 300 мс завершить процесс целиком. */
    private fun quit() {
        stopSelf()
        // The exit is posted 300 ms later on the main looper, after the reply has already been
        // sent from the worker thread.
        Handler(Looper.getMainLooper()).postDelayed({ exitProcess(0) }, 300)
    }

    /**
     * The broadcast is limited to this app's package.
     */
    override fun onRevoke() {
        // VPN отозван системой: сообщить приложению и всё погасить.
        sendBroadcast(Intent(Reserve.ACTION_LOST).setPackage(packageName))
        thread(name = "reserve-revoked") {
            shutdown()
            quit()
        }
    }

    override fun onDestroy() {
        runCatching { tun?.close() }
        super.onDestroy()
    }

    private class Callback : CoreCallbackHandler {
        // Статусы ядра не используются.
        override fun startup(): Long = 0
        override fun shutdown(): Long = 0
        override fun onEmitStatus(level: Long, status: String?): Long = 0
    }

    companion object {
        const val ACTION_START = "ru.cyrefen.app.reserve.START"
        const val ACTION_STOP = "ru.cyrefen.app.reserve.STOP"
        const val EXTRA_CONFIG = "config"
        const val EXTRA_RECEIVER = "receiver"
        const val EXTRA_ERROR = "error"

        /**
         * Reserve.start treats only RESULT_STARTED as success.
         */
        const val RESULT_STARTED = 1
        const val RESULT_FAILED = 2
        const val RESULT_STOPPED = 3

        private const val MTU = 1500
        private const val TUN_ADDRESS = "10.10.14.1"
        private const val TUN_DNS = "10.10.14.2"
    }
}
