/*
 * Main screen of the VPN client: with no stored token it goes straight to login, otherwise it
 * shows the connect toggle, subscription status, support and renewal links, an update banner and
 * the saved access code. Taps on the toggle go through requestConnect, which asks for VPN consent
 * if needed, then connect or disconnect in a lifecycle coroutine, followed by render. Mode changes
 * from Vpn arrive through modeListener, which is registered in onStart and removed in onStop.
 * App.instance.prefs is the shared state: token, access code, the notification flag and logout.
 */
package ru.cyrefen.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.cyrefen.app.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    /**
     * Kept as a field so onStop removes the same instance that onStart added. The callback may
     * come from another thread, so it is posted to the UI thread. When the mode drops to OFF,
     * status is fetched again.
     */
    private val modeListener: (Vpn.Mode) -> Unit = { mode ->
        runOnUiThread {
            render()
            if (mode == Vpn.Mode.OFF) refreshStatus()
        }
    }

    /**
     * On return it checks VpnService.prepare again instead of the result code: null means consent
     * is now granted.
     */
    private val vpnPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (VpnService.prepare(this) == null) connect() else showMessage(getString(R.string.vpn_permission_denied))
        }

    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* результат не важен */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning before inflate leaves binding uninitialized, which is why onStart checks
        // isInitialized.
        if (App.instance.prefs.token == null) {
            openLogin()
            return
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toggle.setOnClickListener {
            if (Vpn.isUp) disconnect() else requestConnect()
        }
        binding.renew.setOnClickListener { openCabinet("lk") }
        binding.support.setOnClickListener { openCabinet("support") }
        askNotificationPermission()
        binding.logout.setOnClickListener { confirmLogout() }
        // The tag holds the Version stored by checkUpdate. Without it, the tap does nothing.
        binding.update.setOnClickListener { updateView ->
            (updateView.tag as? Version)?.let { Updater.install(this, it) }
        }

        // Постоянный код для входа, если он есть.
        App.instance.prefs.accessCode?.let { code ->
            binding.accessCode.text = getString(R.string.your_code, code)
            binding.accessCode.visibility = View.VISIBLE
            binding.accessCodeHint.visibility = View.VISIBLE
            // Tapping the code copies it and shows a toast.
            binding.accessCode.setOnClickListener { copyCode(code) }   // тап — копирует
        }
    }

    private fun copyCode(code: String) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.login_code), code))
        Toast.makeText(this, R.string.code_copied, Toast.LENGTH_SHORT).show()
    }

    override fun onStart() {
        super.onStart()
        // Skips setup when onCreate left early for login.
        if (!::binding.isInitialized) return
        // Listener is added before the first render and status refresh, so mode changes after this
        // point also re-render.
        Vpn.listeners.add(modeListener)
        render()
        refreshStatus()
        checkUpdate()
    }

    override fun onStop() {
        Vpn.listeners.remove(modeListener)
        super.onStop()
    }

    /**
     * Derives all toggle and status views from Vpn.mode and Vpn.isBusy. For example, RESERVE gives
     * the disconnect label, the reserve colour, the reserve status text and a visible note.
     */
    private fun render() {
        val mode = Vpn.mode
        binding.toggle.text = getString(
            when (mode) {
                Vpn.Mode.CONNECTING -> R.string.state_connecting
                Vpn.Mode.SWITCHING -> R.string.state_switching
                Vpn.Mode.MAIN, Vpn.Mode.RESERVE -> R.string.action_disconnect
                Vpn.Mode.OFF -> R.string.action_connect
            }
        )
        // Toggle is disabled while Vpn reports busy, so repeated taps cannot start overlapping
        // connects.
        binding.toggle.isEnabled = !Vpn.isBusy

        // Цвет кнопки зависит от режима.
        val colorRes = when (mode) {
            Vpn.Mode.MAIN -> R.color.green
            Vpn.Mode.RESERVE -> R.color.reserve
            else -> R.color.accent
        }
        binding.toggle.backgroundTintList = ContextCompat.getColorStateList(this, colorRes)

        binding.state.text = getString(
            when (mode) {
                Vpn.Mode.SWITCHING -> R.string.state_switching_long
                Vpn.Mode.MAIN -> R.string.state_on
                Vpn.Mode.RESERVE -> R.string.state_reserve
                else -> R.string.state_off
            }
        )
        // Status text stays muted when OFF or busy, even though the toggle keeps its mode colour.
        val statusColor = if (mode == Vpn.Mode.OFF || Vpn.isBusy) R.color.muted else colorRes
        binding.state.setTextColor(ContextCompat.getColor(this, statusColor))

        // пометка «запасной» видна только в этом режиме
        binding.note.visibility = if (mode == Vpn.Mode.RESERVE) View.VISIBLE else View.GONE
    }

    // --- VPN ----------------------------------------------------------------

    private fun requestConnect() {
        // prepare returns an intent only when the user must still approve the VPN. Otherwise
        // connect runs at once.
        val intent = VpnService.prepare(this)
        if (intent != null) vpnPermission.launch(intent) else connect()
    }

    private fun connect() = lifecycleScope.launch {
        // Only Error is handled. loggedOut sends the user to login, and any other error is shown
        // as a dialog. Other results just re-render.
        when (val result = Vpn.connect()) {
            is Vpn.Result.Error ->
                if (result.loggedOut) openLogin() else showMessage(result.message)
            else -> Unit
        }
        render()
    }

    private fun disconnect() = lifecycleScope.launch {
        Vpn.disconnect()
        render()
    }

    /**
     * Does nothing without a token. Branches are checked in order: active with freeMode picks
     * premium or basic open text, then active shows plan and expiry, then a plan without active
     * means expired, else none.
     */
    private fun refreshStatus() {
        val token = App.instance.prefs.token ?: return
        lifecycleScope.launch {
            try {
                val status = Api.status(token)
                binding.subscription.text = when {
                    status.active && status.freeMode ->
                        getString(
                            if (status.premium) R.string.sub_premium_open
                            else R.string.sub_basic_open
                        )
                    status.active ->
                        getString(R.string.sub_active, status.plan ?: "", formatDate(status.expiresAt))
                    status.plan != null -> getString(R.string.sub_expired)
                    else -> getString(R.string.sub_none)
                }
                // Есть непрочитанный ответ поддержки — меняем подпись кнопки.
                binding.support.text = getString(
                    if (status.supportUnread > 0) R.string.support_answered else R.string.support
                )
                // Объявление, если есть, показываем на главном экране.
                val notice = status.notice
                binding.notice.text = notice?.text
                binding.notice.visibility = if (notice != null) View.VISIBLE else View.GONE
            } catch (e: ApiException) {
                // Only a 401 logs out and opens login. Other ApiException codes leave the
                // subscription text as it was, because this catch comes before the generic one.
                if (e.code == 401) {
                    App.instance.prefs.logout()
                    openLogin()
                }
            } catch (e: Exception) {
                // Any other failure shows the unknown-subscription text.
                binding.subscription.text = getString(R.string.sub_unknown)
            }
        }
    }

    // --- обновления и кабинет -----------------------------------------------

    private fun checkUpdate() {
        // Кроме диалога, показываем плашку обновления на главном экране.
        lifecycleScope.launch { Updater.checkAndPrompt(this@MainActivity) }
        lifecycleScope.launch {
            // A failed version request exits quietly and leaves the banner as it was.
            val version = runCatching { Api.version() }.getOrNull() ?: return@launch
            // Banner shows only for a higher version code with a non-blank APK URL.
            val available = version.code > BuildConfig.VERSION_CODE && version.apkUrl.isNotBlank()
            binding.update.visibility = if (available) View.VISIBLE else View.GONE
            binding.update.text = getString(R.string.update_available, version.name)
            binding.update.tag = version
        }
    }

    /**
     * page is passed to Api.cabinetLink, with "lk" from renew and "support" from the support
     * button. A failure is turned into text by Api.explain and shown in a dialog.
     */
    private fun openCabinet(page: String) {
        val token = App.instance.prefs.token ?: return
        lifecycleScope.launch {
            try {
                openUrl(Api.cabinetLink(token, page))
            } catch (e: Exception) {
                showMessage(Api.explain(e))
            }
        }
    }

    // Разрешение на уведомления спрашиваем один раз и только на Android 13+.
    private fun askNotificationPermission() {
        val prefs = App.instance.prefs
        // The flag is saved before asking, so the request happens at most once even if the user
        // dismisses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !prefs.askedNotifications) {
            prefs.askedNotifications = true
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setMessage(R.string.logout_confirm)
            .setPositiveButton(R.string.logout) { _, _ ->
                lifecycleScope.launch {
                    // Disconnects before clearing prefs, then opens login.
                    Vpn.disconnect()
                    App.instance.prefs.logout()
                    openLogin()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun openLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        // finish removes this screen, so back does not return to it from login.
        finish()
    }

    private fun openUrl(url: String) =
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    private fun showMessage(text: String) =
        AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, null).show()

    /**
     * Reformats the leading YYYY-MM-DD part as DD.MM.YYYY. Null gives an empty string, and input
     * that does not split into three parts is returned unchanged.
     */
    private fun formatDate(iso: String?): String {
        if (iso == null) return ""
        val parts = iso.take(10).split("-")
        return if (parts.size == 3) "${parts[2]}.${parts[1]}.${parts[0]}" else iso
    }
}
