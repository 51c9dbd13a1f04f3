/*
 * Retrofit description of the ad endpoint; callers must execute or enqueue the returned Call
 * themselves.
 */
package com.jalsavan.autobusinesscardscanner.datalayers.retrofit

import com.common.module.model.AdDataResponse

import retrofit2.http.GET
import retrofit2.http.Query

import retrofit2.Call

interface ApiInterface {
    @GET("/app/getAds")
    fun getServerAdsUsingAppKey(
        @Query("appKey") appKey: String
    ): Call<AdDataResponse>

}
