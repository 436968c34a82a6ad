package com.example.androidapp_slr

import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Calendar

/**
 * A storage manager for all songs on the device
 *
 * @constructor Create empty Storage manager
 */
class StorageManager (private val connectedFragment: BasicMusicPlayer) {
    /**
     * Songs found on the device or written by this class. It only grows, because getAudioList adds
     * without clearing. Duplicates merge by Song.equals.
     */
    private val mySongs: MutableSet<Song> = mutableSetOf()

    /**
     * Creates an empty Song
     *
     * @return An empty Song
     */
    fun createNullSong() : Song {
        // song_id 0 and title "nullSong" tell getEqualSong callers that nothing matched.
        return Song(0, "", "nullSong", "", 0)
    }

    /**
     * Converts an MediaStore content uri to a ByteArray
     *
     * @param contentUri The content uri
     * @param size The size of the file
     * @return A ByteArray of the content of contentUri, null if contentUri is invalid
     */
    fun getByteArrayFromMediaStoreUri(contentUri: Uri, size: Int) : ByteArray? {
        // Null when the fragment has no activity, and the method then returns null.
        val cResolver = connectedFragment.activity?.contentResolver
        val iStream = cResolver?.openInputStream(contentUri)
        if (iStream != null) {
            val outputStream = ByteArrayOutputStream()
            // read bytes
            val bytesArray = ByteArray(size)
            // add to bytes array; a single read may return fewer bytes than requested
            var offset = 0
            // Reads until size bytes are in or the stream ends. If the file is shorter than size,
            // the tail of the array stays zero.
            while (offset < size) {
                val read = iStream.read(bytesArray, offset, size - offset)
                if (read < 0) break
                offset += read
            }
            outputStream.close()
            iStream.close()
            return bytesArray
        }
        return null
    }

    /**
     * Returns the Song with equal properties as a given Song
     *
     * @param song - gibt die Song-Instanz zurück von mySongs, die gleich zu [song] ist, eine NullSong, wenn in mySongs
     * kein zu song gleiches Song-Objekt existiert
     * @return the Song with equal properties as [song]
     */
    fun getEqualSong(song: Song) : Song {
        // Returns the first match. Through the -1 wildcard in Song.equals, several entries can
        // match one song.
        val listOfEquals: List<Song> = mySongs.filter { s -> s == song }
        if (listOfEquals.isEmpty())
            return createNullSong()
        return listOfEquals[0]
    }

    /**
     * Checks if a file is locally saved on the device
     *
     * @param song - song with information traits
     * @param refreshList - Should the list be refreshed
     * @return true, if the song is already in storage (if it is non-null)
     */
    fun fileAlreadyInStorage(song: Song, refreshList: Boolean = false) : Boolean {
        // Refreshing adds whatever MediaStore returns to mySongs. Songs no longer on the device
        // are never removed.
        if (refreshList)
            this.getAudioList()

        for (s: Song in this.mySongs) {
            if (s == song) {
                // Copies the stored content URI onto the caller's song so that song can be opened
                // afterwards.
                song.uri = s.uri
                return true
            }
        }
        return false
    }

    /**
     * @property mySongs
     */
    fun getMySongs() : Set<Song> {return mySongs}

    /**
     * @return A List of all Songs on the device
     */
    fun getAudioList() : List<Song> {
        val audioList = mutableListOf<Song>()
        // From Android Q on, the external volume is requested by name. Earlier versions use the
        // fixed external URI.
        val collection =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Audio.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL
                )
            } else {
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            }

        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.SIZE,
        )

        // Only mp3 audio files
        val selection = "${MediaStore.Audio.Media.MIME_TYPE} == ?"
        val selectionArgs = arrayOf("audio/mpeg")

        connectedFragment.requireContext().contentResolver.query(
            collection,
            projection,
            selection,
            selectionArgs,
            null,
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val displayNameColumn =
                cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
            val titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)

            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                val filename = cursor.getString(displayNameColumn)
                val title = cursor.getString(titleColumn)
                val interpret = cursor.getString(artistColumn)
                // DURATION is in milliseconds. Integer division truncates to whole seconds, so
                // 215900 gives 215.
                val duration = cursor.getInt(durationColumn) / 1000
                val size = cursor.getInt(sizeColumn)

                // Built on EXTERNAL_CONTENT_URI on every API level, the same base that
                // writeBytesToSongFile inserts into.
                val contentUri: Uri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    id
                )

                // Stores column values and the contentUri
                val song = Song(-1, filename, title, interpret, duration)
                song.size_in_bytes = size
                song.uri = contentUri.toString()

                // A second check beyond the MIME filter. The suffix match is case-sensitive, so
                // ".MP3" files are skipped.
                if (filename.endsWith(".mp3")) // only accept mp3 files
                    audioList.add(song)
            }
        }
        // Klasse ändert die hashcodefunktion nicht, wenn sich ein mitglied verändert
        // => Deswegen nur ein Set möglich ohne Reimplementation der equals und hashcode-Methoden
        mySongs.addAll(audioList)

        return audioList
    }

    /**
     * Writes a list of bytes to a local song file
     *
     * @param song Beinhaltet von außen bestimmbare Traits wie Title, Interpretor etc.
     * @param input Beinhaltet die Bytes der Datei
     */
    fun writeBytesToSongFile(input: ByteArray, song: Song): Boolean {
        // Without mounted external storage, no MediaStore record is created and the method returns
        // false.
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            return false
        }

        val audioDetails = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, song.filename)
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
            // The song's length is in seconds, the column's in milliseconds.
            put(MediaStore.Audio.Media.DURATION, song.length * 1000)
            put(MediaStore.Audio.Media.DATE_ADDED, Calendar.getInstance().timeInMillis / 1000)
        }

        val cResolver = connectedFragment.requireContext().contentResolver

        var stream: OutputStream? = null
        var uri: Uri? = null

        try {
            val audiocollection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            // Both null results become IOExceptions, so the single catch returns false for either
            // failure.
            uri = cResolver.insert(audiocollection, audioDetails)
                ?: throw IOException("Failed to create new MediaStore record.")

            stream = cResolver.openOutputStream(uri) ?: throw IOException("Failed to get output stream.")

            stream.write(input)
            stream.flush()
        } catch (e: Exception) {
            e.printStackTrace()
            // A record that got no file is removed again.
            uri?.let { cResolver.delete(it, null, null) }
            return false
        } finally {
            // Runs on success and failure alike, so an opened stream is always closed.
            stream?.close()
        }

        // Reached only after a successful write, so uri is non-null here. Adding the song lets
        // fileAlreadyInStorage find it without a refresh.
        song.uri = uri.toString()
        mySongs.add(song)
        return true
    }
}
