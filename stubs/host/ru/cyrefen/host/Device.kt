/*
 * Stand-in for the device's part (what Android does around the app on a phone), for the start and
 * the tests under Robolectric: the backend replacement and the settings that point the app at this
 * machine, the internet on loopback, VPN consent, ReserveVpnService run for the intents the app
 * sends it, and a VPN network while a tunnel is up. Not part of the app.
 */
package ru.cyrefen.host

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.Permission
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.amnezia.awg.backend.Tunnel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService
import ru.cyrefen.app.App
import ru.cyrefen.app.ReserveVpnService
import ru.cyrefen.app.ShadowVpnBuilder

object Device {

    const val CONSENT = "android.net.vpn.CONFIRM"

    /** The backend replacement, new at each boot on the same port; BuildConfig.API_BASE points at it. */
    lateinit var backend: BackendServer
        private set

    private var internetSocket: ServerSocket? = null

    /** The internet as the probes and the main server's port 443 see it: a listener on loopback. */
    var internet: Boolean
        get() = internetSocket != null
        set(on) {
            if (on == internet) return
            if (!on) {
                internetSocket!!.close()
                internetSocket = null
                return
            }
            val socket = ServerSocket()
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 443))
            thread(isDaemon = true, name = "internet") {
                while (true) runCatching { socket.accept().close() }.onFailure { if (socket.isClosed) return@thread }
            }
            internetSocket = socket
        }

    private var reserve: ServiceController<ReserveVpnService>? = null
    private var tun: ParcelFileDescriptor? = null
    private val wifi = ShadowNetwork.newInstance(4241)
    private val vpnNetwork = ShadowNetwork.newInstance(4242)

    val app: App get() = RuntimeEnvironment.getApplication() as App

    /** Before the app's first class is touched: settings, backend, internet, and VPN consent not given yet. */
    fun boot() {
        System.setProperty("cyrefen.probe", "127.0.0.1")
        val port = if (::backend.isInitialized) backend.also { it.online = false }.port else 0
        backend = BackendServer(port).also { it.online = true }
        System.setProperty("cyrefen.api", backend.base)
        internet = true
        // ReserveVpnService.quit() ends the service's own process on a device: here that stays with the service.
        if (System.getSecurityManager() == null) System.setSecurityManager(KeepProcess)
        reserve = null
        tun = null
        vpnShown = false
        ShadowVpnBuilder.reset()
        reserveStarts = 0
        ShadowVpnService.setPrepareResult(Intent(CONSENT))
        addNetwork(wifi, ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI)
    }

    /** One step of the device: main looper and clock forward, started services run, the VPN network shown. */
    fun pump(stepMs: Long = 100) {
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        } catch (e: SecurityException) {
            // the reserve's process ended
        }
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            if (intent.component?.className != ReserveVpnService::class.java.name) continue
            if (intent.action == ReserveVpnService.ACTION_START) {
                reserveStarts++
                // the TUN device that Android would hand the service: a file here
                ShadowVpnBuilder.establishResult = ParcelFileDescriptor.open(
                    File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE
                ).also { tun = it }
            }
            val running = reserve ?: Robolectric.buildService(ReserveVpnService::class.java, intent).create()
            reserve = running.withIntent(intent).startCommand(0, 1)
        }
        reserve?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); reserve = null } }
        showVpnNetwork(app.tunnel.state == Tunnel.State.UP || tun?.fileDescriptor?.valid() == true)
    }

    /** Pumps until [done] holds; false when [timeoutMs] of real time ran out. */
    fun until(timeoutMs: Long = 30_000, stepMs: Long = 100, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            pump(stepMs)
            Thread.sleep(5)
        }
        return true
    }

    /** Runs a call of the app off the main thread while the device goes on. */
    fun <T> run(timeoutMs: Long = 60_000, call: suspend () -> T): T {
        val result = GlobalScope.async(Dispatchers.IO) { call() }
        check(until(timeoutMs) { result.isCompleted }) { "no answer in $timeoutMs ms" }
        return result.getCompleted()
    }

    /** The user grants the VPN consent, if the activity asked for it. */
    fun grantVpnConsent(activity: Activity): Boolean {
        val shadow = shadowOf(activity)
        val asked = generateSequence { shadow.nextStartedActivityForResult }
            .firstOrNull { it.intent.action == CONSENT } ?: return false
        ShadowVpnService.setPrepareResult(null)
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, null)
        return true
    }

    /** Android takes the reserve's VPN away (another VPN app, or the user in settings). */
    fun revokeReserve() {
        reserve?.get()?.onRevoke()
    }

    /** The reserve's process dies without a word: its VPN goes with it. */
    fun killReserve() {
        reserve?.destroy()
        reserve = null
        tun?.close()
    }

    /** How many times the app asked ReserveVpnService to start. */
    var reserveStarts = 0
        private set

    private var vpnShown = false

    private fun showVpnNetwork(up: Boolean) {
        if (up == vpnShown) return
        vpnShown = up
        if (up) addNetwork(vpnNetwork, ConnectivityManager.TYPE_VPN, NetworkCapabilities.TRANSPORT_VPN)
        else shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).removeNetwork(vpnNetwork)
    }

    private fun addNetwork(net: Network, type: Int, transport: Int) {
        val cm = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        cm.addNetwork(net, info)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        cm.setNetworkCapabilities(net, caps)
    }

    private object KeepProcess : SecurityManager() {
        override fun checkPermission(perm: Permission) {}

        override fun checkPermission(perm: Permission, context: Any?) {}

        override fun checkExit(status: Int) {
            if (Throwable().stackTrace.any { it.className.startsWith(ReserveVpnService::class.java.name) }) {
                throw SecurityException("the reserve's process ends, not the device")
            }
        }
    }
}
