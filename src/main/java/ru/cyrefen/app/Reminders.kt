/*
 * check needs a saved token; it fetches status, which also refreshes the reserve config and expiry
 * in prefs. It then creates the channel and posts up to three notifications, one each for unread
 * support, a notice and a newer version. The fixed ids 1–3 mean a repeated check replaces its own
 * notifications instead of stacking them.
 */
package ru.cyrefen.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

/** Уведомления о том, что говорит статус: ответ поддержки, объявление, новая версия. */
object Reminders {

    /**
     * The channel id shared by the channel and every builder; it must be the same in both places.
     */
    private const val CHANNEL = "notify"

    suspend fun check(context: Context) {
        // Without a session the check ends silently and makes no request.
        val token = App.instance.prefs.token ?: return
        // Server and network errors propagate to the caller before anything is posted.
        val status = Api.status(token)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android 8; creating one that already exists updates it rather
        // than duplicating it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.notify_channel), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        if (status.supportUnread > 0) {
            post(context, nm, 1, context.getString(R.string.notify_support_title), context.getString(R.string.notify_support_text))
        }
        status.notice?.let { post(context, nm, 2, context.getString(R.string.notify_notice_title), it.text) }
        // Only a strictly higher server versionCode triggers the update notification.
        if (status.versionCode > BuildConfig.VERSION_CODE) {
            post(context, nm, 3, context.getString(R.string.notify_update_title), context.getString(R.string.notify_update_text))
        }
    }

    private fun post(context: Context, nm: NotificationManager, id: Int, title: String, text: String) {
        // The id doubles as the request code, giving each notification its own PendingIntent;
        // FLAG_IMMUTABLE is required on newer Android versions.
        val open = PendingIntent.getActivity(
            context, id, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        nm.notify(
            id,
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_cyrefen)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
        )
    }
}
