package ru.cyrefen.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.json.JSONObject

/**
 * Решает, какой канал сейчас поднят: основной или резервный (Reserve).
 *
 * Состояния:
 * - OFF: ни одного туннеля.
 * - MAIN: поднят основной канал.
 * - RESERVE: поднят резервный; основной время от времени проверяется.
 * - CONNECTING / SWITCHING: переход.
 *
 * Переходы сериализованы мьютексом: ручное вкл/выкл и надзор не могут выполняться одновременно.
 */
object Vpn {

    private const val TAG = "AppVpn"

    /** Пауза между проверками основного канала. */
    private const val CHECK_EVERY_MS = 20_000L

    internal const val CHECK_AFTER_MS = 60_000L

    /** Сколько проверок подряд рукопожатие может быть устаревшим. */
    private const val STALE_CHECKS = 3

    /** Пауза между проверками резервного канала. */
    private const val RESERVE_TICK_MS = 15_000L

    /**
     * На резервном канале основной проверяется сначала через [PROBE_FIRST_MS]; после неудачного
     * возврата пауза удваивается, но не дольше [PROBE_MAX_MS].
     */
    private const val PROBE_FIRST_MS = 30_000L

    private const val PROBE_MAX_MS = 30 * 60_000L

    private const val NO_LINK =
        "Нет связи с сервером. Проверьте интернет и попробуйте ещё раз. Если интернет работает, а связи нет — откройте в браузере www.service.example: там кабинет и поддержка."

    /** Проверять проходимость туннеля на каждом таком круге, даже если счётчики в порядке. */
    private const val PROBE_EVERY_CHECKS = 2

    /** Узлы проверки; настройка cyrefen.probe (через запятую) указывает другие. */
    internal val PROBE_HOSTS = System.getProperty("cyrefen.probe")?.split(",")
        ?: listOf("1.1.1.1", "8.8.8.8", "9.9.9.9")

    internal const val PROBE_TIMEOUT_MS = 4000

    private const val PROBE_RETRY_MS = 3_000L

    /** Рукопожатие старше этого считается устаревшим. */
    private const val STALE_HANDSHAKE_MS = 190_000L

    /** Столько байт ушло без единого принятого — канал считается немым. */
    private const val UNANSWERED_TX_BYTES = 400L

    /** Таймаут запроса конфигурации. */
    private const val CONFIG_TIMEOUT_MS = 7_000

    /** Таймаут запроса статуса подписки. */
    private const val STATUS_TIMEOUT_MS = 6000

    /** Сколько ждём работы основного канала со свежим конфигом. */
    private const val MAIN_WAIT_MS = 20_000L

    /** Сколько ждём работы основного канала с сохранённым конфигом. */
    private const val MAIN_WAIT_OFFLINE_MS = 12_000L

    enum class Mode { OFF, CONNECTING, MAIN, SWITCHING, RESERVE }

    @Volatile
    var mode: Mode = Mode.OFF
        internal set(value) {
            if (field != value) {
                Log.i(TAG, "канал: $field -> $value")
                field = value
                // Listeners run on the thread that changes mode; the copy-on-write list lets them
                // be added or removed during this loop.
                listeners.forEach { it(value) }
            }
        }

    val listeners = CopyOnWriteArrayList<(Mode) -> Unit>()

    /** Поднят основной или резервный канал. */
    val isUp: Boolean get() = mode == Mode.MAIN || mode == Mode.RESERVE

    val isBusy: Boolean get() = mode == Mode.CONNECTING || mode == Mode.SWITCHING

    /**
     * With SupervisorJob, a failure in one launched job does not cancel the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal val lock = Mutex()

    internal var supervisor: Job? = null

    internal var lastSiteAnswered = false

    sealed interface Result {
        data class Error(val message: String, val loggedOut: Boolean = false) : Result

        data object Ok : Result
    }

    internal sealed interface MainStart {
        data class Failed(val error: Result.Error) : MainStart

        data object NoHandshake : MainStart

        data object Up : MainStart
    }

    /**
     * Включить защиту: сначала основной канал, а если он не заработал — резервный.
     */
    suspend fun connect(): Result = scope.async { connectBody() }.await()

    internal fun startChecker() {
        checker?.cancel()
        checker = scope.launch { VpnStartChecker().run() }
    }

    private var checker: Job? = null

    internal var connectedAt = 0L

