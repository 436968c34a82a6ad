/*
 * Connects a music player fragment to a song server through APIClient: it fetches recommendations
 * and then downloads or streams them, announces what is being listened to, uploads listened files
 * that a poll asks for, and follows the server's radio mode. Every request is an asynchronous
 * Retrofit call. getRecommendation and streamRecommendation send the request, then check the
 * shared field currentRecommendation every 50 ms until a callback fills or clears it. Failed
 * callbacks go through failureRoutine, which counts failures across all request kinds, retries by
 * name after an optional delay and disconnects once the count passes four. Any successful response
 * resets the count. songToIndexMap holds the server id for each known Song and is used to stamp
 * song_id before announcing a song or sending feedback.
 */
package com.example.androidapp_slr

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URL

class ConnectedController(private val connectedFragment: BasicMusicPlayer) {

    private val apiClient: APIClient = APIClient(connectedFragment)
    /**
     * (Math.random() * 10000).toInt() gives a client id from 0 to 9999. It is sent with
     * recommendation, poll, listen-post, radio-vote and feedback requests, but not with downloads
     * or uploads.
     */
    private val cuuid = (Math.random() * 10000).toInt()
    val storageManager = StorageManager(connectedFragment)
    /**
     * Filled by announceListening. On each poll, every song in this set that equals an entry in
     * the poll's song list is uploaded again.
     */
    val listenedSongs = mutableSetOf<Song>()
    /**
     * Shared by the callbacks and the wait loops. null means no answer yet, or that the download
     * failed for good.
     */
    private var currentRecommendation: Song? = null
    private var currentSong: Song? = null
    /**
     * Maps a Song to its server id. The recommendation callback and the listen-post callback add
     * entries. getIndexOfSong returns -1 for songs that are missing.
     */
    private var songToIndexMap: MutableMap<Song, Int> = HashMap()
    /**
     * Counts failures in a row across every request kind. It is reset only by successRoutine.
     */
    private var failures = 0

    //Radio mode
    var radioModeOnServer : Boolean = false
        /**
         * Changed only by processPollSonglist when a poll reports a different radio status.
         */
        private set
    var isPolling : Boolean = false
    var inRadioMode : Boolean = false
    /**
     * Every assignment sends the vote to the server, even when the value does not change. The
     * current value is also attached to each listen post.
     */
    var radioVote : Boolean = false
        set(vote) {
            field = vote
            apiClient.sendRadioVote(cuuid, vote)
        }
    /**
     * The no-argument Handler is bound to the Looper of the thread that creates this controller.
     * It reschedules refreshRecommendationRadioMode.
     */
    private val radioModeHandler: Handler = Handler()

    private val REFRESH_RECOMMENDATION_RADIO_DELAY : Long = 10000

    //Failures/Timeouts
    private val TIMEOUT_DELAY : Long = 3000
    private val UPLOAD_LIMIT_DELAY : Long = 6000
    /**
     * Gate for getPoll. While it is false, no poll request is sent, even from a retry, and the
     * loop in startRegularPolling ends the next time it wakes.
     */
    var pleasePoll = false
    private val EXTRA_PARAM_NEXT_RECOMMENDATION = "com.example.androidapp_slr.extra_NEXT_RECOMMENDATION"
    private val BROADCAST_FROM_CC = "com.example.androidapp_slr.broadcast_from_CC"
    private val EXTRA_PARAM_B = "com.example.androidapp_slr.extra.PARAM_B"

    fun setCurrentSong(song: Song?) {
        currentSong = song
    }

    fun setBaseURLusingIP(ip: String) {
        apiClient.setBaseURLusingIP(ip)
    }

    fun setBaseURL(ip: String) {
        apiClient.set_BASE_URL(ip)
    }

    fun get_BASE_URL(): String {
       return apiClient.get_BASE_URL()
    }

