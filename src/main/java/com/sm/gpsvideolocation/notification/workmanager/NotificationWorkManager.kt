/*
 * Posts a fixed reminder notification each time it runs. The notification uses the app name and
 * description strings and opens the splash screen. It is skipped when the REMOVE_ADS_KEY
 * preference is true. It returns success in every case, so WorkManager never retries it.
 */
package com.sm.gpsvideolocation.notification.workmanager

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.common.module.storage.AppPref
import com.sm.gpsvideolocation.R
import com.sm.gpsvideolocation.application.BaseApplication
import app.dialog.createSplashIntent
import app.dialog.showNotification

class NotificationWorkManager(val context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        val channelID = context.packageName + "ANDROID"
        val intent = context.createSplashIntent()
        val title = context.resources.getString(R.string.app_name)
        val desc = context.resources.getString(R.string.notification_description)
        if (!AppPref.getInstance().sharedPreferences.getBoolean(
                "REMOVE_ADS_KEY",
                false
            )
        ) {
            // The id comes from BaseApplication.generateId. The cast only works when the
            // application class is BaseApplication.
            context.showNotification(
                channelID,
                (applicationContext as BaseApplication).generateId(),
                title,
                desc,
                intent
            )
        }
        return Result.success()
    }

}
