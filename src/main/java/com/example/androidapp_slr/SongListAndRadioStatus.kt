/*
 * Gson-mapped pair of a song list under "please-upload" and a flag under "radio-mode".
 */
package com.example.androidapp_slr

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class SongListAndRadioStatus(
    @Expose
    @SerializedName("please-upload")
    val song_list: List<Song>,
    @Expose
    @SerializedName("radio-mode")
    val radioMode: Boolean
)
