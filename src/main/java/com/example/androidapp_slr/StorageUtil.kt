package com.example.androidapp_slr

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * All keys used here live in one private preferences file, so the clear below removes every one of
 * them. Values survive restarts and are replaced key by key on each store.
 */
class StorageUtil(private var context : Context) { // This object is used to manage persistent data that the user would ... expect from the app to persist through launches / closing, and also sessions. Otherwise, use viewModels

    // Variable Declaration
    private val STORAGE = "com.example.androidapp_slr.STORAGE";
    private lateinit var preferences : SharedPreferences;
    private val gson : Gson = Gson();

    // Function Declaration
    public fun storeAudio(songList: List<Song>) { // This function saves / caches the song list. Whatever was stored there previously is replaced by this new list
        // The preferences field is lateinit, so each method assigns it before use. The same name
        // and mode always open the same file.
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE)
        // Stored as List but read back as ArrayList. Both are a plain JSON array, so the two still
        // match.
        val token = object : TypeToken<List<Song>>() {}.type;

        // Create the json rep of the variable
        val lst_json : String = gson.toJson(songList, token);
        val editor : SharedPreferences.Editor = preferences.edit(); // This will modify the file
        editor.putString( "audioList", lst_json);
        // apply updates memory at once and writes to disk in the background, so a load right after
        // sees the new value.
        editor.apply(); // Apply the changes
    }

    public fun storeSong(song: Song){
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE)
        val token = object : TypeToken<Song>(){}.type;

        val song_json : String = gson.toJson(song, token);
        val editor = preferences.edit();
        editor.putString("song", song_json);
        editor.apply();
    }

    public fun storeAudioIndex(index : Int){   // Store the index of the audio
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
        val editor : SharedPreferences.Editor = preferences.edit();
        editor.putInt("audioIndex", index);
        editor.apply();
    }

    public fun storeSongID(songId : Int){
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
        val editor = preferences.edit();
        editor.putInt("songId", songId);
        editor.apply();
    }

    public fun storeSongURL(songURL : String){
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
        val editor = preferences.edit();
        editor.putString("songURL", songURL);
        editor.apply();
    }

    public fun loadAudio() : ArrayList<Song> { // This function loads the cached song list, so that we show the same list used before
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
        // Null here means no list was ever stored, or it was cleared; an empty list is returned then.
        val song_json : String? = preferences.getString("audioList", null); // The first is the key of what we want to load, the second is returned if nothing was stored

        val type = object : TypeToken<ArrayList<Song>>(){}.type; // We instantiate an anon class which extends the TypeToken<?> (base)class

        return gson.fromJson(song_json, type) ?: ArrayList(); // Once we load the array, we return
    }

    public fun loadSong() : Song?{ // Null while no song is stored
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
        val song_json : String? = preferences.getString("song", null);
        val type = object : TypeToken<Song>(){}.type;
        return gson.fromJson(song_json, type);
    }

    public fun loadAudioIndex() : Int{ // Obtain the index of the audio
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
        return preferences.getInt("audioIndex", -1); // The second parameter is the defValue of the integer, that would be returned if there were no int value, and since -1 should not be a valid index, then we'll get -1
    }

    public fun loadSongId() : Int{
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
        // Returns -1 when no id has been stored.
        return preferences.getInt("songId", -1);
    }

    public fun loadSongURL() : String{
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
        // Only non-null strings are put under this key and a non-null default is given, so the
        // assertion holds.
        return preferences.getString("songURL", "NoURL")!!;
    }

    public fun clearCachedAudioPlaylist(){
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
        val editor = preferences.edit();
        // Removes every key in the file, not only the list, including the index, song, id and URL.
        editor.clear();
        editor.apply();
    }

}