    /**
     * Returns 3000 ms for a SocketTimeoutException, or for a ConnectException whose message is
     * "Connection timed out" or starts with "Failed to connect to ". Every other error returns 0,
     * so the retry runs at once. Example: ConnectException("Failed to connect to host") gives a
     * 3000 ms delay.
     */
    private fun timeoutHandler(t: Throwable): Long {
        var timeoutDelay: Long = 0
        if(t is SocketTimeoutException
            || (t is ConnectException && (t.message == "Connection timed out" || t.message?.startsWith("Failed to connect to ") == true))
        ) {
            Log.d("SLR - ConnectedController","Connection timed out, initiating delay before retrying...")
            timeoutDelay = TIMEOUT_DELAY
        }
        return timeoutDelay
    }

    private fun successRoutine() {
        // Client was successful (but not necessarily server)
        // -> If respond was successful -> reset failures
        failures = 0
    }

    /**
     * repeatFun names the request to send again. A name with no matching branch only waits.
     * Example: when failures is 4, one more failure makes it 5, which is more than 4, so the
     * controller disconnects and does not retry. The retry coroutine runs in the fragment's
     * lifecycleScope, so it is dropped if that scope is cancelled.
     */
    private fun failureRoutine(repeatFun : String, song: Song? = null, delayInMillis: Long = 0) {
        debugMessage("Failure routine started: $repeatFun\n")
        if (repeatFun != "upload_unavailable") {
            failures++
        }

        if (failures > 4) {
            debugMessage("Failure routine initiates disconnect\n")
            // Ends a wait in getRecommendation for a download that will not come.
            currentRecommendation = null
            connectedFragment.disconnect()
        } else {
            connectedFragment.lifecycleScope.launch {
                if (delayInMillis > 0) {
                    delay(delayInMillis)
                }
                when (repeatFun) {
                    "recommendation" -> {
                        // Ask again; the waiting loop ends with the answer
                        apiClient.getRecommendation(cuuid, getRecommendationCallback())
                    }
                    "upload" -> {
                        // An "upload" or "listenPost" retry called without a song does nothing.
                        song?.let {
                            upload(it)
                        }
                    }
                    "poll" -> {
                        getPoll()
                    }
                    "listenPost" -> {
                        song?.let {
                            // Re-announce the listening event for the song
                            announceListening(it)
                        }
                    }
                    "download" -> {
                        // Retry downloading the song
                        downloadSong(song)
                    }
                }
            }
        }
    }

    /**
     * Each call builds a new callback object. A successful response with a null body leaves
     * currentRecommendation null, so the wait loop goes on. A new song is mapped to its own
     * song_id, and a song that is already mapped keeps its entry.
     */
    private fun getRecommendationCallback() : Callback<Song> = object : Callback<Song> {
        override fun onResponse(call: Call<Song>, response: Response<Song>) {
            Log.d("SLR - ConnectedController", "getRecommendation (Debug) " + "onResponse()")
            if (response.isSuccessful) {
                successRoutine()
                Log.d("SLR - ConnectedController", "getRecommendation (Debug): successful")
                currentRecommendation = response.body()
                val recSong: Song? = currentRecommendation
                if (!songToIndexMap.containsKey(recSong)) {
                    recSong?.let{songToIndexMap.put(it, it.song_id)}
                }
                debugMessage("successful recommendation request: " + recSong?.song_id + "\n")
            } else {
                Log.d("SLR - ConnectedController", "getRecommendation (Debug): not successful, (Code " + response.code() + ")")
                failureRoutine("recommendation")
            }
        }

        override fun onFailure(call: Call<Song>, t: Throwable) {
            Log.d("SLR - ConnectedController", "getRecommendation (Debug) " + "onFailure()\n$t")
            failureRoutine("recommendation", delayInMillis = timeoutHandler(t))
        }
    }