    /** Отчёт о завершении сеанса: сколько он длился и сколько трафика прошло через основной канал. */
    internal suspend fun reportStop(why: String) {
        val current = mode
        // Only an up session is reported, and connectedAt is reset below, so each session is
        // reported at most once.
        if (current != Mode.MAIN && current != Mode.RESERVE) return
        if (connectedAt == 0L) return
        checker?.cancel()
        val traffic = if (current == Mode.MAIN) mainStats() else MainStats(0, 0, 0)
        val sec = (SystemClock.elapsedRealtime() - connectedAt) / 1000
        Reports.add("stop", JSONObject()
            .put("mode", current.name.lowercase())
            .put("why", why)
            .put("sec", sec)
            .put("rx", traffic.rx)
            .put("tx", traffic.tx))
        connectedAt = 0
    }

    /**
     * connect calls this while holding lock, and the mode changes below rely on that.
     */
    internal suspend fun connectWithoutHandshake(): Result {
        val app = App.instance
        val reserve = app.prefs.reserveConfig ?: run {
            // Резервного конфига нет: если основной туннель всё же поднят — остаёмся на нём.
            if (app.tunnel.state == Tunnel.State.UP) {
                mode = Mode.MAIN
                startSupervisor()
                return Result.Ok
            }
            mode = Mode.OFF
            return Result.Error(NO_LINK)
        }
        mode = Mode.SWITCHING
        // Main is stopped whatever the reserve outcome, because here main is up without a
        // handshake or is not up at all.
        val reserveStarted = Reserve.start(app, reserve)
        stopMain()
        if (reserveStarted) {
            mode = Mode.RESERVE
            startSupervisor()
            return Result.Ok
        }
        mode = Mode.OFF
        return Result.Error("Не удалось подключиться ни по основному, ни по резервному каналу. Проверьте интернет.")
    }

    suspend fun disconnect() = scope.async { disconnectBody() }.await()

    /**
     * Основной канал упал. Если сейчас не идёт переход, надзор останавливается и состояние
     * становится OFF.
     */
    fun onMainDown() {
        if (mode != Mode.MAIN) return
        // A locked mutex means connect, disconnect or a switch is in progress, and that holder
        // sets mode itself; changing it here would race with it.
        if (lock.isLocked) return // переход уже идёт
        supervisor?.cancel()
        mode = Mode.OFF
    }

    /** Резервный канал потерян: то же самое для режима RESERVE. */
    fun onReserveLost() {
        Reserve.onLost()
        if (mode == Mode.RESERVE && !lock.isLocked) {
            supervisor?.cancel()
            mode = Mode.OFF
        }
    }

    /**
     * Поднимает основной канал: берёт свежий конфиг с сервера, а без связи с сервером —
     * сохранённый, и ждёт, пока канал заработает.
     */
    internal suspend fun startMain(): MainStart {
        val app = App.instance
        val token = app.prefs.token
            ?: return MainStart.Failed(Result.Error("Войдите по коду доступа.", loggedOut = true))

        lastSiteAnswered = false
        var reachedOnline = false
        val peer = try {
            val conf = Api.config(token, app.prefs.installId, CONFIG_TIMEOUT_MS)
            reachedOnline = true
            app.prefs.cachedConfig = conf
            conf
        } catch (e: ApiException) {
            // Сервер ответил ошибкой — сообщаем её как есть; 401 означает выход из аккаунта.
            if (e.code == 401) {
                // A 401 clears the login, and loggedOut tells the caller to ask for the access
                // code again.
                app.prefs.logout()
                return MainStart.Failed(Result.Error(e.message ?: "", loggedOut = true))
            }
            return MainStart.Failed(Result.Error(e.message ?: "Ошибка сервера"))
        } catch (e: IOException) {
            null // связи с сервером нет: пробуем сохранённый конфиг
        }

        val conf = peer ?: app.prefs.cachedConfig
            ?: return MainStart.NoHandshake
        // This is true only when a fresh config came from the server; it stays false when the
        // saved config is used.
        lastSiteAnswered = reachedOnline

        val parsed = try {
            Config.parse(ByteArrayInputStream(conf.toByteArray()))
        } catch (e: Exception) {
            return MainStart.Failed(Result.Error("Не удалось включить VPN: ${e.message ?: e.javaClass.simpleName}"))
        }

        try {
            withContext(Dispatchers.IO) { startMainBlock(app, parsed) }
        } catch (e: Exception) {
            return MainStart.Failed(Result.Error("Не удалось включить VPN: ${e.message ?: e.javaClass.simpleName}"))
        }
        // The saved config gets a shorter wait, so falling back to the reserve is quicker when the
        // server is unreachable.
        val wait = if (reachedOnline) MAIN_WAIT_MS else MAIN_WAIT_OFFLINE_MS
        return if (waitMainWorks(wait)) MainStart.Up else MainStart.NoHandshake
    }

    internal suspend fun stopMain() {
        val app = App.instance
        withContext(Dispatchers.IO) { VpnStopMain(app)() }
    }

