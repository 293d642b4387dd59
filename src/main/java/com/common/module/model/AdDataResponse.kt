/*
 * Holds the ad server's reply. changeStatus stays null when the server sends none.
 */
package com.common.module.model

data class AdDataResponse(val changeStatus: ChangeStatus? = null) {
    data class ChangeStatus(
        val appLogo: String? = null,
        val description: String? = null,
        val buttonText: String? = null,
        val playStoreUrl: String? = null
    )
}
