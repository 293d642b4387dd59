/*
 * Sets up the app's shared services when the process starts, then watches the whole app's
 * lifecycle. onCreate stores the static instance first, then initializes preferences, the Room
 * database and screen sizes. On first run it stores four default layouts as JSON. It registers
 * last as a process lifecycle observer, so app-open ads are re-enabled each time the app goes to
 * the background unless the user is ad-free.
 */
package com.sm.gpsvideolocation.application

import ads.AppOpenManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.common.module.storage.AppPref
import com.common.module.utils.setBaseWindowDimensions
import com.google.gson.Gson
import com.sm.gpsvideolocation.datalayers.roomdb.GpsMapLocationCameraDatabase
import com.sm.gpsvideolocation.datalayers.roomdb.LayoutModel
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import app.dialog.initScreenSize
import app.dialog.isAdFree

class BaseApplication : MultiDexApplication(),
    LifecycleEventObserver {

    /**
     * getInstance throws if called before onCreate has run setInstance, because instance is
     * lateinit.
     */
    companion object {
        private lateinit var instance: BaseApplication
        fun getInstance(): BaseApplication {
            return instance
        }

        fun setInstance(application: BaseApplication) {
            instance = application
        }
    }

    /**
     * ProcessLifecycleOwner sends ON_STOP when the whole app leaves the foreground, not when a
     * single activity stops. All other events are ignored.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                if (!isAdFree()) {
                    AppOpenManager.isEnabled = true

                }
            }
            else -> {
            }
        }

    }

    /**
     * Returns whole seconds since the epoch, reduced modulo Integer.MAX_VALUE so it fits in an
     * Int; for example, 5,000 ms gives 5. If that fails, it returns a random value from 10 to
     * 9008.
     */
    fun generateId(): Int {
        return try {
            (java.util.Date().time / 1000 % Integer.MAX_VALUE).toInt()
        } catch (exception: Exception) {
            exception.printStackTrace()
            val r = java.util.Random()
            r.nextInt(9000 - 1) + 10
        }
    }

    override fun onCreate() {
        super.onCreate()
        setInstance(this)
        MultiDex.install(this)
        AppPref.initialize(this)
        GpsMapLocationCameraDatabase.initialize(this)
        initScreenSize()
        setBaseWindowDimensions(this)
        val prefs = AppPref.getInstance().sharedPreferences
        // A missing key reads as empty, so the defaults are written only when no layouts are
        // stored yet.
        val layouts = prefs.getString("ALL_LAYOUT", "")!!
        if (layouts.isEmpty()) {

            // Four layouts with ids 1 to 4, each using the other default settings.
            val defaultLayouts = ArrayList<LayoutModel>()
            defaultLayouts.add(LayoutModel())
            defaultLayouts.add(LayoutModel(2))
            defaultLayouts.add(LayoutModel(3))
            defaultLayouts.add(LayoutModel(4))
            AppPref.getInstance().setValue("ALL_LAYOUT", Gson().toJson(defaultLayouts))
        }

        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

    }

}
