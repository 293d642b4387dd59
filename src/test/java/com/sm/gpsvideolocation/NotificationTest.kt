/*
 * Robolectric tests cover three paths: the periodic notification worker, the push message service
 * and the app-open ad switch. Each is checked both with and without the REMOVE_ADS_KEY flag.
 * Posted notifications are read back through the shadow NotificationManager, and assertPosted
 * cancels them after each check so the next check starts with none.
 */
package com.sm.gpsvideolocation

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import ads.AppOpenManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.common.module.storage.AppPref
import com.google.firebase.messaging.RemoteMessage
import com.sm.gpsvideolocation.activities.SplashActivity
import com.sm.gpsvideolocation.notification.push.service.FCMIntentService
import com.sm.gpsvideolocation.notification.workmanager.NotificationWorkManager
import com.sm.gpsvideolocation.notification.workmanager.NotificationWorkStart
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    /**
     * These getters re-read the application and the system service on every use.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private val nm get() = shadowOf(manager)
    private fun adFree(v: Boolean) = AppPref.getInstance().setValue("REMOVE_ADS_KEY", v)
    /**
     * Requires exactly one posted notification, and its tap intent must open SplashActivity.
     */
    private fun assertPosted(title: String, text: String) {
        val n = nm.allNotifications.single()
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(SplashActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        manager.cancelAll()
    }
    /**
     * Builds and creates the service, then feeds it a RemoteMessage made from a Bundle of the
     * given string pairs.
     */
    private fun push(vararg kv: Pair<String, String>) =
        Robolectric.buildService(FCMIntentService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { kv.forEach { putString(it.first, it.second) } }))

    @Test
    fun workStartEnqueuesTwelveHourWork() {
        // WorkManager must be initialized for tests before a worker can enqueue anything.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder.from(app, NotificationWorkStart::class.java).build().doWork())
        // The work is enqueued as unique work named after the NotificationWorkManager class.
        val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork(NotificationWorkManager::class.java.name).get().single()
        assertEquals(TimeUnit.HOURS.toMillis(12), info.periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun scheduledWorkPostsNotificationUnlessAdFree() {
        // Wrapped in a lambda, so each call builds a fresh worker instance.
        val worker = { TestListenableWorkerBuilder.from(app, NotificationWorkManager::class.java).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), worker())
        assertPosted(app.getString(R.string.app_name), app.getString(R.string.notification_description))
        adFree(true)
        worker()
        // With the ad-free flag set, the worker still runs but posts nothing.
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test
    fun pushShowsTitleAndBody() {
        push("gcm.n.e" to "1", "gcm.notification.title" to "Hi", "gcm.notification.body" to "News")
        assertPosted("Hi", "News")
    }

    @Test
    fun pushShowsNothingWhenDataOnlyIncompleteOrAdFree() {
        // None of these four messages is shown: data only, title without body, body without title,
        // and a complete message while ad-free.
        push("k" to "v")
        push("gcm.n.e" to "1", "gcm.notification.title" to "Hi")
        push("gcm.n.e" to "1", "gcm.notification.body" to "News")
        adFree(true)
        push("gcm.n.e" to "1", "gcm.notification.title" to "Hi", "gcm.notification.body" to "News")
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test
    fun appStopEnablesAppOpenAdsUnlessAdFree() {
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        for (free in listOf(false, true)) {
            adFree(free)
            // Reset before each round, so the assertion sees only what this stop event did.
            AppOpenManager.isEnabled = false
            // The process lifecycle must reach started before ON_STOP is a valid transition.
            process.handleLifecycleEvent(Lifecycle.Event.ON_START)
            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            assertEquals(!free, AppOpenManager.isEnabled)
        }
    }
}