    /**
     * Ждёт не дольше [maxMs], пока у основного канала появится рукопожатие и через него
     * начнёт проходить трафик.
     */
    private suspend fun waitMainWorks(maxMs: Long): Boolean {
        val start = SystemClock.elapsedRealtime()
        while (SystemClock.elapsedRealtime() - start < maxMs) {
            // The handshake check comes first, so no network probe is made while there is no
            // handshake.
            if (mainStats().handshakeAt > 0 && tunnelWorks()) return true
            delay(500)
        }
        return false
    }

    /** Проходит ли трафик через туннель: хотя бы один узел проверки отвечает. */
    internal suspend fun tunnelWorks(): Boolean = VpnTunnelWorks()()

    internal data class MainStats(val handshakeAt: Long, val rx: Long, val tx: Long)

    internal suspend fun mainStats(): MainStats = withContext(Dispatchers.IO) { mainStatsBlock() }

    internal fun startSupervisor() {
        supervisor = scope.launch { VpnStartSupervisor()() }
    }

    /**
     * Надзор за каналами. На основном: следит за рукопожатием и счётчиками, при подозрении
     * проверяет проходимость и при неудаче переключает на резервный. На резервном: следит,
     * что он жив, и время от времени пробует вернуться на основной.
     */
    internal suspend fun supervise() {
        val app = App.instance
        // These values survive switches between MAIN and RESERVE within one supervisor run.
        var intervalUntilCheck = PROBE_FIRST_MS
        var waitedSinceCheck = 0L
        var stagnantChecks = 0
        var probeN = 0
        var lastStats: MainStats? = null
        while (true) when (mode) {
            Mode.MAIN -> {
                delay(CHECK_EVERY_MS)
                if (mode != Mode.MAIN) continue
                val now = mainStats()
                // Во сне устройства или без сети счётчики ничего не говорят о канале.
                if (deviceIdle() || !hasNetwork()) {
                    stagnantChecks = 0
                    lastStats = null
                    continue
                }
                // A zero timestamp, which is also what mainStats returns on error, counts as
                // stale. Example: a handshake 200 s ago is over the 190 s limit, and three such
                // rounds in a row make the channel unhealthy.
                val hsStale = now.handshakeAt == 0L ||
                    System.currentTimeMillis() - now.handshakeAt > STALE_HANDSHAKE_MS
                stagnantChecks = if (hsStale) stagnantChecks + 1 else 0
                // Пакеты уходят, а в ответ не пришло ни байта.
                val unanswered = lastStats != null &&
                    now.rx == lastStats.rx && now.tx - lastStats.tx > UNANSWERED_TX_BYTES
                lastStats = now
                probeN++
                val healthy = !unanswered && stagnantChecks < STALE_CHECKS &&
                    probeN % PROBE_EVERY_CHECKS != 0 || tunnelWorks()
                if (healthy) continue
                Log.i(TAG, "через основной канал ничего не открывается — перепроверяю")
                // A second probe after a pause keeps one lost round from switching channels; mode
                // is checked again because it may have changed during the delay.
                delay(PROBE_RETRY_MS)
                if (mode != Mode.MAIN || tunnelWorks()) continue
                if (subscriptionEnded()) {
                    turnOffExpired { VpnSuperviseStop()() }
                    return
                }
                // Without a reserve config the supervisor stays on main and checks again next
                // round.
                if (app.prefs.reserveConfig != null) {
                    Log.i(TAG, "основной канал не работает — включаю резервный")
                    intervalUntilCheck = PROBE_FIRST_MS
                    waitedSinceCheck = 0
                    stagnantChecks = 0
                    // mode is checked again under the lock because a manual disconnect or
                    // onMainDown may have run since the probe.
                    lock.withLock { if (mode == Mode.MAIN) toReserve() }
                    lastStats = null
                }
            }
            Mode.RESERVE -> {
                delay(RESERVE_TICK_MS)
                if (mode != Mode.RESERVE) continue
                waitedSinceCheck += RESERVE_TICK_MS
                val running = Reserve.running && Reserve.vpnActive(app)
                if (running) {
                    // waitedSinceCheck grows in RESERVE_TICK_MS steps. With a 15 s tick and a 30 s
                    // interval, main is first tried on the second tick.
                    if (waitedSinceCheck >= intervalUntilCheck) {
                        waitedSinceCheck = 0
                        if (subscriptionEnded()) {
                            turnOffExpired { VpnStopReserve(app)() }
                            return
                        }
                        if (mainReachable()) {
                            // If mode changed while waiting for the lock, this returns true, so
                            // the back-off is reset instead of doubled. After failed returns the
                            // pause grows 30 s, 60 s, 120 s and so on, up to 30 min.
                            val back = lock.withLock { if (mode == Mode.RESERVE) toMain() else true }
                            if (back) {
                                intervalUntilCheck = PROBE_FIRST_MS
                                lastStats = null
                            } else intervalUntilCheck = (intervalUntilCheck * 2).coerceAtMost(PROBE_MAX_MS)
                        }
                    }
                } else {
                    // Резервный канал не работает — пробуем поднять его заново.
                    val cfg = app.prefs.reserveConfig
                    // The reserve is restarted under the lock. If a transition changed mode
                    // meanwhile, it counts as alive and the loop reacts to the new mode.
                    val alive = lock.withLock {
                        if (mode != Mode.RESERVE) true
                        else cfg != null && Reserve.start(app, cfg)
                    }
                    if (!alive) {
                        mode = Mode.OFF
                        return
                    }
                }
            }
            // OFF ends supervision; a new connect starts a new supervisor.
            Mode.OFF -> return
            else -> delay(1_000) // идёт переход — ждём его завершения
        }
    }

