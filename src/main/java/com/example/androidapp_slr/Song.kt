/*
 * Describes one audio track that Gson fills from the exposed, renamed JSON fields; it is
 * Serializable so it can be passed as a whole. Equality skips song_id whenever either side holds
 * -1, so a track built with id -1 can match a listed one by its other fields.
 */
package com.example.androidapp_slr

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Objects

data class Song(
    @Expose
    @SerializedName("songid")
    var song_id: Int,
    @Expose
    @SerializedName("filename")
    val filename: String,
    @Expose
    @SerializedName("title")
    val title: String,
    @Expose
    @SerializedName("interpret")
    val interpret: String,
    @Expose
    @SerializedName("length")
    val length: Int
) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (other == null) return false;
        if (other !is Song) return false;
        // Example: ids -1 and 7 with the same title, interpret, length and filename are equal,
        // while ids 3 and 7 are not.
        return if (this.song_id == -1 || other.song_id == -1) {
            this.title.equals(other.title) &&
                    this.interpret.equals(other.interpret) &&
                    this.length == other.length &&
                    this.filename.equals(other.filename)
        } else {
            this.song_id == other.song_id &&
                    this.title.equals(other.title) &&
                    this.interpret.equals(other.interpret) &&
                    this.length == other.length &&
                    this.filename.equals(other.filename)
        }
    }

    /**
     * The hash leaves out song_id so that songs equal under the -1 rule also hash alike.
     */
    override fun hashCode(): Int {
        return Objects.hash(this.title, this.interpret, this.length, this.filename)
    }

    /**
     * size in bytes
     */
    var size_in_bytes: Int = 0

    var uri: String ?= null
}
