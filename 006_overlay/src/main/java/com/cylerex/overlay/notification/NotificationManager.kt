/*
 * Builds and posts a single ongoing notification whose custom view has a toggle icon and setting
 * and dictionary buttons, each launching an in-package activity action. showNotification picks a
 * builder by SDK level, and on Android O and later the channel is registered while the
 * notification is built, before it is posted. hideNotification removes it by the same fixed ID.
 */
package com.cylerex.overlay.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.cylerex.overlay.R

class NotificationManager(val context: Context) {

    /**
     * Lazy, so the compat manager is created on first show or hide.
     */
    private val notificationManager: NotificationManagerCompat by lazy {
        NotificationManagerCompat.from(context)
    }

    /**
     * Call again with a new state to redraw the toggle icon: posting under the same ID replaces
     * the existing notification. Failures are printed, not thrown.
     */
    fun showNotification(isChecked: Boolean) {
        try {
            val notification =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) createNotification(isChecked)
                else createNotificationBeforeAndroid7(isChecked)
            notificationManager.notify(ONGOING_NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun hideNotification() {
        // Uses the same ID that showNotification posts under, so it removes that notification.
        notificationManager.cancel(ONGOING_NOTIFICATION_ID)
    }

    /**
     * Uses the decorated style, so the system frame surrounds the small custom view. The
     * notification is ongoing and not auto-cancelled, so tapping or swiping does not clear it.
     */
    private fun createNotification(isChecked: Boolean): Notification {
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setAutoCancel(false)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setDefaults(8)
            .setVibrate(longArrayOf(0L))
            .setContentTitle(context.resources.getString(R.string.text_selection_title))
            .setSubText(context.resources.getString(R.string.notification_message))
            .setOngoing(true)
            .setCustomContentView(createRemoteView(isChecked))
            .build()

        // The channel must exist before notify on O and later. Re-creating it with the same ID on
        // each call keeps the user's existing channel settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManagerCompat.IMPORTANCE_DEFAULT
            )
            channel.enableVibration(false)
            channel.enableLights(false)
            // Sound, lights and vibration are turned off on the channel so that refreshing the
            // toggle stays silent.
            channel.setSound(null, null)
            channel.vibrationPattern = longArrayOf(0L)
            notificationManager.createNotificationChannel(channel)
        }

        return notification
    }

    /**
     * Builds the notification with the platform builder and passes the remote view through
     * setContent rather than a decorated style.
     */
    private fun createNotificationBeforeAndroid7(isChecked: Boolean): Notification {
        val notification =
            Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setAutoCancel(false)
                .setContentTitle(context.resources.getString(R.string.text_selection_title))
                .setSubText(context.resources.getString(R.string.notification_message))
                .setDefaults(8)
                .setVibrate(longArrayOf(0L))
                .setOngoing(true)
                .setContent(createRemoteView(isChecked))
                .build()


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManagerCompat.IMPORTANCE_DEFAULT
            )
            channel.enableVibration(false)
            channel.enableLights(false)
            channel.setSound(null, null)
            channel.vibrationPattern = longArrayOf(0L)
            notificationManager.createNotificationChannel(channel)
        }

        return notification
    }

    /**
     * Each button gets its own PendingIntent, with request codes 100, 200 and 300.
     * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent that matches, so every rebuild
     * installs fresh intents.
     */
    private fun createRemoteView(isChecked: Boolean): RemoteViews? {
        val builderSmall = RemoteViews(
            context.packageName,
            R.layout.notification_remote_view_small
        )

        // setPackage restricts each action to activities in this app.
        val intentSwitch =
            Intent(ACTIVITY_ACTION_TOGGLE).setPackage(context.packageName)
        val pendingIntentSwitch = PendingIntent.getActivity(context, 100, intentSwitch, PendingIntent.FLAG_CANCEL_CURRENT)
        val intentSetting = Intent(ACTION_FOR_SETTING).setPackage(context.packageName)
        val pendingIntentSetting = PendingIntent.getActivity(context, 200, intentSetting, PendingIntent.FLAG_CANCEL_CURRENT)
        val intentDictionary = Intent(ACTION_FOR_DICTIONARY).setPackage(context.packageName)
        val pendingIntentDictionary = PendingIntent.getActivity(context, 300, intentDictionary, PendingIntent.FLAG_CANCEL_CURRENT)

        builderSmall.setOnClickPendingIntent(R.id.iv_sw, pendingIntentSwitch)
        builderSmall.setOnClickPendingIntent(R.id.iv_notification_setting, pendingIntentSetting)
        builderSmall.setOnClickPendingIntent(R.id.tv_dictionary, pendingIntentDictionary)
        // For example, isChecked = true shows ic_notification_open on the switch icon, and false
        // shows ic_notification_close.
        val drawableRes =
            if (isChecked) R.drawable.ic_notification_open else R.drawable.ic_notification_close
        builderSmall.setImageViewResource(R.id.iv_sw, drawableRes)
        return builderSmall
    }

    companion object {
        const val ACTION_PENDING_SWITCH = "com.cylerex.translate.ACTION_PENDING_SWITCH"
        private const val EXTRA_FLOATING_STATE = "translate_ball_status"
        const val ACTION_FOR_NOTIFICATION_OPEN_FLOATING =
            "com.cylerex.translate.ACTION_FOR_NOTIFICATION_OPEN_FLOATING"
        const val ACTION_FOR_DICTIONARY = "com.cylerex.translate.ACTION_FOR_DICTIONARY"
        const val ACTION_FOR_SETTING = "com.cylerex.translate.ACTION_FOR_SETTING"
        private const val ACTIVITY_ACTION_TOGGLE =
            "com.cylerex.translate.activity.ACTION_TOGGLE"
        /**
         * The single ID shared by notify and cancel.
         */
        const val ONGOING_NOTIFICATION_ID = 100

        const val CHANNEL_ID = "CHANNEL_ID"
        const val CHANNEL_NAME = "CHANNEL_NAME"
    }
}
