/*
 * Robolectric tests of playing songs stored on the phone. Each test starts a RadioServer on a free
 * port and stops it afterwards. openPlayer fills MediaStore, opens the player against that server
 * and takes the controller for the service bind. The tests tap rows, deliver the service's start
 * command, then check the shadow MediaPlayer's data source and state, the title and artist shown
 * and the listens the server recorded. One test checks instead that StorageUtil keeps its values
 * across instances until clearCachedAudioPlaylist.
 */
package com.example.androidapp_slr

import android.content.ContentValues
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import radioserver.RadioServer
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class LocalPlaybackTest {

    /**
     * Binding port 0 picks a free port; the socket closes before the server opens that port.
     */
    private val server = RadioServer(ServerSocket(0).use { it.localPort })
    private val base = "http://127.0.0.1:${server.port}"
    private val artists = mapOf("Alpha" to "Ann", "Beta" to "Bob", "Gamma" to "Gil")
    private val uris = mutableMapOf<String, Uri>()
    private lateinit var activity: MainActivity
    private lateinit var player: BasicMusicPlayer
    private lateinit var service: ServiceController<MediaPlayerService>

    @Before
    fun startServer() = server.start()

    @After
    fun stopServer() = server.stop()

    /** Three mp3s and an ogg on the phone, then the player opens; the service waits for the first bind. */
    private fun openPlayer() {
        activity = startApp()
        // Each song's content is its title's bytes, so every file differs.
        artists.forEach { (title, artist) -> uris[title] = putSongOnPhone(title, artist, title.toByteArray()) }
        // This MediaStore row has only a name and the audio/ogg type; the first test expects
        // exactly the three titles as rows.
        activity.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, "Ogg.ogg")
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg")
        })
        player = activity.openDemo(base)
        // The service is bound but not started; deliverStart later runs onStartCommand.
        service = serviceForBind()
    }

    private val list get() = activity.findViewById<RecyclerView>(R.id.recyclerview)

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, which would fail
     * the cast.
     */
    private fun rows() = (0 until list.adapter!!.itemCount)
        .map { (list.findViewHolderForAdapterPosition(it) as ViewHolder).title.text.toString() }

    /** The player's own text view (the rows have an R.id.title too). */
    private fun shown(id: Int): String = (player.requireView() as ViewGroup).let { root ->
        (0 until root.childCount).map { root.getChildAt(it) }.first { it.id == id } as TextView
    }.text.toString()

    /**
     * Reads the service's private mediaPlayer by reflection; the cast fails while no player has
     * been created.
     */
    private fun mp() = MediaPlayerService::class.java.getDeclaredField("mediaPlayer")
        .apply { isAccessible = true }.get(service.get()) as MediaPlayer

    private fun assertPlaying(title: String) {
        // The expected data source is built from the song's content URI, so a stream or any other
        // song fails this check.
        assertEquals(DataSource.toDataSource(activity, uris[title]!!), shadowOf(mp()).dataSource)
        assertEquals(State.STARTED, shadowOf(mp()).state)
        assertEquals(title, shown(R.id.title))
        assertEquals(artists[title], shown(R.id.artist))
    }

    private fun click(id: Int) {
        player.requireView().findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun listsThePhoneSongsAndATapPlaysAndAnnouncesOne() {
        openPlayer()
        assertEquals(artists.keys, rows().toSet())

        list.tapRow(rows().indexOf("Beta"))
        // Runs onStartCommand with the intent the app started; without "songURL" it plays the
        // stored song.
        service.deliverStart()

        assertPlaying("Beta")
        // The listen is answered on the main looper, so this polls until the song has taken the
        // server's id 1.
        waitUntil("the listen announced and its id taken") { player.controller.listenedSongs.singleOrNull()?.song_id == 1 }
        assertEquals(1, server.listensOf(1))
        assertEquals("Beta", player.controller.listenedSongs.single().title)
    }

    @Test
    fun playPauseButtonPausesAndResumesTheService() {
        openPlayer()
        list.tapRow(0)
        service.deliverStart()
        // Advances the shadow clock, so the shadow player's position reaches 5 000 ms.
        idleFor(5_000)

        click(R.id.users_play_pause_button)
        assertEquals(State.PAUSED, shadowOf(mp()).state)
        val at = mp().currentPosition
        assertTrue(at >= 5_000)
        // Five more seconds while paused must leave the position where it was.
        idleFor(5_000)
        assertEquals(at, mp().currentPosition)

        click(R.id.users_play_pause_button)
        assertEquals(State.STARTED, shadowOf(mp()).state)
        assertEquals(at, mp().currentPosition)
        idleFor(1_000)
        // After the resume the position follows the clock, so 1 000 ms later it is exactly at + 1
        // 000.
        assertEquals(at + 1_000, mp().currentPosition)
    }

    @Test
    fun skipPlaysTheNextAndWrapsAndTheEndOfASongPlaysTheNext() {
        openPlayer()
        // Expectations use the rows' own order, so the test does not depend on the order
        // MediaStore returns.
        val order = rows()
        list.tapRow(1)
        service.deliverStart()
        assertPlaying(order[1])

        click(R.id.users_skip_button)
        assertPlaying(order[2])
        click(R.id.users_skip_button)
        // Skipping from the last row, index 2, wraps to index 0.
        assertPlaying(order[0])

        // Enough clock for the shadow player to finish the song; onCompletion then moves from
        // order[0] to order[1].
        idleFor(200_000)
        assertPlaying(order[1])
    }

    @Test
    fun storageUtilKeepsTheSessionUntilCleared() {
        val app = RuntimeEnvironment.getApplication()
        val songs = listOf(
            Song(-1, "a.mp3", "A", "Ann", 200).apply { uri = "content://media/external/audio/media/1"; size_in_bytes = 3 },
            Song(7, "b.mp3", "B", "Bob", 180))
        StorageUtil(app).run {
            // Stored through one instance and read back through new ones below, so the values must
            // outlive the instance.
            storeAudio(songs); storeSong(songs[1]); storeAudioIndex(1); storeSongID(7); storeSongURL("$base/song/7/download")
        }

        val back = StorageUtil(app)
        assertEquals(songs, back.loadAudio())
        // The first song's uri and size_in_bytes are set after construction and must survive the
        // round trip too.
        assertEquals(songs[0].uri, back.loadAudio()[0].uri)
        assertEquals(3, back.loadAudio()[0].size_in_bytes)
        assertEquals(songs[1], back.loadSong())
        assertEquals(1, back.loadAudioIndex())
        assertEquals(7, back.loadSongId())
        assertEquals("$base/song/7/download", back.loadSongURL())

        back.clearCachedAudioPlaylist()
        val cleared = StorageUtil(app)
        // Cleared storage gives -1 for both numbers, "NoURL", an empty list and no song.
        assertEquals(-1, cleared.loadAudioIndex())
        assertEquals(-1, cleared.loadSongId())
        assertEquals("NoURL", cleared.loadSongURL())
        assertEquals(emptyList<Song>(), cleared.loadAudio())
        assertNull(cleared.loadSong())
    }

    @Test
    fun aNewSongMessageWithNoSongStoredChangesNothing() {
        openPlayer()
        // Sent as if from the service, announcing a new song while no song is stored.
        activity.sendBroadcast(Intent(BasicMusicPlayer.Broadcast_FROM_MPS)
            .putExtra(BasicMusicPlayer.EXTRA_PARAM_B, BasicMusicPlayer.EXTRA_PARAM_NEW_SONG))
        idle()
        // HTTP runs on real threads, so a real pause, then another idle, give any request time to
        // reach the server before counting.
        Thread.sleep(300)
        idle()

        assertEquals(0, server.requests.count { it.endsWith("/listening") })
    }
}
