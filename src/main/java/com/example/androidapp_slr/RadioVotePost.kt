/*
 * Gson-mapped body that holds one boolean under the JSON key "radio".
 */
package com.example.androidapp_slr

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class RadioVotePost (
    @Expose @SerializedName("radio")
    val radio: Boolean
    )
