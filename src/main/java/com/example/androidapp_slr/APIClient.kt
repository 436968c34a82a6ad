/*
 * Wraps the radio server's HTTP endpoints behind one Retrofit service built by set_BASE_URL. Every
 * request method queues its call asynchronously: answers go to the caller's Callback, while votes
 * and feedback go to a callback that only logs. set_BASE_URL or setBaseURLusingIP must run before
 * any request, because apiService is lateinit and reading it earlier throws. Gson reads and writes
 * only fields marked @Expose, and the constructor's fragment argument is not kept.
 */
package com.example.androidapp_slr

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.GsonBuilder
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit client of the radio server. Callbacks run on the main thread, since they touch views.
 */
class APIClient(connectedFragment: BasicMusicPlayer) {

    private val SERVER_PORT = 8080
    /**
     * Stays empty until set_BASE_URL runs; get_BASE_URL returns it without a trailing slash.
     */
    private var BASE_URL = ""
    private lateinit var apiService: ApiService

    /**
     * Takes the address as typed, e.g. "http://host:8080"; a trailing slash is dropped.
     */
    fun set_BASE_URL(address: String) {
        BASE_URL = address.trimEnd('/')
        val mainThread = Handler(Looper.getMainLooper())
        apiService = Retrofit.Builder()
            .baseUrl("$BASE_URL/")
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()))
            .callbackExecutor { mainThread.post(it) }
            .build()
            .create(ApiService::class.java)
    }

    fun setBaseURLusingIP(ip: String) {
        set_BASE_URL("http://$ip:$SERVER_PORT")
    }

    fun get_BASE_URL(): String {
        return BASE_URL
    }

    fun getRecommendation(cuuid: Int, callback: Callback<Song>) {
        apiService.getCurrentRecommendation(cuuid).enqueue(callback)
    }

    fun getPoll(cuuid: Int, callback: Callback<SongListAndRadioStatus>) {
        apiService.getPoll(cuuid).enqueue(callback)
    }

    fun defaultListenPost(cuuid: Int, song: Song, radio: Boolean, callback: Callback<Song>) {
        apiService.postCurrentSong(cuuid, ListenPost(song, radio)).enqueue(callback)
    }

    fun sendRadioVote(cuuid: Int, vote: Boolean) {
        apiService.sendRadioVote(cuuid, RadioVotePost(vote)).enqueue(logCallback("sendRadioVote"))
    }

    fun sendSongFeedback(cuuid: Int, songId: Int, stars: Float) {
        // The rating is sent as the Float's text, so 4f goes as "4.0".
        apiService.sendSongFeedback(cuuid, songId, stars.toString()).enqueue(logCallback("sendSongFeedback"))
    }

    fun downloadSong(songId: Int, callback: Callback<ResponseBody>) {
        apiService.downloadSongFile(songId).enqueue(callback)
    }

    fun uploadFileByteArray(filename: String, bytes: ByteArray, songId: Int, callback: Callback<ResponseBody>) {
        // The whole file is already in memory and is sent as the multipart part "file" with type
        // audio/mpeg, whatever the filename's extension.
        val part = MultipartBody.Part.createFormData("file", filename, bytes.toRequestBody("audio/mpeg".toMediaTypeOrNull()))
        apiService.uploadSongFile(songId, part).enqueue(callback)
    }

    /**
     * Used for requests whose result the caller never sees: only the status code or the failure
     * reaches the debug log.
     */
    private fun logCallback(request: String): Callback<ResponseBody> = object : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            Log.d("SLR - APIClient", "$request (Debug): Code " + response.code())
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            Log.d("SLR - APIClient", "$request (Debug): onFailure()\n$t")
        }
    }
}
