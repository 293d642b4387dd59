package com.sm.gpsvideolocation.datalayers.retrofit

import com.common.module.model.AdDataResponse
import retrofit2.Call
import w5.f_2
import w5.t_2

interface ApiInterface {

    /**
     * Returns a Retrofit Call. Nothing is sent until it is executed or enqueued.
     */
    @f_2("/app/getAds")
    fun getServerAdsUsingAppKey(@t_2("appKey") appKey: String): Call<AdDataResponse>

}