    /**
     * Trace: the recommendation arrives. If its file is already stored, the song is played with
     * downloadedNew false. If not, the download starts, the loop waits until storage has the file,
     * the song is swapped for the stored equal song (which has a URI), and it is played with
     * downloadedNew true. A 404 or a failed write clears currentRecommendation, so nothing is
     * played.
     */
    suspend fun getRecommendation() {
        currentRecommendation = null    //Reset current recommendation
        var downloadedNew: Boolean = false

        apiClient.getRecommendation(cuuid, getRecommendationCallback())

        // The wait runs in the fragment's scope, not in the caller's. job.join() below makes the
        // caller suspend until the wait ends.
        val job = connectedFragment.lifecycleScope.launch {
            debugMessage("Launched wait for recommendation\n")
            // Ends only when a callback stores a recommendation or the lifecycle scope is
            // cancelled. A failed recommendation request is reissued by failureRoutine.
            while (currentRecommendation == null) {
                delay(50)
            }
            debugMessage("Received recommendation\n")
            val song = currentRecommendation
            if (song != null) {
                // 1. If call returns a recommendation -> Check storage first if file exists?
                if (fileAlreadyInStorage(song)) {
                    debugMessage("File of song with id ${song.song_id} already in storage\n")
                    // 2. if already in storage play track
                } else {
                    // 2. if not in storage download the file
                    downloadedNew = true
                    debugMessage("Need to download new recommendation with song_id: ${song.song_id}\n")
                    // Returns false only for a null song or a null-song (id 0). In that case the
                    // recommendation is cleared instead of waiting for a download that never
                    // started.
                    val songNotNull : Boolean = downloadSong(song)
                    if (songNotNull) {
                        // Store object (song) with correct uri in storage. A download that fails for
                        // good clears currentRecommendation, which ends the wait.
                        while (currentRecommendation != null && !fileAlreadyInStorage(song)) {
                            delay(50)
                        }

                        // Wait for, then rebuild currentRecommendation Object, set URI
                        // -> the downloaded file has an URI -> this song has an URI -> the recommendation needs to have an URI as well but i don't see an easy way to update the currentRecommendation object...
                        // temporal solution: assign equal object (has same id and filename)

                        currentRecommendation = currentRecommendation?.let { storageManager.getEqualSong(it) }
                        debugMessage("Download of recommendation finished\n")
                    } else {
                        currentRecommendation = null
                    }
                }
            }
        }
        job.join()
        // null here means there was no recommendation, the download failed, or the equal-song
        // lookup returned nothing.
        if (currentRecommendation != null) {
            connectedFragment.playRecommendation(currentRecommendation!!, downloadedNew)
        }
    }

    /**
     * Like getRecommendation, but nothing is stored as a file. A download URL is built from the
     * base URL, for example song_id 42 gives "<base>/song/42/download". The id and URL are saved
     * in StorageUtil, the URL is streamed, and the song is shown and announced.
     */
    suspend fun streamRecommendation() {
        currentRecommendation = null
        var currentRecommendationURL: URL? = null

        apiClient.getRecommendation(cuuid, getRecommendationCallback())

        val job = connectedFragment.lifecycleScope.launch {
            debugMessage("Launched wait for recommendation\n")
            // A recommendation cleared by a failing download callback cannot happen here, because
            // no download is started. The loop ends only when a recommendation is stored.
            while (currentRecommendation == null) {
                delay(50)
            }
            debugMessage("Received recommendation\n")
            val song = currentRecommendation
            if (song != null) {
                val songURL : String = apiClient.get_BASE_URL() + "/song/" + song.song_id + "/download"

                debugMessage("streamRecommendation with URL: " + songURL)
                currentRecommendationURL = URL(songURL)
            }
        }
        job.join()
        // A song with id 0 marks "no song". Its URL is built but then ignored.
        if (currentRecommendation != null && !isNullSong(currentRecommendation!!)) {
            val storage = connectedFragment.activity?.applicationContext?.let { StorageUtil(it) }
            storage?.storeSongID(currentRecommendation!!.song_id)
            storage?.storeSongURL(currentRecommendationURL.toString())
            // In radio mode no stream is started here, but the info is still shown and the song is
            // still announced.
            if (!inRadioMode) {
                connectedFragment.streamAudio(currentRecommendationURL!!)
            }
            connectedFragment.displayStreamingInfo(currentRecommendation!!)
            announceCurrentStreaming(currentRecommendation!!)
        }
    }

    /**
     * A null body gives an empty array. bytes() reads the whole body into memory.
     */
    private fun writeResponseBodyToByteArray(body: ResponseBody?): ByteArray {
        if (body == null) {
            return ByteArray(0)
        }

        return body.bytes()
    }

