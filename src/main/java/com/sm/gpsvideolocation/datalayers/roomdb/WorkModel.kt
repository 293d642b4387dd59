/*
 * Holds one media path, whether it is a video, and a changeable selection flag.
 */
package com.sm.gpsvideolocation.datalayers.roomdb

data class WorkModel(val path:String, val isVideo:Boolean, var isSelected:Boolean=false){
}
