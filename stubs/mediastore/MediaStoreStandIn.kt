/**
 * Stand-in for the platform's media store under Robolectric: it hands everything on to Robolectric's
 * FakeMediaProvider and adds only the platform's default artist "<unknown>" to a song inserted
 * without one (the media scanner's answer; FakeMediaProvider leaves it null). Registered for the
 * authority "media" by the tests and the start.
 */
package mediastore

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.fakes.FakeMediaProvider

class MediaStoreStandIn : ContentProvider() {

    private val media = FakeMediaProvider()

    override fun onCreate(): Boolean {
        media.attachInfo(context, null)
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (values != null && values.getAsString(MediaStore.Audio.Media.ARTIST) == null) {
            values.put(MediaStore.Audio.Media.ARTIST, "<unknown>")
        }
        return media.insert(uri, values)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        media.query(uri, projection, selection, selectionArgs, sortOrder)

    override fun getType(uri: Uri): String? = media.getType(uri)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = media.delete(uri, selection, selectionArgs)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        media.update(uri, values, selection, selectionArgs)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = media.openFile(uri, mode)
}
