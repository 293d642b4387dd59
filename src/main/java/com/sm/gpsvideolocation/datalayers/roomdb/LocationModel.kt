/*
 * Room entity for a saved place, holding a name, latitude and longitude as strings, and an
 * address. It is Parcelable with a matching read and write order. isSelected is declared in the
 * class body, so it is not part of the data class's equals, hashCode or copy.
 */
package com.sm.gpsvideolocation.datalayers.roomdb

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity

@Entity(
    tableName = "location_table"
)
/**
 * Leaving id at 0 lets Room assign the next id on insert.
 */
data class LocationModel(

    @androidx.room.PrimaryKey(autoGenerate = true)
    var id: Int = 0,
    var name:String,
    var latMap:String,
    var longMap:String,
    var address:String,
    ): Parcelable {
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString(),
        ) {
            // isSelected is written last, so it is read last, after the constructor fields.
            isSelected = parcel.readByte() != 0.toByte()
        }
    var isSelected=false
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(id)
            parcel.writeString(name)
            parcel.writeString(latMap)
            parcel.writeString(longMap)
            parcel.writeString(address)
            parcel.writeByte(if (isSelected) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<LocationModel> {
            override fun createFromParcel(parcel: Parcel): LocationModel {
                return LocationModel(parcel)
            }

            override fun newArray(size: Int): Array<LocationModel?> {
                return arrayOfNulls(size)
            }
        }

    }
