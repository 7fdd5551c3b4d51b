/*
 * Retrofit API. The GET calls send user id, version, build and package as query parameters, and
 * the POST sends an Info body. Every call returns the raw ResponseBody, so callers parse the JSON
 * themselves.
 */
package com.miredex.freevpns.service

import com.miredex.freevpns.model.Info
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface WebService {
    /**
     * A null userId leaves user_id out of the query.
     */
    @GET("app_config")
    fun getAppConfig(
        @Query("user_id") userId: String?,
        @Query("version") version: String,
        @Query("build") build: String,
        @Query("package") packageName: String
    ): Call<ResponseBody>

    @GET("connections")
    fun getConnection(
        @Query("user_id") userId: String,
        @Query("version") version: String,
        @Query("build") build: String,
        @Query("package") packageName: String
    ): Call<ResponseBody>

    @POST("report")
    fun sendReport(@Body info: Info): Call<ResponseBody>
}
