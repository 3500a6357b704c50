/*
 * Checks the server's latest release and, when its code is above this build's and it has an APK
 * link, shows one update dialog whose confirm button hands that link to an app that can view it.
 */
package ru.cyrefen.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

object Updater {
    private var prompted = false

    suspend fun checkAndPrompt(activity: AppCompatActivity) {
        // A thrown error or null result skips the prompt silently.
        val v = runCatching { Api.version() }.getOrNull() ?: return
        // Only releases newer than this build are offered
        if (v.code <= BuildConfig.VERSION_CODE || v.apkUrl.isBlank() || prompted) return
        // Set before showing, so later calls in this process return even if the user picks later.
        prompted = true
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_title, v.name))
            .setMessage(R.string.update_message)
            .setPositiveButton(R.string.update_now) { _, _ -> install(activity, v) }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    /** Скачивание APK новой версии в браузере. */
    fun install(activity: Activity, v: Version) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(v.apkUrl)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.update_no_browser, Toast.LENGTH_LONG).show()
        }
    }
}
