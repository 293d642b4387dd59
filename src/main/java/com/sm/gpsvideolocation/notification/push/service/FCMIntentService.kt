/*
 * Turns incoming Firebase push messages into local notifications that open SplashActivity.
 * onMessageReceived first stores a channel id and a notification id in shared fields, then calls
 * sendOtherNotification, which reads those fields, so that order must stay. Nothing is shown when
 * the REMOVE_ADS_KEY preference is true.
 */
package com.sm.gpsvideolocation.notification.push.service

import android.content.Intent
import com.common.module.storage.AppPref
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.sm.gpsvideolocation.activities.SplashActivity
import app.dialog.showNotification
import java.util.Date
import java.util.Random

class FCMIntentService : FirebaseMessagingService() {

    private var notificationId = 0
    private var channelId: String? = null
    private fun sendOtherNotification(remoteMessage: RemoteMessage) {
        // Data-only messages have no notification payload and are dropped here.
        if (remoteMessage.notification == null) return
        val notification: RemoteMessage.Notification? =
            remoteMessage.notification
        val title = notification?.title
        val text: String? = notification?.body
        val intent = Intent(applicationContext, SplashActivity::class.java)
        if (!AppPref.getInstance().sharedPreferences.getBoolean(
                "REMOVE_ADS_KEY",
                false
            )
        ) {
            // A missing title or body also means no notification is shown.
            if (channelId != null && title != null && text != null) {
                showNotification(channelId!!, notificationId, title, text, intent)
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        channelId = packageName + "PUSH"
        try {
            // Seconds since the epoch, taken modulo Int.MAX_VALUE, so the value fits in an Int.
            // Two messages in the same second get the same id.
            notificationId = (Date().getTime() / 1000L % Int.MAX_VALUE).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            // nextInt(8999) returns 0 to 8998, so the fallback id falls between 10 and 9008.
            notificationId = Random().nextInt(9999 - 1000) + 10
        }
        sendOtherNotification(message)
    }

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
    }


}
