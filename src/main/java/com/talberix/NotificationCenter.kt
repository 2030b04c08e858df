/*
 * Posts message notifications at most once per string ID, gated on the notification permission
 * that Android 13 and later require. postMessage checks the permission and then a set of
 * remembered IDs in shared preferences. Only an unseen ID is posted, after its channel is created,
 * and that ID is then added to the set. requestPermission reports its result to the activity under
 * REQUEST_POST_NOTIFICATIONS.
 */
package com.talberix

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object NotificationCenter {
    /**
     * Request code that the activity's permission-result callback receives for the notification
     * request.
     */
    const val REQUEST_POST_NOTIFICATIONS = 9002

    private const val CHANNEL_ID = "talberix-messages"
    private const val PREFS_NAME = "talberix-notifications"
    private const val KEY_POSTED_IDS = "posted_notification_ids"
    /**
     * Cap on stored IDs; entries beyond it are dropped, after which a dropped ID can be posted
     * again.
     */
    private const val MAX_REMEMBERED_IDS = 200

    fun hasPermission(context: Context): Boolean = canPostNotifications(context)

    fun requestPermission(activity: android.app.Activity) {
        // Below Android 13 the permission is granted at install, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_POST_NOTIFICATIONS
        )
    }

    fun postMessage(
        context: Context,
        notificationId: String,
        title: String,
        body: String
    ): Boolean {
        if (!canPostNotifications(context)) return false
        // A repeated ID counts as success without posting again.
        if (wasPosted(context, notificationId)) return true

        val manager = context.getSystemService(NotificationManager::class.java)
            ?: return false
        manager.createNotificationChannel(messageChannel(context))
        // The system API takes an int ID, so it is derived from the string's hashCode.
        manager.notify(notificationId.hashCode(), buildNotification(context, title, body))
        // Recorded only after notify, so returning early when no manager is found leaves the ID
        // free for a later attempt.
        rememberPosted(context, notificationId)

        return true
    }

    private fun buildNotification(
        context: Context,
        title: String,
        body: String
    ): Notification {
        return Notification.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(context))
            .build()
    }

    private fun messageChannel(context: Context): NotificationChannel {
        return NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notification_channel_messages),
            NotificationManager.IMPORTANCE_DEFAULT
        )
    }

    private fun openAppIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK allows starting from a non-activity context; CLEAR_TOP brings an existing
            // MainActivity forward by clearing the activities above it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun canPostNotifications(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true

        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun wasPosted(context: Context, notificationId: String): Boolean {
        val ids = prefs(context).getStringSet(KEY_POSTED_IDS, emptySet())!!
        return notificationId in ids
    }

    private fun rememberPosted(context: Context, notificationId: String) {
        val prefs = prefs(context)
        // Copied into a mutable list because the set returned by SharedPreferences must not be
        // modified in place.
        val ids = prefs.getStringSet(KEY_POSTED_IDS, emptySet())!!.toMutableList()
        ids.add(notificationId)
        prefs.edit()
            .putStringSet(KEY_POSTED_IDS, ids.takeLast(MAX_REMEMBERED_IDS).toSet())
            .apply()
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
