package com.jalsavan.autobusinesscardscanner.datalayers.retrofit

import com.common.module.model.AdDataResponse

import i5.f_2
import i5.t_2

import retrofit2.Call

/**
 * Retrofit sends nothing until the returned Call is executed or enqueued.
 */
interface ApiInterface {
    @f_2("/app/getAds")
    fun getServerAdsUsingAppKey(
        @t_2("appKey") appKey: String
    ): Call<AdDataResponse>

}
