/*
 * Gson request body for postCurrentSong: the song plus whether radio mode is on.
 */
package com.example.androidapp_slr

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ListenPost(

    @Expose
    @SerializedName("song")
    val song: Song,

    @Expose
    @SerializedName("radio")
    val radio: Boolean
)
