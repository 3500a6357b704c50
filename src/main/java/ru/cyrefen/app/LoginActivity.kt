/*
 * The login screen: both buttons go through enter, which blocks repeat taps, waits for the server,
 * stores the returned token and code, and then replaces this screen with MainActivity. The cabinet
 * button only opens the browser.
 */
package ru.cyrefen.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.cyrefen.app.databinding.ActivityLoginBinding

/** Вход по коду доступа или пробный период. */
class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.login.setOnClickListener {
            // Trimming means " ACTIVE1 " is sent and stored as ACTIVE1; null text becomes empty.
            val code = binding.code.text?.toString()?.trim().orEmpty()
            // An empty code only shows the hint and makes no request.
            if (code.isEmpty()) binding.error.text = getString(R.string.login_code_short)
            else enter { Api.login(code) }
        }
        // Uses the same installId on every attempt from this install.
        binding.trial.setOnClickListener { enter { Api.trial(App.instance.prefs.installId) } }
        // Код можно получить в кабинете на сайте.
        binding.cabinetCode.setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(CABINET_URL)))
            } catch (e: ActivityNotFoundException) {
                // Thrown when no activity can handle the view intent, for example when no browser
                // is installed.
                binding.error.text = getString(R.string.no_browser)
            }
        }
    }

    /** Ждёт ответа сервера; при успехе сохраняет сессию и открывает главный экран. */
    private fun enter(call: suspend () -> Api.Session) = lifecycleScope.launch {
        binding.error.text = ""
        binding.progress.visibility = View.VISIBLE
        // Both buttons stay disabled until the request ends, so a second tap cannot start a
        // parallel login.
        binding.login.isEnabled = false
        binding.trial.isEnabled = false
        try {
            val session = call()
            val prefs = App.instance.prefs
            // Stored before MainActivity starts, because MainActivity without a token hands off
            // back to login.
            prefs.token = session.token
            prefs.accessCode = session.code
            startActivity(Intent(this@LoginActivity, MainActivity::class.java))
            // Finishing removes login from the back stack once the session exists.
            finish()
        } catch (e: Exception) {
            binding.error.text = Api.explain(e)
        } finally {
            // Also runs after success while the activity is finishing, and after errors so the
            // user can retry.
            binding.progress.visibility = View.GONE
            binding.login.isEnabled = true
            binding.trial.isEnabled = true
        }
    }

    private companion object {
        const val CABINET_URL = "https://www.service.example"
    }
}
