/*
 * Room queries for saved locations, run synchronously on the caller's thread.
 */
package com.sm.gpsvideolocation.datalayers.roomdb

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy

@Dao
interface LocationDao {
    /**
     * Newest ids first.
     */
    @androidx.room.Query("SELECT * FROM location_table ORDER BY id DESC")
    fun getAllLocations(): MutableList<LocationModel>

    /**
     * An insert whose id matches an existing row replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertLocation(location: LocationModel)


    @androidx.room.Query("DELETE FROM location_table WHERE id =:id")
    fun deleteLocation(id: Int)

}