    /**
     * song is captured so a retry can download the same file again. Clearing currentRecommendation
     * on a failed write or a 404 ends the wait in getRecommendation, and the later
     * currentRecommendation?.let then plays nothing.
     */
    private fun getDownloadSongCallback(song: Song) : Callback<ResponseBody> = object : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            Log.d("SLR - ConnectedController", "downloadSong (Debug) " + "onResponse()")
            if (response.isSuccessful) {
                successRoutine()
                Log.d("SLR - ConnectedController", "downloadSong (Debug): successful")
                val serverFile: ByteArray = writeResponseBodyToByteArray(response.body())
                // A file that cannot be stored ends the wait for it in getRecommendation.
                if (!storageManager.writeBytesToSongFile(serverFile, song)) currentRecommendation = null
                debugMessage("File received\n")
            } else {
                val error_code = response.code()
                when (error_code) {
                    // 404 is neither counted as a failure nor retried; it ends the wait for the file.
                    404 -> {
                        Log.d("SLR - ConnectedController", "downloadSong (Debug): Code: $error_code - File not found")
                        currentRecommendation = null
                    }

                    else -> {
                        // Handle bad responses
                        failureRoutine("download", song)
                        Log.d("SLR - ConnectedController", "downloadSong (Debug): not successful, (Code: $error_code)")
                    }
                }
            }
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            Log.d("SLR - ConnectedController", "downloadSong (Debug): onFailure()\n$t")
            //Handle Exceptions
            failureRoutine("download", song, timeoutHandler(t))
        }
    }

    /**
     * The server may answer with a Song that has a different id. In that case the posted song is
     * given the new id and mapped to it. A null body or a reply with id 0 leaves the song as it
     * is.
     */
    private fun getListenPostCallback(p_song: Song) : Callback<Song> = object : Callback<Song> {
        override fun onResponse(call: Call<Song>, response: Response<Song>) {
            Log.d("SLR - ConnectedController", "defaultListenPost (Debug) " + "onResponse()")
            if (response.isSuccessful) {
                successRoutine()
                debugMessage("Successfully announced listening song with id: ${p_song.song_id}" + "\n")

                Log.d("SLR - ConnectedController", "defaultListenPost (Debug): successful")
                val serverResponse: Song? = response.body()
                if (serverResponse != null && !isNullSong(serverResponse)) {
                    debugMessage("Changing song id for song ${p_song.song_id} to ${serverResponse.song_id}" + "\n")
                    // The song_id is changed first, so the map entry stores the song with its new
                    // id.
                    p_song.song_id = serverResponse.song_id
                    songToIndexMap.put(p_song, serverResponse.song_id)
                }
                debugMessage("$serverResponse" + "\n")
            } else {
                Log.d("SLR - ConnectedController", "defaultListenPost (Debug): not successful (Code " + response.code() + ")")
                // Handle bad responses
                failureRoutine("listenPost", p_song)

            }
        }

        override fun onFailure(call: Call<Song>, t: Throwable) {
            Log.d("SLR - ConnectedController", "defaultListenPost (Debug): onFailure()\n$t")
            // Handle exceptions
            failureRoutine("listenPost", p_song, delayInMillis = timeoutHandler(t))
        }
    }

    /**
     * While inRadioMode is true, this method broadcasts an intent asking for the next
     * recommendation and schedules itself again 10 s later. The chain stops on the first run that
     * finds inRadioMode false.
     */
    private fun refreshRecommendationRadioMode() {
        if (inRadioMode) {
            Log.d("SLR - ConnectedController", "refreshRecommendationRadioMode()")
            val intent = Intent(BROADCAST_FROM_CC)
            intent.putExtra(EXTRA_PARAM_B, EXTRA_PARAM_NEXT_RECOMMENDATION)
            connectedFragment.activity?.sendBroadcast(intent)
            //Send callback to reload recommendation pool
            radioModeHandler.postDelayed({
                refreshRecommendationRadioMode()
            }, REFRESH_RECOMMENDATION_RADIO_DELAY)
        }
    }

    /**
     * If song_list is null, ?.any gives null, which is not true, so nothing is uploaded. Songs are
     * matched with ==, so what counts as a match depends on Song equality.
     */
    private fun processPollSonglist(songListAndStatus: SongListAndRadioStatus) {
        debugMessage("Processing songlist (from poll)" + "\n")

        //Upload every listened song that appears in the songlist of the poll
        for (listenedSong in listenedSongs) {
            if (songListAndStatus.song_list?.any{it == listenedSong} == true) {
                upload(listenedSong)
            }
        }
        // If radio mode has changed read status and refresh radio callbacks
        if (radioModeOnServer != songListAndStatus.radioMode) {
            radioModeOnServer = songListAndStatus.radioMode
            connectedFragment.changeToFromRadioModeView(radioModeOnServer)
            refreshRecommendationRadioMode()
            debugMessage("Processing radioModeStatus (from poll), changed it to $radioModeOnServer" + "\n")
        }
    }

    //Test/Mock function - run Tests of poll
    fun testProcessSongList(songlist: SongListAndRadioStatus) {
        processPollSonglist(songlist)
    }

    private fun getPollCallback() : Callback<SongListAndRadioStatus> = object : Callback<SongListAndRadioStatus> {
        override fun onResponse(call: Call<SongListAndRadioStatus>, response: Response<SongListAndRadioStatus>) {
            Log.d("SLR - ConnectedController", "getPoll (Debug) " + "onResponse()")
            if (response.isSuccessful) {
                successRoutine()
                Log.d("SLR - ConnectedController", "getPoll (Debug): successful")
                val songListAndStatus: SongListAndRadioStatus? = response.body()
                debugMessage("Received poll" + "\n")

                // A body without a song list is skipped completely, including its radio status.
                if (songListAndStatus != null && songListAndStatus.song_list != null) {
                    processPollSonglist(songListAndStatus)
                }
            } else {
                Log.d("SLR - ConnectedController", "getPoll (Debug): not successful, (Code " + response.code() + ")")
                failureRoutine("poll")
            }
        }

        override fun onFailure(call: Call<SongListAndRadioStatus>, t: Throwable) {
            Log.d("SLR - ConnectedController", "getPoll (Debug): onFailure()\n$t")
            //Handle Exceptions
            failureRoutine("poll", delayInMillis = timeoutHandler(t))
        }
    }

    /**
     * 400 and 413 are only logged: they are not retried and not counted as failures. 503 is
     * retried after 6 s and counted. Any other error code is retried at once.
     */
    private fun getUploadFileCallback(originSong : Song) : Callback<ResponseBody> = object : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            Log.d("SLR - ConnectedController", "uploadSampleFile (Debug) " + "onResponse()")
            if (response.isSuccessful) {
                successRoutine()
                Log.d("SLR - ConnectedController", "uploadSampleFile (Debug): successful")
                debugMessage("Server received uploaded file with id: ${originSong.song_id}" + "\n")
            } else {
                val responseCode = response.code()
                when (responseCode) {
                    //HTTP_BAD_REQUEST
                    400 -> Log.d("SLR - ConnectedController", "uploadSampleFile (Debug): Code $responseCode - Probably: File already uploaded")
                    //Payload too large
                    413 -> Log.d("SLR - ConnectedController", "uploadSampleFile (Debug): Code $responseCode - File too big (max 10MB)")
                    // Service Temporarily Unavailable
                    503 -> {
                        Log.d("SLR - ConnectedController", "uploadSampleFile (Debug): 503 Service Temporarily Unavailable. Trying again later. ")
                        failureRoutine("upload", originSong, UPLOAD_LIMIT_DELAY)
                    }
                    else -> {
                        Log.d("SLR - ConnectedController", "uploadSampleFile (Debug): not successful (Code: $responseCode)")
                        /*If this happens something is wrong with the request format*/
                        failureRoutine("upload", originSong)
                    }
                }
            }
        }
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            Log.d("SLR - ConnectedController", "uploadSampleFile (Debug): onFailure()\n$t")
            failureRoutine("upload", originSong, timeoutHandler(t))
        }
    }

    /**
     * id 0 marks the null-song, meaning "no song". Downloads and streaming skip it.
     */
    private fun isNullSong(song: Song) : Boolean {
        if (song.song_id == 0) {
            return true
        }
        return false
    }

    private fun fileAlreadyInStorage(song: Song): Boolean {
        // Check if file is already in storage
        debugMessage("Checking whether file already in storage song_id: ${song.song_id}" + "\n")

        if (storageManager.fileAlreadyInStorage(song)) {
            return true
        } else {
            return false
        }
    }

    /**
     * Also called by the "poll" retry. Because of the guard, a retry sends nothing once pleasePoll
     * is false.
     */
    private fun getPoll() {
        if (pleasePoll) //non-stop polling
        {
            debugMessage("Requesting poll" + "\n")
            apiClient.getPoll(cuuid, getPollCallback())
        }
    }

    /**
     * The id is looked up in songToIndexMap and overwrites song_id before the post. A song that is
     * not in the map is posted with id -1. The song is added to listenedSongs so that a later poll
     * can ask for its upload.
     */
    fun announceListening(song: Song) {
        // Need to get s_id from index of song in recommendation pool list
        val songId : Int = getIndexOfSong(song)

        debugMessage("announcing listening song with id ${songId}, found for: ${song.title}" + "\n")

        listenedSongs.add(song)
        song.song_id = songId
        currentSong = song
        apiClient.defaultListenPost(cuuid, song, radioVote, getListenPostCallback(song))
    }

    /**
     * Same as announceListening, except that the song is not added to listenedSongs, so polls
     * never upload a streamed song.
     */
    fun announceCurrentStreaming(song: Song) {
        // Need to get s_id from index of song in recommendation pool list
        val songId = getIndexOfSong(song)
        debugMessage("announcing streaming song with id ${songId}, found for: ${song.title}" + "\n")

        song.song_id = songId
        currentSong = song
        apiClient.defaultListenPost(cuuid, song, radioVote, getListenPostCallback(song))
    }

    //call it once to start
    fun startRegularPolling() {
        debugMessage("Starting regular polling" + "\n")
        pleasePoll = true
        connectedFragment.lifecycleScope.launch {
            isPolling = true
            delay(timeMillis = 30000)//Time between polls in millis
            while (pleasePoll) {
                getPoll()
                delay(timeMillis = 30000)
            }
            debugMessage("Stopping regular polling" + "\n")
            isPolling = false
        }
    }

    /**
     * Songs without a URI are skipped. size_in_bytes bytes are read from the media-store URI. If
     * that read returns null, no request is sent and no failure is counted.
     */
    private fun upload(uploadSong: Song) {
        if (uploadSong.uri != null) {
            debugMessage("uploading song with id: ${uploadSong.song_id}" + "\n")
            // get byte array
            val byteArr: ByteArray? = storageManager.getByteArrayFromMediaStoreUri(Uri.parse(uploadSong.uri!!), uploadSong.size_in_bytes)

            byteArr?.let {apiClient.uploadFileByteArray(
                uploadSong.filename,
                it,
                uploadSong.song_id,
                getUploadFileCallback(uploadSong)
            )}
        }
    }

    fun getIndexOfSong(song: Song): Int {
        // -1 means the song is not known to the server.
        return songToIndexMap.getOrDefault(song, -1)
    }

    /**
     * true means only that the request was sent. The result arrives later through
     * getDownloadSongCallback, which writes the file to storage.
     */
    fun downloadSong(downloadSong: Song? = null): Boolean {
        if (downloadSong == null) {
            //Don't download the song
            return false
        } else if (isNullSong(downloadSong)) {
            debugMessage("Song to download was the null-song")
            return false
        } else {
            debugMessage("downloading song with id: ${downloadSong.song_id}" + "\n")
            //Download Song
            apiClient.downloadSong(downloadSong.song_id, getDownloadSongCallback(downloadSong))
            return true
        }
    }

    private fun debugMessage(text: String) {
        // "$this" adds the object's toString to the log tag, which tells instances apart.
        Log.d("SLR - $this", text)
    }

    /**
     * Sends the mapped id (-1 if the song is not mapped) instead of song_id. Does nothing while
     * there is no current song.
     */
    fun sendSongFeedback(stars: Float) {
        currentSong?.let {
            var index = getIndexOfSong(it)
            apiClient.sendSongFeedback(cuuid, index, stars)
        }
    }
}