    /** Истекла ли подписка: локальный срок прошёл и сервер подтверждает, что она неактивна. */
    private suspend fun subscriptionEnded(): Boolean {
        val prefs = App.instance.prefs
        val token = prefs.token ?: return false
        val expiresAt = prefs.subExpiresAt ?: return false
        val expiresMs = runCatching { Instant.parse(expiresAt).toEpochMilli() }.getOrNull() ?: return false
        if (System.currentTimeMillis() < expiresMs) return false
        // Any error, including no answer from the server, counts as not expired, so a network
        // failure never turns the VPN off.
        return runCatching { !Api.status(token, Api.underlyingNetwork(), STATUS_TIMEOUT_MS).active }
            .getOrDefault(false)
    }

    /** Подписка закончилась: выключает канал через [stop] и проверяет напоминания. */
    private suspend fun turnOffExpired(stop: suspend () -> Unit) {
        Log.i(TAG, "подписка закончилась — выключаю VPN")
        // The stop is reported before the channel goes down, so the main traffic counters can
        // still be read.
        lock.withLock {
            reportStop("expired")
            stop()
            mode = Mode.OFF
        }
        // Reminder errors are ignored because the channel is already off.
        runCatching { Reminders.check(App.instance) }
    }

    /** Переход с основного на резервный; если резервный не поднялся — остаёмся на основном. */
    private suspend fun toReserve() {
        val app = App.instance
        val reserve = app.prefs.reserveConfig ?: return
        mode = Mode.SWITCHING
        // The reserve is started before main is stopped, so a failed reserve start leaves main as
        // it was.
        if (Reserve.start(app, reserve)) {
            stopMain()
            mode = Mode.RESERVE
            Reports.add("switch", JSONObject().put("to", "reserve").put("ok", true))
            return
        }
        Reports.add("switch", JSONObject().put("to", "reserve").put("ok", false))
        Reserve.stop(app, true)
        // startMain can return NoHandshake with the tunnel still UP; the mode is then taken from
        // the tunnel state, not from that result.
        if (app.tunnel.state != Tunnel.State.UP) startMain()
        mode = if (app.tunnel.state == Tunnel.State.UP) Mode.MAIN else Mode.OFF
    }

    /** Переход с резервного на основной; при неудаче — обратно на резервный. True — основной поднят. */
    private suspend fun toMain(): Boolean {
        val app = App.instance
        mode = Mode.SWITCHING
        Reserve.stop(app)
        if (startMain() == MainStart.Up) {
            mode = Mode.MAIN
            Reports.add("switch", JSONObject().put("to", "main").put("ok", true))
            return true
        }
        val reserve = app.prefs.reserveConfig
        val back = reserve != null && Reserve.start(app, reserve)
        // Main is stopped even if the reserve did not come back, since startMain may have left it
        // up without a working channel.
        stopMain()
        mode = if (back) Mode.RESERVE else Mode.OFF
        return false
    }

    /** Доступен ли сервер основного канала. */
    private suspend fun mainReachable(): Boolean = withContext(Dispatchers.IO) { mainReachableBlock() }

    /** Находится ли устройство в режиме Doze. */
    private fun deviceIdle(): Boolean = runCatching {
        val pm = App.instance.getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.isDeviceIdleMode
    }.getOrDefault(false)

    /** Есть ли сеть с интернетом помимо VPN; при ошибке считаем, что есть. */
    private fun hasNetwork(): Boolean = runCatching {
        val cm = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.allNetworks.any { net ->
            val caps = cm.getNetworkCapabilities(net) ?: return@any false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }.getOrDefault(true)
}
