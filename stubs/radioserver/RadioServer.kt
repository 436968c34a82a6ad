/**
 * Stand-in for the radio server the app talks to (the real one is not to be had here): a small
 * in-memory server on the JDK's HttpServer that answers the endpoints of ApiService with the JSON
 * of Song, ListenPost, RadioVotePost and SongListAndRadioStatus. It keeps a song catalogue (ids
 * from 1, 0 is the null-song), the uploaded files, ratings, listens, each client's current song
 * and radio vote. Tests can steer it and look inside through the members below.
 */
package radioserver

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RadioServer(val port: Int = 8080) {

    private data class Song(
        @SerializedName("songid") val songId: Int = 0,
        @SerializedName("filename") val filename: String = "",
        @SerializedName("title") val title: String = "",
        @SerializedName("interpret") val interpret: String = "",
        @SerializedName("length") val length: Int = 0
    )
    private class ListenPost(@SerializedName("song") val song: Song? = null, @SerializedName("radio") val radio: Boolean = false)
    private class RadioVotePost(@SerializedName("radio") val radio: Boolean? = null)
    private class Poll(@SerializedName("please-upload") val songList: List<Song>, @SerializedName("radio-mode") val radioMode: Boolean)

    private class Entry(val song: Song) {
        var file: ByteArray? = null
        val ratings = mutableListOf<Float>()
        var listens = 0
        fun meanRating(): Float = if (ratings.isEmpty()) Float.NEGATIVE_INFINITY else ratings.average().toFloat()
    }

    private val lock = Any()
    private val gson = Gson()
    private val songs = LinkedHashMap<Int, Entry>()
    private val currentSongs = HashMap<Int, Int>()
    private val votes = HashMap<Int, Boolean>()
    private val log = mutableListOf<String>()
    private var server: HttpServer? = null

    /** When true, uploads answer 503 Service Temporarily Unavailable. */
    @Volatile var uploadsUnavailable = false

    /** "METHOD path" of each request received, oldest first. */
    val requests: List<String> get() = synchronized(lock) { log.toList() }

    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    fun stop() {
        server?.run { stop(0); (executor as? ExecutorService)?.shutdown() }
    }

    fun addSong(filename: String, title: String, interpret: String, length: Int, file: ByteArray?): Int = synchronized(lock) {
        val id = (songs.keys.maxOrNull() ?: 0) + 1
        songs[id] = Entry(Song(id, filename, title, interpret, length)).also { it.file = file }
        id
    }

    fun fileOf(songId: Int): ByteArray? = synchronized(lock) { songs[songId]?.file?.copyOf() }
    fun ratingsOf(songId: Int): List<Float> = synchronized(lock) { songs[songId]?.ratings?.toList() ?: emptyList() }
    fun listensOf(songId: Int): Int = synchronized(lock) { songs[songId]?.listens ?: 0 }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        synchronized(lock) { log.add("$method $path") }
        val body = exchange.requestBody.readBytes()
        val (code, answer) = try {
            route(method, path.split("/").filter { it.isNotEmpty() }, body, exchange.requestHeaders.getFirst("Content-Type"))
        } catch (e: JsonParseException) {
            400 to mapOf("error" to "bad JSON")
        } catch (e: Exception) {
            500 to mapOf("error" to e.toString())
        }
        val bytes = if (answer is ByteArray) answer else gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (answer is ByteArray) "audio/mpeg" else "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun route(method: String, p: List<String>, body: ByteArray, contentType: String?): Pair<Int, Any> = synchronized(lock) {
        val notFound = 404 to mapOf("error" to "not found")
        val cuuid = if (p.size >= 3 && p[0] == "client") p[1].toIntOrNull() ?: return notFound else 0
        val entry = if (p.getOrNull(p.size - 3) == "song") p[p.size - 2].toIntOrNull()?.let { songs[it] } else null
        when {
            method == "POST" && p.size == 3 && p[0] == "client" && p[2] == "listening" -> {
                val song = gson.fromJson(String(body), ListenPost::class.java)?.song ?: return 400 to mapOf("error" to "no song")
                val found = songs.values.firstOrNull {
                    it.song.title == song.title && it.song.interpret == song.interpret && it.song.length == song.length && it.song.filename == song.filename
                } ?: songs.getValue(addSong(song.filename, song.title, song.interpret, song.length, null))
                found.listens++
                currentSongs[cuuid] = found.song.songId
                200 to found.song
            }
            method == "GET" && p.size == 3 && p[0] == "client" && p[2] == "poll" ->
                200 to Poll(songs.values.filter { it.file == null }.map { it.song }, votes.values.count { it } * 2 > votes.size)
            method == "POST" && p.size == 3 && p[0] == "client" && p[2] == "radio" -> {
                votes[cuuid] = gson.fromJson(String(body), RadioVotePost::class.java)?.radio ?: return 400 to mapOf("error" to "no vote")
                200 to emptyMap<String, Any>()
            }
            method == "GET" && p.size == 3 && p[0] == "client" && p[2] == "current-recommendation" -> {
                val best = songs.values.filter { it.file != null && it.song.songId != currentSongs[cuuid] }
                    .sortedWith(compareByDescending<Entry> { it.meanRating() }.thenByDescending { it.listens }.thenBy { it.song.songId })
                    .firstOrNull()
                200 to (best?.song ?: Song(0, "", "nullSong", "", 0))
            }
            method == "GET" && p.size == 5 && p[0] == "client" && p[2] == "song" -> {
                val favour = p[4].toFloatOrNull()
                when {
                    entry == null -> notFound
                    favour == null || !favour.isFinite() -> 400 to mapOf("error" to "favour is not a number")
                    else -> { entry.ratings.add(favour); 200 to emptyMap<String, Any>() }
                }
            }
            method == "GET" && p.size == 3 && p[0] == "song" && p[2] == "download" ->
                entry?.file?.let { 200 to it } ?: notFound
            method == "POST" && p.size == 3 && p[0] == "song" && p[2] == "upload" -> {
                val file = if (entry == null || entry.file != null || uploadsUnavailable) null else filePart(body, contentType)
                when {
                    uploadsUnavailable -> 503 to mapOf("error" to "Service Temporarily Unavailable")
                    entry == null -> notFound
                    entry.file != null -> 400 to mapOf("error" to "already uploaded")
                    file == null -> 400 to mapOf("error" to "no part named file")
                    file.size > 10 * 1024 * 1024 -> 413 to mapOf("error" to "file over 10 MB")
                    else -> { entry.file = file; 200 to emptyMap<String, Any>() }
                }
            }
            else -> notFound
        }
    }

    /** The bytes of the multipart/form-data part named "file", or null when there is none. */
    private fun filePart(body: ByteArray, contentType: String?): ByteArray? {
        val boundary = contentType?.split(";")?.map { it.trim() }?.firstOrNull { it.startsWith("boundary=", true) }
            ?.substring(9)?.trim('"') ?: return null
        val delimiter = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        var pos = indexOf(body, delimiter.copyOfRange(2, delimiter.size), 0)
        while (pos >= 0) {
            val start = pos + delimiter.size - 2
            if (start + 2 > body.size || body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) return null
            val headersEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (headersEnd < 0) return null
            val next = indexOf(body, delimiter, headersEnd + 4)
            if (next < 0) return null
            val disposition = String(body, start, headersEnd - start, Charsets.ISO_8859_1).lines()
                .firstOrNull { it.startsWith("Content-Disposition:", true) } ?: ""
            if (Regex("""(^|;)\s*name="?file"?\s*(;|$)""").containsMatchIn(disposition.substringAfter(':'))) {
                return body.copyOfRange(headersEnd + 4, next)
            }
            pos = next + 2
        }
        return null
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }
}

fun main(args: Array<String>) {
    val server = RadioServer(args.getOrNull(0)?.toInt() ?: 8080)
    server.start()
    println("Radio server listening on http://127.0.0.1:${server.port}/")
    Thread.currentThread().join()
}
