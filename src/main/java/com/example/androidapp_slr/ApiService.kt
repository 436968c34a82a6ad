/*
 * Declares the Retrofit HTTP calls the app makes; most paths carry the client id, and the song
 * file transfers do not. Each method returns an unstarted Call that the caller must execute or
 * enqueue, with bodies converted to the model types.
 */
package com.example.androidapp_slr

import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface ApiService {

    @POST("client/{cuuid}/listening")
    fun postCurrentSong(@Path("cuuid") cuuid: Int, @Body listenPost: ListenPost): Call<Song>

    @GET("client/{cuuid}/poll")
    fun getPoll(@Path("cuuid") cuuid: Int): Call<SongListAndRadioStatus>

    @GET("client/{cuuid}/current-recommendation")
    fun getCurrentRecommendation(@Path("cuuid") cuuid: Int): Call<Song>

    @POST("client/{cuuid}/radio")
    fun sendRadioVote(@Path("cuuid") cuuid: Int, @Body vote: RadioVotePost): Call<ResponseBody>

    /**
     * Feedback goes out as a GET with the favour string placed straight into the path.
     */
    @GET("client/{cuuid}/song/{songid}/{favour}")
    fun sendSongFeedback(@Path("cuuid") cuuid: Int, @Path("songid") songId: Int, @Path("favour") favour: String): Call<ResponseBody>

    @GET("song/{songid}/download")
    fun downloadSongFile(@Path("songid") songid: Int): Call<ResponseBody>


    @Multipart
    @POST("/song/{songid}/upload")
    fun uploadSongFile(@Path("songid") songid: Int, @Part file: MultipartBody.Part): Call<ResponseBody>

}
