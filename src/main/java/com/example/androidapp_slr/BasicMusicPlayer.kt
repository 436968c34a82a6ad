package com.example.androidapp_slr

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidapp_slr.databinding.FragmentBasicMusicPlayerBinding
import java.net.URL
import kotlinx.coroutines.launch

/**
 * Fragment for the connected player: local playback through MediaPlayerService, radio mode driven
 * by the server, and broadcasts to and from the service and ConnectedController.
 */
class BasicMusicPlayer : Fragment() {

    private lateinit var activity: MainActivity
    private lateinit var player: MediaPlayerService
    private lateinit var connectedController: ConnectedController
    var serviceBound = false //is Service Bound

    private var radioModeOnServer = false
    private var playBtnPlay = true  //true... play button, false... pause button

    private var mySongs: MutableSet<Song> = mutableSetOf()
    private lateinit var binding: FragmentBasicMusicPlayerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        debugMessage("+++ ON CREATE +++")
        // Must be set before registerReceivers, which registers on this activity.
        activity = getActivity() as MainActivity
        activity.setCurrentFragment(this)
        // Receivers live from onCreate to onDestroy, not with the view, so service broadcasts
        // still arrive while the view is being recreated.
        registerReceivers()
        activity.connectedToServer = true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        debugMessage("+++ ON CREATE VIEW +++")
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_basic_music_player, container, false)

        //// init stuff ////
        initStuffOnCreateView()

        // Inflate the layout for this fragment
        return binding.root
    }

    private fun initStuffOnCreateView(){
        //// init stuff ////
        binding.textViewDisconnected.visibility = View.INVISIBLE

        connectedController = ConnectedController(this)

        //// set BaseURL
        activity = getActivity() as MainActivity
        if (MainActivity.demoMode) {
            val ipAddr = activity.getIpAddress()
            connectedController.setBaseURL(ipAddr)
        } else {
            //demoMode == false --> connected to Wifi
            val wifiConnector = activity.getWifiConnector()
            // The code expects this string to begin with "/", e.g. "/host"; the slice below drops
            // only that first character, giving "host".
            val ip = wifiConnector?.getHostIp().toString()

            //getting rid of leading "/" in IP-String
            connectedController.setBaseURLusingIP(ip.slice(1 until ip.length))
        }
        debugMessage("Connected to BaseURL: ${connectedController.get_BASE_URL()}")

        loadAudio()

        //Buttons
        setListeners()

        // Started last, after the base URL and listeners are in place, because polling results can
        // switch views and start playback.
        connectedController.startRegularPolling()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list and its click handling are set up even when no songs were loaded yet, since
        // updateSongList later expects this adapter to exist.
        //Make Recommendations a scrollable List
        val recyclerView = activity.findViewById<RecyclerView>(R.id.recyclerview)

        val list = mySongs.toList()
        val adapter = RecyclerViewAdapter(list, activity.application)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(activity)

        // CustomTouchListener implements the recyclerview item click
        recyclerView.addOnItemTouchListener(
            CustomTouchListener(
                activity,
                object : onItemClickListener {
                    override fun onClick(view: View, index: Int) {
                        // The tapped index maps back through elementAt because the adapter
                        // list came from mySongs.toList() in the same iteration order.
                        val selectedSong = mySongs.elementAt(index)
                        playAudio(selectedSong)
                        binding.usersPlayPauseButton.setBackgroundResource(android.R.drawable.ic_media_pause)
                        playBtnPlay = false
                    }
                })
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("ServiceState", serviceBound)
        super.onSaveInstanceState(outState)
    }


    override fun onDestroy() {
        debugMessage("onDestroy")
        super.onDestroy()

        // Runs after super.onDestroy but still uses activity and binding, which stay assigned
        // here.
        disconnect()
        unregisterReceivers()
    }


    //////// Music Player ////////
    //Binding this Client to the AudioPlayer Service
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // This cast holds only for a same-process bind to MediaPlayerService.
            val binder = service as MediaPlayerService.LocalBinder
            player = binder.service
            serviceBound = true
            debugMessage("MediaPlayerService Bound")
        }
        // Called only when the connection is lost unexpectedly; clearing the flag makes the next
        // play start and bind again instead of broadcasting.
        override fun onServiceDisconnected(name:ComponentName) {
            serviceBound = false
        }
    }

    private fun loadAudio() {
        debugMessage("+++ ON loadAudio +++")
        //get audio list for app
        connectedController.storageManager.getAudioList()
        mySongs = connectedController.storageManager.getMySongs().toMutableSet()
    }

    fun disconnect() {
        /// stop the polling loop of ConnectedController
        connectedController.pleasePoll = false

        // Posted to the UI thread because disconnect is public and may be called off it.
        activity.runOnUiThread(object : Runnable { //if the "Activity" thread changes something immediately
            override fun run() {
                binding.textViewDisconnected.visibility = View.VISIBLE
            }
        })

        //disconnect from Wifi if connected
        if (!MainActivity.demoMode) {
            val wifiConnector = activity.getWifiConnector()
            wifiConnector?.disconnect()
        }

        //unbind and stop Service if running
        if (serviceBound) {
            // Unbind before stopping; the flag is cleared so a later play starts a fresh service.
            activity.unbindService(serviceConnection)
            serviceBound = false

            //stop Service
            player.stopSelf()
            val playerIntent = Intent(activity, MediaPlayerService::class.java)
            activity.stopService(playerIntent)
        }

        showShortToast("Disconnected")
        activity.connectedToServer = false
    }


    private fun setListeners() {
        //Button Clicks
        binding.usersPlayPauseButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                debugMessage(">>> User clicked Play/Pause Button in App")
                // playBtnPlay true means the button shows "play". The icon flips only while a
                // service is bound to receive the broadcast; with none, a tap does nothing.
                if (playBtnPlay && serviceBound) {
                    binding.usersPlayPauseButton.setBackgroundResource(android.R.drawable.ic_media_pause)
                    playBtnPlay = false
                    playOrResume()
                    debugMessage(">>> PlayOrResume")
                } else {
                    if (pauseAudio()) {
                        binding.usersPlayPauseButton.setBackgroundResource(android.R.drawable.ic_media_play)
                        playBtnPlay = true
                        debugMessage(">>> Pause")
                    }
                }
            }
        })

        binding.buttonGetRecommendation.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                showShortToast("Song Recommendation requested...")
                getRecommendation()
            }
        })

        // The vote is sent either way. The view switches here only if the server is already in
        // radio mode; otherwise changeToFromRadioModeView switches it when the server status
        // changes.
        binding.radioMode.setOnCheckedChangeListener{ buttonView, isChecked ->
            if (isChecked) {
                debugMessage(">>> RadioMode ON")
                connectedController.radioVote = true

                //Fetch recommendation only if radioModeOnServer already true.
                if (radioModeOnServer) {
                    changeToRadioModeView()
                    getRecommendation()
                }
            } else {
                debugMessage(">>> RadioMode OFF")
                connectedController.radioVote = false
                changeToLocalModeView()
            }
        }

        binding.usersSkipButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                debugMessage(">>> User clicked SkipSong")
                skipSong()
                binding.usersPlayPauseButton.setBackgroundResource(android.R.drawable.ic_media_pause)
                playBtnPlay = false
            }
        })

        binding.disconnectButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                findNavController().navigate(R.id.action_basicMusicPlayer_to_notOrDisconnected)
            }
        })

        // fromUser is true only for a user change, so resetting the rating to 0 in refreshTextViews
        // sends no feedback.
        binding.radioModeRatingBar.setOnRatingBarChangeListener{ ratingBar: RatingBar, rating: Float, fromUser: Boolean ->
            if (fromUser) {
                connectedController.sendSongFeedback(rating)
                showShortToast(rating.toString() + "-Star Rating sent")
            }
        }
    }


    private fun playAudio(song: Song) {
        // In radio mode local playback is ignored.
        if (connectedController.inRadioMode) {
            return
        }

        // Store Serializable audioList to SharedPreferences
        val storage = StorageUtil(activity.applicationContext)
        // List, song and index are all stored before the service is started or signalled.
        storage.storeAudio(ArrayList(mySongs))

        //Store the new song to SharedPreferences
        storage.storeSong(song)

        //get current position of Song in mySongs
        // indexOf on the set uses equals and gives -1 when absent.
        var index = mySongs.indexOf(song)

        //fall back to finding the song by its title
        if (index == -1) {
            // If no title matches either, -1 is stored.
            val sameTitle = mySongs.firstOrNull { it.title == song.title }
            if (sameTitle != null) {
                index = mySongs.indexOf(sameTitle)
            }
        }

        storage.storeAudioIndex(index)

        // serviceBound turns true only later in onServiceConnected, so a second call before then
        // starts the service again rather than broadcasting.
        if (!serviceBound) {
            val playerIntent = Intent(activity, MediaPlayerService::class.java)
            playerIntent.putExtra("demoMode", false)
            activity.startService(playerIntent)
            activity.bindService(
                playerIntent, serviceConnection,
                Context.BIND_AUTO_CREATE
            )

        } else {
            //service is running --> Send a Broadcast to the Service -> PLAY_NEW_SONG
            val broadcastIntent = Intent(Broadcast_PLAY_NEW_SONG)
            activity.sendBroadcast(broadcastIntent)
        }

        //announce the current song on the server
        announceCurrentListening()

        //Show Title and Artist Name
        refreshTextViews()

        binding.usersPlayPauseButton.setBackgroundResource(android.R.drawable.ic_media_pause)
        playBtnPlay = false
    }

    fun streamAudio(songURL: URL) {
        debugMessage("streamAudio URL: $songURL")

        // Store Serializable audioList to SharedPreferences
        val storage = StorageUtil(activity.applicationContext)
        storage.storeAudio(ArrayList(mySongs))

        // The URL travels as an extra in both branches: on the start intent or on the broadcast.
        if (!serviceBound) {
            val playerIntent = Intent(activity, MediaPlayerService::class.java)
            playerIntent.putExtra("songURL", songURL.toString())
            playerIntent.putExtra("demoMode", false)
            activity.startService(playerIntent)
            activity.bindService(
                playerIntent, serviceConnection,
                Context.BIND_AUTO_CREATE
            )
        } else {
            //service is running --> Send a Broadcast to the Service -> Stream_NEW_SONG
            val broadcastIntent = Intent(Broadcast_STREAM_NEW_SONG)
            broadcastIntent.putExtra("songURL", songURL.toString())
            activity.sendBroadcast(broadcastIntent)
        }
        binding.usersPlayPauseButton.setBackgroundResource(android.R.drawable.ic_media_pause)
        playBtnPlay = false
    }

    fun playRecommendation(recommendation: Song, updateList: Boolean) {
        debugMessage("playRecommendation")
        //If updateList = true, update the List of ALl Songs
        mySongs = connectedController.storageManager.getMySongs().toMutableSet()
        if (updateList) {
            updateSongList()
        }

        playAudio(recommendation)
    }

    /**
     * Returns whether a pause broadcast was sent, i.e. whether a service was bound.
     */
    private fun pauseAudio() : Boolean {
        if (!serviceBound) {
            return false
        } else {
            //service is running --> Send a Broadcast to the Service -> PAUSE the track
            activity.sendBroadcast(Intent(Broadcast_PAUSE_AUDIO))
            return true
        }
    }

    /**
     * Unlike pauseAudio, this is not gated on serviceBound.
     */
    private fun playOrResume(){
        activity.sendBroadcast(Intent(Broadcast_PLAY_OR_RESUME))
    }

    private fun skipSong() {
        val storage = StorageUtil(activity.applicationContext)

        //get current position of Song in mySongs
        var index = storage.loadAudioIndex()

        // Wraps at the end: with 3 songs, index 2 gives 0 and 0 gives 1; a stored -1 gives 0. An
        // index past the end after the list shrank is reset to 0 below. With no songs, -1 becomes
        // 0 and nothing plays.
        if (index == mySongs.size - 1) {
            //If at the end of the List, set a new index
            index = 0
        } else {
            //move to the following Song
            ++index
        }
        if (index > mySongs.size-1) {
            //index out of range: start from the beginning
            index = 0
        }
        if (mySongs.size >= 1) {
            val nextSong = mySongs.elementAt(index)
            playAudio(nextSong)
        }
    }


    /// get song recommendation from server
    private fun getRecommendation() {
        // Tied to the fragment's lifecycleScope, so the request is cancelled when the fragment is
        // destroyed.
        lifecycleScope.launch{
            //this gets a recommendation and automatically starts playing it
            connectedController.streamRecommendation()
        }
    }

    /**
     * Called from the broadcast receiver as well, hence the UI-thread post. The rating is cleared
     * for each new song.
     */
    fun refreshTextViews() {
        val storage = StorageUtil(activity.applicationContext)
        val currentSong = storage.loadSong()

        connectedController.setCurrentSong(currentSong)

        if (currentSong != null) {
            activity.runOnUiThread(object : Runnable { //if the "Activity" thread changes something immediately
                override fun run() {
                    binding.title.text = currentSong.title
                    binding.artist.text = currentSong.interpret
                    binding.radioModeRatingBar.rating = 0.0F
                }
            })
        }
    }

    fun displayStreamingInfo(streamedSong: Song) {
        activity.runOnUiThread(object : Runnable { //if the "Activity" thread changes something immediately
            override fun run() {
                binding.title.text = streamedSong.title
                binding.artist.text = streamedSong.interpret
                binding.radioModeRatingBar.rating = 0.0F
            }
        })
    }


    //// annouce on server which song is currently listened to
    private fun announceCurrentListening() {
        val storage = StorageUtil(activity.applicationContext)
        val currentSong = storage.loadSong()

        // Nothing is announced while no song is stored.
        currentSong?.let { connectedController.announceListening(it) }
    }

    private fun announceCurrentStreaming(currentStream: Song) {
        connectedController.announceCurrentStreaming(currentStream)
    }


    //// Audio BroadcastReceiver ////
    companion object {
        ///BroadCast PlayNewSong
        val Broadcast_PLAY_NEW_SONG = "com.example.androidapp_slr.PlayNewSong"
        /**
         * Action strings must match those used by MediaPlayerService and ConnectedController.
         */
        val Broadcast_PAUSE_AUDIO = "com.example.androidapp_slr.PauseAudio"
        val Broadcast_PLAY_OR_RESUME = "com.example.androidapp_slr.PlayOrResume"
        val Broadcast_STREAM_NEW_SONG = "com.example.androidapp_slr.StreamNewSong"

        ///BroadCast FroMPS --> handle e.g. request for new Song
        val Broadcast_FROM_MPS = "com.example.androidapp_slr.broadcast_from_MPS"
        val Broadcast_FROM_CC = "com.example.androidapp_slr.broadcast_from_CC"
        /**
         * Key of the message extra; EXTRA_PARAM_NEW_SONG and EXTRA_PARAM_NEXT_RECOMMENDATION are
         * values compared against it, not keys.
         */
        val EXTRA_PARAM_B = "com.example.androidapp_slr.extra.PARAM_B"
        val EXTRA_PARAM_NEW_SONG = "com.example.androidapp_slr.extra.NEW_SONG"
        val EXTRA_PARAM_NEXT_RECOMMENDATION = "com.example.androidapp_slr.extra_NEXT_RECOMMENDATION"

        val Broadcast_RadioStatus = "com.example.androidapp_slr.RadioStatus"
    }

    /**
     * One receiver is registered for both actions.
     */
    private fun registerReceivers() {
        //Register MusicPlayerServiceREceiver
        activity.registerReceiver(mPServiceToBMPlayerReceiver, IntentFilter(Broadcast_FROM_MPS))

        //Register CC_To BMP Receiver
        activity.registerReceiver(mPServiceToBMPlayerReceiver, IntentFilter(Broadcast_FROM_CC))
    }

    private fun unregisterReceivers() {
        // A single unregister removes the receiver for both registered filters.
        activity.unregisterReceiver(mPServiceToBMPlayerReceiver)
    }

    fun changeToFromRadioModeView(radioModeStatus: Boolean) {
        // Acts only when the status changes, so repeated polls with the same status do nothing.
        // The radio view needs both the server status and this client's vote.
        if (radioModeOnServer != radioModeStatus) {
            debugMessage("changeToFromRadioModeView - radioModeStatus has changed to $radioModeStatus")
            radioModeOnServer = radioModeStatus

            val broadcastIntent = Intent(Broadcast_RadioStatus)
            broadcastIntent.putExtra("radioMode", radioModeOnServer)
            activity.sendBroadcast(broadcastIntent)

            if (radioModeOnServer) {
                //radioMode on the server for all clients is on
                if (connectedController.radioVote) {
                    changeToRadioModeView()
                } else {
                    changeToLocalModeView()
                }
            } else {
                //radioMode on server is turned off
                changeToLocalModeView()
            }
        }
    }

    private fun changeToRadioModeView() {
        // Local playback is paused before the radio view takes over.
        pauseAudio()

        connectedController.inRadioMode = true
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                binding.groupLocal.visibility = View.INVISIBLE
                binding.groupRadio.visibility = View.VISIBLE
                binding.usersPlayPauseButton.visibility = View.INVISIBLE
                binding.buttonGetRecommendation.visibility = View.INVISIBLE

                debugMessage("changed to RadioMode")
            }
        })
    }

    private fun changeToLocalModeView() {
        connectedController.inRadioMode = false
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                binding.groupLocal.visibility = View.VISIBLE
                binding.groupRadio.visibility = View.INVISIBLE
                binding.usersPlayPauseButton.visibility = View.VISIBLE
                binding.buttonGetRecommendation.visibility = View.VISIBLE

                debugMessage("changed to LocalMode")
            }
        })
    }

    private val mPServiceToBMPlayerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Extract data included in the Intent
            if (intent == null) return

            // Both sources are handled the same way; only the message value matters.
            if (intent.action == Broadcast_FROM_MPS || intent.action == Broadcast_FROM_CC) {
                val message = intent.getStringExtra(EXTRA_PARAM_B)
                if (message == EXTRA_PARAM_NEW_SONG) {
                    //A new song is playing: show its Title and Artist
                    refreshTextViews()
                    //// announce server current song listening to
                    announceCurrentListening()
                }
                if (message == EXTRA_PARAM_NEXT_RECOMMENDATION) {
                    //Request "Next Song" and start playing it
                    getRecommendation()
                }
            }
        }
    }

    fun updateSongList() {
        loadAudio()
        //Make Recommendations a scrollable List
        val recyclerView = activity.findViewById<RecyclerView>(R.id.recyclerview)
        (recyclerView.adapter as RecyclerViewAdapter).updateSongList(mySongs.toList())
    }

    private fun debugMessage(string: String) {
        // The tag includes this instance's toString, so logs from different fragment instances can
        // be told apart.
        Log.d("SLR - $this", string)
    }

    private fun showShortToast(text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    private fun showLongToast(text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }

}
