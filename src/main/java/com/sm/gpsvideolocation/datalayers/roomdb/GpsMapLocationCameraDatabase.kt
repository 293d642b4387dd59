/*
 * Room database that holds the location table. It keeps one instance for the whole process.
 * initialize must run before getInstance, otherwise the !! throws. Queries may run on the main
 * thread. A version change drops existing data instead of migrating it.
 */
package com.sm.gpsvideolocation.datalayers.roomdb

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

@androidx.room.Database(
    entities = [LocationModel::class],
    version = 1,
    exportSchema = false
)

abstract class GpsMapLocationCameraDatabase internal constructor() : RoomDatabase() {

    abstract fun getLocationDao(): LocationDao?

    companion object {

        private var instance: GpsMapLocationCameraDatabase? = null

        @Synchronized
        fun getInstance(): GpsMapLocationCameraDatabase {

            return instance!!

        }

        // Later calls keep the first instance and ignore the context passed in.
        fun initialize(context: Context) {
            if (instance == null) {
                instance = Room.databaseBuilder(
                    context, GpsMapLocationCameraDatabase::class.java, "GpsMapLocationCameraDatabase.db"
                ).allowMainThreadQueries().fallbackToDestructiveMigration()
                    .build()
            }
        }
    }


}
