/*
 * Keeps one MediaPlayer that plays either a content URI taken from StorageUtil's stored list at
 * the stored index, or a stream URL. Commands arrive as a start intent, which streams when it
 * carries "songURL" and otherwise plays the stored song, or as the four broadcasts registered in
 * onCreate. Playback begins in onPrepared, after asynchronous preparation. When a song ends, the
 * service broadcasts Broadcast_FROM_MPS with what happened. onDestroy releases the player,
 * unregisters the receiver and clears the cached playlist.
 */
package com.example.androidapp_slr

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.net.Uri
import android.os.Binder
import android.os.IBinder

/**
 * Plays the phone's songs (StorageUtil's stored list at the stored index) and streamed
 * recommendations; BasicMusicPlayer starts and binds it and signals it by broadcasts.
 */
class MediaPlayerService : Service(), MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Lets a client bound from the same process reach the service object directly.
     */
    inner class LocalBinder : Binder() {
        val service: MediaPlayerService
            get() = this@MediaPlayerService
    }

    private val binder = LocalBinder()
    private lateinit var storage: StorageUtil
    private var mediaPlayer: MediaPlayer? = null
    private var playbackStatus = PlaybackStatus.PAUSED
    private var streaming = false
    private var audioList: ArrayList<Song> = ArrayList()
    /**
     * Stays -1 until a stored song is played; onCompletion then advances it.
     */
    private var audioIndex = -1

    override fun onBind(intent: Intent): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        storage = StorageUtil(applicationContext)
        val filter = IntentFilter(BasicMusicPlayer.Broadcast_PLAY_NEW_SONG)
        filter.addAction(BasicMusicPlayer.Broadcast_PAUSE_AUDIO)
        filter.addAction(BasicMusicPlayer.Broadcast_PLAY_OR_RESUME)
        filter.addAction(BasicMusicPlayer.Broadcast_STREAM_NEW_SONG)
        registerReceiver(receiver, filter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val songURL = intent?.getStringExtra("songURL")
        if (songURL != null) play(songURL, true) else playStoredSong()
        // If the process is killed, the system does not recreate the service to redeliver a
        // command.
        return START_NOT_STICKY
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BasicMusicPlayer.Broadcast_PLAY_NEW_SONG -> playStoredSong()
                BasicMusicPlayer.Broadcast_PAUSE_AUDIO -> pause()
                BasicMusicPlayer.Broadcast_PLAY_OR_RESUME ->
                    if (mediaPlayer != null && playbackStatus == PlaybackStatus.PAUSED) resume() else playStoredSong()
                // A stream broadcast without "songURL" is ignored.
                BasicMusicPlayer.Broadcast_STREAM_NEW_SONG -> intent.getStringExtra("songURL")?.let { play(it, true) }
            }
        }
    }

    private fun playStoredSong() {
        // List and index are reloaded on every call, so whatever the screen stored just before its
        // broadcast is what plays.
        audioList = storage.loadAudio()
        audioIndex = storage.loadAudioIndex()
        // An index outside the list, such as -1 from empty storage, plays nothing and leaves the
        // current player as it was.
        if (audioIndex in audioList.indices) {
            play(audioList[audioIndex].uri!!, false)
        }
    }

    private fun play(source: String, isStream: Boolean) {
        streaming = isStream
        // The player is created once on first use and reused; its listeners are attached only at
        // creation.
        val player = mediaPlayer ?: MediaPlayer().also {
            it.setOnPreparedListener(this)
            it.setOnCompletionListener(this)
            mediaPlayer = it
        }
        // reset puts the player back in the idle state, so setDataSource is legal whatever state
        // it was in.
        player.reset()
        if (isStream) player.setDataSource(source) else player.setDataSource(applicationContext, Uri.parse(source))
        // prepareAsync returns at once, and playbackStatus only turns PLAYING in onPrepared.
        player.prepareAsync()
    }

    override fun onPrepared(mp: MediaPlayer) {
        mp.start()
        playbackStatus = PlaybackStatus.PLAYING
    }

    private fun pause() {
        if (playbackStatus == PlaybackStatus.PLAYING) {
            mediaPlayer?.pause()
            playbackStatus = PlaybackStatus.PAUSED
        }
    }

    private fun resume() {
        mediaPlayer?.start()
        playbackStatus = PlaybackStatus.PLAYING
    }

    /**
     * After a local song the next one of the list plays (wrapping at the end) and the screen is
     * told; after a stream the screen asks for the next recommendation.
     */
    override fun onCompletion(mp: MediaPlayer) {
        playbackStatus = PlaybackStatus.PAUSED
        val message = if (streaming) {
            BasicMusicPlayer.EXTRA_PARAM_NEXT_RECOMMENDATION
        } else {
            // Wraps at the end: with 3 songs, index 2 becomes 0 and index 0 becomes 1.
            audioIndex = if (audioIndex >= audioList.size - 1) 0 else audioIndex + 1
            // The advanced index and song are stored, so a later PLAY_NEW_SONG or reload continues
            // from them.
            storage.storeAudioIndex(audioIndex)
            storage.storeSong(audioList[audioIndex])
            play(audioList[audioIndex].uri!!, false)
            BasicMusicPlayer.EXTRA_PARAM_NEW_SONG
        }
        sendBroadcast(Intent(BasicMusicPlayer.Broadcast_FROM_MPS).putExtra(BasicMusicPlayer.EXTRA_PARAM_B, message))
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
        unregisterReceiver(receiver)
        storage.clearCachedAudioPlaylist()
    }
}
