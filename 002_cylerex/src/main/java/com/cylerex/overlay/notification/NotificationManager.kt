/*
 * Builds and posts one ongoing notification whose custom view holds a switch icon plus settings
 * and dictionary buttons, each starting an activity action inside this package. showNotification
 * picks the NotificationCompat builder on API 24 and up, or the platform builder below that. Both
 * builders get their view from createRemoteView and post under ONGOING_NOTIFICATION_ID, and
 * hideNotification cancels that same id. On API 26 and up, each build also registers a silent
 * channel under CHANNEL_ID. The isChecked flag only chooses which switch icon is drawn.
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
     * Lazy, so the compat wrapper is created on the first notify or cancel rather than at
     * construction.
     */
    private val notificationManager: NotificationManagerCompat by lazy {
        NotificationManagerCompat.from(context)
    }

    companion object {
        const val ACTION_PENDING_SWITCH = "com.cylerex.translate.ACTION_PENDING_SWITCH"
        const val ACTION_FOR_NOTIFICATION_OPEN_FLOATING =
            "com.cylerex.translate.ACTION_FOR_NOTIFICATION_OPEN_FLOATING"
        const val ACTION_FOR_DICTIONARY = "com.cylerex.translate.ACTION_FOR_DICTIONARY"
        const val ACTION_FOR_SETTING = "com.cylerex.translate.ACTION_FOR_SETTING"
        private const val ACTIVITY_ACTION_TOGGLE = "com.cylerex.translate.activity.ACTION_TOGGLE"
        private const val EXTRA_FLOATING_STATE = "translate_ball_status"
        const val BROADCAST_ACTION_FLOATING_OPEN = "BROADCAST_ACTION_FLOATING_OPEN"
        const val BROADCAST_ACTION_FLOATING_CLOSE = "BROADCAST_ACTION_FLOATING_CLOSE"
        /**
         * Fixed id, so each showNotification call replaces the visible notification instead of
         * adding another, and hideNotification can remove it without keeping state.
         */
        const val ONGOING_NOTIFICATION_ID = 100
        const val CHANNEL_ID = "CHANNEL_ID"
        const val CHANNEL_NAME = "CHANNEL_NAME"
    }

    /**
     * Any exception thrown while building or posting is printed and swallowed, so the caller gets
     * no sign that the notification was not shown.
     */
    fun showNotification(isChecked: Boolean) {
        try {
            // Example: on API 23 the platform builder path runs, and on API 24 or higher the
            // compat path with DecoratedCustomViewStyle runs.
            var notification: Notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                createNotification(isChecked)
            } else {
                createNotificationBeforeAndroid7(isChecked)
            }
            notificationManager.notify(ONGOING_NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun hideNotification() {
        notificationManager.cancel(ONGOING_NOTIFICATION_ID)
    }

    private fun createNotification(isChecked: Boolean): Notification {

        var builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setAutoCancel(false)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setDefaults(8)
            .setVibrate(longArrayOf(0L))
            .setContentTitle(context.resources.getString(R.string.text_selection_title))
            .setSubText(context.resources.getString(R.string.notification_message))
            .setOngoing(true)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
            .setCustomContentView(createRemoteView(isChecked))
        // The notification is built before the channel exists, but it is only posted after this
        // method returns, so on API 26 and up the channel is registered before notify. Creating a
        // channel whose id already exists does not reset its vibration, light or sound settings,
        // so later edits here do not reach existing installs.
        var notification: Notification = builder.build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID, CHANNEL_NAME,
                android.app.NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.apply {
                enableVibration(false)
                enableLights(false)
                setSound(null, null)
                setVibrationPattern(longArrayOf(0L))
                setShowBadge(false)
            }
            notificationManager.createNotificationChannel(channel)
        }

        return notification
    }


    /**
     * Uses setContent for the custom view with no decorated style, so the layout fills the whole
     * notification body.
     */
    private fun createNotificationBeforeAndroid7(isChecked: Boolean): Notification {
        var builder = Notification.Builder(context).setSmallIcon(R.drawable.ic_notification_icon)
            .setAutoCancel(false)
            .setContentTitle(context.resources.getString(R.string.text_selection_title))
            .setSubText(context.resources.getString(R.string.notification_message))
            .setDefaults(8)
            .setVibrate(longArrayOf(0L))
            .setOngoing(true)
            .setContent(createRemoteView(isChecked))
        var notification: Notification = builder.build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID, CHANNEL_NAME,
                android.app.NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.apply {
                enableVibration(false)
                enableLights(false)
                setSound(null, null)
                setVibrationPattern(longArrayOf(0L))
                setShowBadge(false)
            }
            notificationManager.createNotificationChannel(channel)
        }

        return notification
    }

    private fun createRemoteView(isChecked: Boolean): RemoteViews {
        // A fresh RemoteViews is built on every call, so each posted notification carries its own
        // click targets and icon state.
        val remoteViews = RemoteViews(context.packageName, R.layout.notification_remote_view_small)
        // setPackage limits resolution to activities of this app, so another app declaring the
        // same action cannot receive the click.
        val intentSwitch = Intent(ACTIVITY_ACTION_TOGGLE)
            .setPackage(context.packageName)
        // Each button uses its own request code (100, 200, 300). FLAG_CANCEL_CURRENT drops any
        // earlier PendingIntent with the same code and intent each time the view is rebuilt.
        // FLAG_IMMUTABLE stops receivers from filling in extras.
        val pendingIntentSwitch =
            PendingIntent.getActivity(context, 100, intentSwitch, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val intentSetting = Intent(ACTION_FOR_SETTING)
            .setPackage(context.packageName)
        val pendingIntentSetting =
            PendingIntent.getActivity(context, 200, intentSetting, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val intentDictionary = Intent(ACTION_FOR_DICTIONARY)
            .setPackage(context.packageName)
        val pendingIntentDictionary =
            PendingIntent.getActivity(context, 300, intentDictionary, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // iv_sw is both the click target for the toggle action and the image that reflects
        // isChecked.
        remoteViews.setOnClickPendingIntent(R.id.iv_sw, pendingIntentSwitch)
        remoteViews.setOnClickPendingIntent(R.id.iv_notification_setting, pendingIntentSetting)
        remoteViews.setOnClickPendingIntent(R.id.tv_dictionary, pendingIntentDictionary)

        // Example: isChecked true shows ic_notification_open, and false shows
        // ic_notification_close.
        val imgResId = if (isChecked) {
            R.drawable.ic_notification_open
        } else {
            R.drawable.ic_notification_close
        }
        remoteViews.setImageViewResource(R.id.iv_sw, imgResId)

        return remoteViews
    }
}
