package com.example.androidapp_slr

import android.content.ComponentName
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import mediastore.MediaStoreStandIn
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** Runs what is posted to the main thread. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Advances the main thread's virtual time (coroutine delays, postDelayed). */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Waits for OkHttp's threads, moving the main looper's clock on by stepMillis a turn. */
fun waitUntil(what: String, stepMillis: Long = 10, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
        idleFor(stepMillis)
        Thread.sleep(10)
    }
    idle()
}

/** Runs what is due, then waits, without running it, until an answer is posted to the main thread. */
fun awaitPosted() {
    idle()
    val deadline = System.currentTimeMillis() + 5_000
    while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < deadline) Thread.sleep(10)
}

/** The platform's part: media store, mounted storage, media info for every song; then the launch. */
fun startApp(): MainActivity {
    Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200_000, 0) }
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** The fragment the nav host shows. */
fun MainActivity.screen(): Fragment =
    supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

/** Puts an mp3 on the phone as the platform would, returning its content uri. */
fun putSongOnPhone(title: String, artist: String, bytes: ByteArray): Uri {
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
        put(MediaStore.Audio.Media.DISPLAY_NAME, "$title.mp3")
        put(MediaStore.Audio.Media.TITLE, title)
        put(MediaStore.Audio.Media.ARTIST, artist)
        put(MediaStore.Audio.Media.DURATION, 200_000)
        put(MediaStore.Audio.Media.SIZE, bytes.size)
        put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
    })!!
    resolver.openOutputStream(uri)!!.use { it.write(bytes) }
    return uri
}

/** Types the address (or leaves the field empty) and taps the demo button. */
fun MainActivity.openDemo(address: String): BasicMusicPlayer {
    findViewById<EditText>(R.id.EditTextServerIP).setText(address)
    findViewById<Button>(R.id.onlineDemoBtn).performClick()
    idle()
    return screen() as BasicMusicPlayer
}

/** The controller that BasicMusicPlayer created. */
val BasicMusicPlayer.controller: ConnectedController
    get() = BasicMusicPlayer::class.java.getDeclaredField("connectedController").let {
        it.isAccessible = true
        it.get(this) as ConnectedController
    }

/** Builds the real MediaPlayerService and hands its binder to the app's next bindService. */
fun serviceForBind(): ServiceController<MediaPlayerService> {
    val app = RuntimeEnvironment.getApplication()
    val controller = Robolectric.buildService(MediaPlayerService::class.java).create()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, MediaPlayerService::class.java), controller.get().onBind(android.content.Intent()))
    return controller
}

/** Delivers the app's recorded startService intent to the service. */
fun ServiceController<MediaPlayerService>.deliverStart() {
    withIntent(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService).startCommand(0, 1)
    idle()
}

/** A finger's tap on the row at that position. */
fun RecyclerView.tapRow(position: Int) {
    idleFor(20) // a frame, so the rows are laid out
    val row: View = findViewHolderForAdapterPosition(position)!!.itemView
    val x = row.left + row.width / 2f
    val y = row.top + row.height / 2f
    val now = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
    dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
    idle()
}
