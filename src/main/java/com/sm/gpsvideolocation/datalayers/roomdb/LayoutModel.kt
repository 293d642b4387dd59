/*
 * Settings for one overlay layout: map type, which info blocks are shown, font and background
 * resource ids, and the date-time format. BaseApplication stores a list of these as JSON in
 * preferences. The class is Parcelable so it can be passed between components.
 */
package com.sm.gpsvideolocation.datalayers.roomdb

import android.os.Parcel
import android.os.Parcelable
import com.sm.gpsvideolocation.R
import app.dialog.AppConstants

data class LayoutModel(
    val id: Int = 1,
    var mapType: Int = AppConstants.typeOne,
    var mapEnable: Boolean = true,
    var address: Boolean = true,
    var latLong: Boolean = true,
    var weather: Boolean = true,
    var dateTime: Boolean = true,
    var fontId: Int = R.font.medium,
    var bgColor: Int = R.color.black_transparent,
    var dateTimeFormat: String = AppConstants.dateTimeFormat12
) : Parcelable {
    /**
     * Fields must be read in exactly the order writeToParcel writes them. Booleans come back as
     * bytes, where any nonzero byte means true. A null string becomes the text "null" through
     * toString.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString().toString(),
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(mapType)
        parcel.writeByte(if (mapEnable) 1 else 0)
        parcel.writeByte(if (address) 1 else 0)
        parcel.writeByte(if (latLong) 1 else 0)
        parcel.writeByte(if (weather) 1 else 0)
        parcel.writeByte(if (dateTime) 1 else 0)
        parcel.writeInt(fontId)
        parcel.writeInt(bgColor)
        parcel.writeString(dateTimeFormat)
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a static field named CREATOR; naming the companion CREATOR provides it.
     */
    companion object CREATOR : Parcelable.Creator<LayoutModel> {
        override fun createFromParcel(parcel: Parcel): LayoutModel {
            return LayoutModel(parcel)
        }

        override fun newArray(size: Int): Array<LayoutModel?> {
            return arrayOfNulls(size)
        }
    }
}
