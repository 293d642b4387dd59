/*
 * Callback interface that reports, through one boolean, whether an ad was loaded.
 */
package com.sm.gpsvideolocation.datalayers.serverad

interface OnAdLoaded {
  fun adLoad(isAdLoaded: Boolean)
}
