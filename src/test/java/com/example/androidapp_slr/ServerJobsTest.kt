/*
 * Robolectric tests of the player's server work against a RadioServer on a free port. They cover
 * polling every 30 s, recommendations that stream, download or fail, uploads of listened songs
 * retried after a 503 and not after a 413, radio mode's refresh and rating, and the disconnect
 * after repeated failed polls. Time moves by idleFor on the main looper's clock while HTTP runs on
 * real threads. So waitUntil polls for results, and Thread.sleep gives stray requests time to
 * arrive before a test asserts that something did not happen.
 */
package com.example.androidapp_slr

import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.databinding.DataBindingUtil
import com.example.androidapp_slr.databinding.FragmentBasicMusicPlayerBinding
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import radioserver.RadioServer
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {

    private val server = RadioServer(ServerSocket(0).use { it.localPort })
    private val base = "http://127.0.0.1:${server.port}"

    @Before
    fun startServer() = server.start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun onlineDemoTalksToTheTypedServerAndPollsEvery30s() {
        // openDemo types base into the address field before opening the player.
        val player = startApp().openDemo(base)

        assertEquals(base, player.controller.get_BASE_URL())
        // At 29 s no poll has been sent; the next second reaches the first, at 30 s.
        idleFor(29_000)
        assertEquals(0, count("/poll"))
        idleFor(1_000)
        waitUntil("the first poll") { count("/poll") == 1 }
        idleFor(30_000)
        waitUntil("the second poll") { count("/poll") == 2 }
    }

    @Test
    fun onlineDemoWithAnEmptyFieldUsesTheHint() {
        val activity = startApp()
        // With the field left empty, the controller falls back to the server_address string and
        // demo mode is set.
        val player = activity.openDemo("")

        assertEquals(activity.getString(R.string.server_address), player.controller.get_BASE_URL())
        assertTrue(MainActivity.demoMode)
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private fun count(suffix: String) = server.requests.count { it.endsWith(suffix) }
    /**
     * Looks the text view up through the fragment's data binding, found from its root view.
     */
    private fun BasicMusicPlayer.text(view: (FragmentBasicMusicPlayerBinding) -> TextView) =
        view(DataBindingUtil.getBinding(requireView())!!).text.toString()
    private fun BasicMusicPlayer.tapSong(position: Int) =
        requireView().findViewById<RecyclerView>(R.id.recyclerview).tapRow(position)

    @Test
    fun recommendationButtonStreamsShowsAndAnnouncesTheServersSong() {
        // addSong returns the id the server gave the song, used below for its listens and download
        // URL.
        val id = server.addSong("rec.mp3", "Rec", "Recker", 180, ByteArray(10))
        val player = startApp().openDemo(base)
        // The service is bound but never started, so the start intent can be read from
        // nextStartedService.
        serviceForBind()

        player.requireView().findViewById<View>(R.id.button_get_recommendation).performClick()
        waitUntil("the announcement") { server.listensOf(id) == 1 }

        // The stream URL is base + "/song/<id>/download".
        assertEquals("$base/song/$id/download", shadowOf(app).nextStartedService.getStringExtra("songURL"))
        assertEquals("Rec", player.text { it.title })
        assertEquals("Recker", player.text { it.artist })
    }

    @Test
    fun aNullSongRecommendationStreamsNothing() {
        // The song exists on the server with null bytes.
        server.addSong("rec.mp3", "Rec", "Recker", 180, null)
        val player = startApp().openDemo(base)

        player.requireView().findViewById<View>(R.id.button_get_recommendation).performClick()
        waitUntil("the recommendation") { count("/current-recommendation") == 1 }
        // One more second of clock lets any follow-up fire before the checks.
        idleFor(1_000)

        assertNull(shadowOf(app).nextStartedService)
        assertEquals(0, count("/listening"))
    }

    @Test
    fun pollAsksForAListenedSongAndTheAppUploadsItRetryingAfter6sOn503() {
        // A pattern of 3 000 bytes, so the uploaded file can be compared byte for byte.
        val bytes = ByteArray(3_000) { it.toByte() }
        val activity = startApp()
        putSongOnPhone("Local", "Artist", bytes)
        val player = activity.openDemo(base)
        serviceForBind()
        player.tapSong(0)
        waitUntil("the listen announced and its id taken") { player.controller.listenedSongs.singleOrNull()?.song_id == 1 }
        // From here the server answers uploads with 503.
        server.uploadsUnavailable = true

        // The poll at 30 s asks for the listened song, which starts the first upload.
        idleFor(30_000)
        waitUntil("the upload") { count("/upload") == 1 }
        server.uploadsUnavailable = false
        // At 5.9 s after the 503 no retry has fired; the real sleep lets any early request land
        // before counting.
        idleFor(5_900)
        Thread.sleep(200)
        assertEquals(1, count("/upload"))
        // These last 100 ms reach 6 s, when the retry goes out and now succeeds.
        idleFor(100)
        waitUntil("the retried upload") { server.fileOf(1) != null }
        assertArrayEquals(bytes, server.fileOf(1))
    }

    @Test
    fun anUploadAnswered413IsNotRetried() {
        val activity = startApp()
        // 10 * 1024 * 1024 + 1 = 10 485 761 bytes, which the server answers with 413.
        putSongOnPhone("Huge", "Artist", ByteArray(10 * 1024 * 1024 + 1))
        val player = activity.openDemo(base)
        serviceForBind()
        player.tapSong(0)
        waitUntil("the listen announced and its id taken") { player.controller.listenedSongs.singleOrNull()?.song_id == 1 }

        idleFor(30_000)
        waitUntil("the upload") { count("/upload") == 1 }
        // 29 s more, still before the next poll, must bring no second upload and no stored file.
        idleFor(29_000)
        Thread.sleep(300)
        assertEquals(1, count("/upload"))
        assertEquals(null, server.fileOf(1))
    }

    @Test
    fun radioModeShowsTheRadioViewRefreshesEvery10sAndSendsRatings() {
        val id = server.addSong("rec.mp3", "Rec", "Recker", 180, ByteArray(10))
        val player = startApp().openDemo(base)
        // Turning the switch on sends the radio vote.
        player.requireView().findViewById<SwitchCompat>(R.id.radio_mode).isChecked = true
        waitUntil("the vote") { count("/radio") == 1 }

        // The next poll, at 30 s, switches the screen to the radio view.
        idleFor(30_000)
        waitUntil("the radio view") { player.requireView().findViewById<View>(R.id.groupRadio).visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, player.requireView().findViewById<View>(R.id.groupLocal).visibility)
        waitUntil("the recommendation") { player.text { it.title } == "Rec" }
        // In radio mode the recommendation is shown without starting the service to stream it.
        assertNull(shadowOf(app).nextStartedService)
        val fetched = count("/current-recommendation")
        // Ten seconds of clock bring exactly one more recommendation request.
        idleFor(10_000)
        waitUntil("the refresh") { count("/current-recommendation") == fetched + 1 }

        val bar = player.requireView().findViewById<RatingBar>(R.id.radioModeRatingBar)
        // The listener is called directly with fromUser true, as if the user had given 4 stars.
        bar.onRatingBarChangeListener.onRatingChanged(bar, 4f, true)
        waitUntil("the rating") { server.ratingsOf(id) == listOf(4f) }
    }

    @Test
    fun failedPollsAreRetriedAfter3sAndTheFifthFailureInARowDisconnects() {
        val player = startApp().openDemo(base)
        // With the server down, every poll fails.
        server.stop()
        val disconnected = player.requireView().findViewById<View>(R.id.textViewDisconnected)

        idleFor(30_000)
        val firstPoll = SystemClock.uptimeMillis()
        Thread.sleep(500)
        idleFor(100)
        // About 0.6 s after the first failure the screen must not yet show the disconnect.
        assertEquals(View.INVISIBLE, disconnected.visibility)
        waitUntil("the disconnect", stepMillis = 100) { disconnected.visibility == View.VISIBLE }
        // four retries, 3 s apart, long before the next regular poll
        assertTrue(SystemClock.uptimeMillis() - firstPoll in 12_000 until 30_000)
        // After the disconnect, polling is switched off.
        assertTrue(!player.controller.pleasePoll)
    }

    @Test
    fun getRecommendationDownloadsAMissingSongPlaysItAndUpdatesTheList() {
        // The phone holds only another song ("Local", 100 bytes), so the recommended one must be
        // downloaded.
        val bytes = ByteArray(500) { 7 }
        val id = server.addSong("rec.mp3", "Rec", "Recker", 180, bytes)
        val activity = startApp()
        putSongOnPhone("Local", "Artist", bytes.copyOf(100))
        val player = activity.openDemo(base)
        val service = serviceForBind()

        player.lifecycleScope.launch { player.controller.getRecommendation() }
        waitUntil("the download") { server.listensOf(id) == 1 }
        service.deliverStart()

        val list = player.requireView().findViewById<RecyclerView>(R.id.recyclerview)
        assertTrue(list.adapter!!.itemCount > 1)
        assertEquals("Rec", player.text { it.title })
        val resolver = app.contentResolver
        // The stored song's uri points to the copy saved into MediaStore, whose bytes must match
        // the server's.
        val uri = StorageUtil(app).loadSong()!!.uri!!
        assertArrayEquals(bytes, resolver.openInputStream(android.net.Uri.parse(uri))!!.use { it.readBytes() })
        // Two audio rows: "Local" and the downloaded song.
        resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { assertEquals(2, it.count) }
        resolver.query(android.net.Uri.parse(uri), arrayOf(MediaStore.Audio.Media.DURATION), null, null, null)!!.use {
            it.moveToFirst()
            // The duration of 180 s is stored as 180 000 ms.
            assertEquals(180_000, it.getInt(0))
        }
    }

    @Test
    fun aDownloadedRecommendationFillsAnEmptyList() {
        val id = server.addSong("rec.mp3", "Rec", "Recker", 180, ByteArray(10))
        val player = startApp().openDemo(base)
        serviceForBind()

        player.lifecycleScope.launch { player.controller.getRecommendation() }
        waitUntil("the download") { server.listensOf(id) == 1 }

        // No song was put on the phone, so a non-empty list can only come from the download.
        assertTrue(player.requireView().findViewById<RecyclerView>(R.id.recyclerview).adapter!!.itemCount > 0)
    }

    @Test
    fun aRecommendationWhoseDownloadKeepsFailingIsGivenUpAtTheDisconnect() {
        server.addSong("rec.mp3", "Rec", "Recker", 180, ByteArray(10))
        val player = startApp().openDemo(base)

        val waiting = player.lifecycleScope.launch { player.controller.getRecommendation() }
        awaitPosted()
        server.stop() // the recommendation's answer is posted, its download will fail
        // The waiting call only ends once repeated failures lead to the disconnect checked below.
        waitUntil("the wait given up", stepMillis = 100) { waiting.isCompleted }

        assertEquals(View.VISIBLE, player.requireView().findViewById<View>(R.id.textViewDisconnected).visibility)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aFailedRecommendationRequestIsAskedAgain() {
        val id = server.addSong("rec.mp3", "Rec", "Recker", 180, ByteArray(10))
        val player = startApp().openDemo(base)
        serviceForBind()
        // The server is down before the click, so the first recommendation request fails.
        server.stop()

        player.requireView().findViewById<View>(R.id.button_get_recommendation).performClick()
        awaitPosted()
        idle() // the failure, which retries in 3 s
        server.start()
        // Three seconds of clock fire the retry, which reaches the restarted server.
        idleFor(3_000)
        waitUntil("the announcement") { server.listensOf(id) == 1 }
        assertEquals("$base/song/$id/download", shadowOf(app).nextStartedService.getStringExtra("songURL"))
    }
}
