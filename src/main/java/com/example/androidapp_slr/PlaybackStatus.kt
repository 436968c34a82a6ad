/*
 * Two playback states: PLAYING and PAUSED.
 */
package com.example.androidapp_slr

enum class PlaybackStatus {
    PLAYING,
    PAUSED,
}
