/*
 * Gson-mapped wrapper for the song list under the "please-upload" key.
 */
package com.example.androidapp_slr

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Songlist (
    @Expose @SerializedName("please-upload")
    val song_list: List<Song>
    )
