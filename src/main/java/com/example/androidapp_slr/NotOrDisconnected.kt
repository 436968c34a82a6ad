/*
 * Runs the first screen, where the user either starts an online demo against a typed or hinted
 * server address or opens a form to join a Wi-Fi network. Two overlapping panels share the layout,
 * and isStartView records which one shows; the form button and the back key switch between them.
 * The Wi-Fi connector is kept on the host activity and reused across view rebuilds, while a new
 * scanner is made each time. A switch and setScan keep the scanner's on/off state and the switch
 * in step. Other threads report back through setConnectionStatus and showShortToast, which post
 * their work to the UI thread.
 */
package com.example.androidapp_slr

import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import com.example.androidapp_slr.databinding.FragmentNotOrDisconnectedBinding

class NotOrDisconnected : Fragment() {

    private lateinit var binding: FragmentNotOrDisconnectedBinding
    private lateinit var wifiConnector : WifiConnector
    private lateinit var wifiScanner : WifiScanner
    private var socketRunning = false
    /**
     * True while the start panel is shown. changeView flips it, and the back callback reads it to
     * choose between leaving the screen and returning to the start panel.
     */
    private var isStartView = true
    private lateinit var activity : MainActivity
    /**
     * Holds no value of its own: reads and writes go to the activity, so the activity field must
     * be set by initStuff first.
     */
    var wifiManager: WifiManager?
        get() = activity.getWifiManager()
        set(value) {
            activity.setWifiManager(value)
        }


    private fun debugMessage(text : String){
        Log.d("SLR - $this", text)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        debugMessage("+++ ON CREATE +++")

        // On the start panel the callback removes itself before passing back to the activity, so
        // that call does not land in this callback again. On the form panel, back only returns to
        // the start panel.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            if(isStartView) {
                this.remove()
                this@NotOrDisconnected.activity.onBackPressed()
            } else {
                changeView()
            }
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        debugMessage("+++ ON CREATE VIEW +++")
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_not_or_disconnected, container, false)

        // Must run first, because setListeners and the status read below use activity,
        // wifiConnector and wifiScanner.
        initStuff()
        checkPermission()
        setListeners()

        binding.textViewStatus.text = wifiConnector.getConnectionStatusString()

        return binding.root
    }



    /**
     * Sends at most one request: both permissions together when both are missing, otherwise only
     * the missing one, and nothing when both are granted.
     */
    private fun checkPermission() {
        if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_BOTH) // your request code
        } else if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION) // your request code
        } else if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE) // your request code
        }
    }
        private fun initStuff(){
            // Throws ClassCastException if the host is any activity other than MainActivity.
            activity = getActivity() as MainActivity

            activity.setCurrentFragment(this)

            // The connector is kept on the activity, so a recreated view reuses the existing one
            // instead of building a second; it reports to this screen from now on.
            if(activity.getWifiConnector() == null) {
                wifiConnector = WifiConnector(requireContext(), this)
                activity.setWifiConnector(wifiConnector)
            } else {
                wifiConnector = activity.getWifiConnector()!!
                wifiConnector.fragment = this
            }

            wifiScanner = WifiScanner(this)

            debugMessage("WifiScanner $wifiScanner")

            // Set before setListeners attaches the switch listener, so this reset starts no scan.
            binding.switchAutomatedWifiScanConnection.isChecked = false
            isStartView = true
            binding.startScreen.visibility = View.VISIBLE
            binding.connectToLocalServerView.visibility = View.INVISIBLE

        }

        fun defaultConnect(){
            wifiConnector.setSLRDefaultConfig()
            triggerConnect()
        }

        /**
         * Scanning is switched off before a manual connect starts.
         */
        private fun triggerConnect(){
            setScan(false)
            wifiConnector.connect()
        }

        /**
         * Changing isChecked here fires the switch listener, which calls back into setScan with
         * the same value. That nested call leaves the switch unchanged, so the calls stop there.
         */
        fun setScan(scan : Boolean){
            binding.switchAutomatedWifiScanConnection.isChecked = scan
            wifiScanner.setScan(scan)
        }

        private fun setListeners(){

            binding.EditTextServerIP.setOnFocusChangeListener { v, hasFocus ->
                if(!hasFocus){
                    activity.hideKeyboard(v)
                }
            }

            binding.onlineDemoBtn.setOnClickListener {
                view?.findNavController()?.navigate(R.id.action_notOrDisconnected_to_basicMusicPlayer)
                MainActivity.demoMode = true
                // An empty field falls back to the hint text, so the demo always gets a non-empty
                // address when the hint has one.
                var ip = binding.EditTextServerIP.text.toString()
                if(ip == ""){
                    ip = binding.EditTextServerIP.hint.toString()
                }
                activity.setIpAddress(ip)

            }

            binding.connectToLocalServer.setOnClickListener{
                MainActivity.demoMode = false
                changeView()
            }

            binding.editTextSSID.setOnFocusChangeListener { v, hasFocus ->
                if(!hasFocus){
                    activity.hideKeyboard(v)
                }
            }

            binding.editTextPWD.setOnFocusChangeListener { v, hasFocus ->
                if(!hasFocus){
                    activity.hideKeyboard(v)
                }
            }


            binding.buttonConnect.setOnClickListener {
                val ssid = binding.editTextSSID.text.toString()
                val pwd = binding.editTextPWD.text.toString()

                // Both fields are required, and nothing reaches the connector until both are
                // filled.
                if (ssid == "" || pwd == ""){
                    Toast.makeText(
                        activity,
                        "Please enter a SSID and Password",
                        Toast.LENGTH_SHORT
                    ).show()
                } else{
                    wifiConnector.setSsid(ssid)
                    // The password field is cleared as soon as it is read, so it does not stay on
                    // screen after a connect attempt.
                    binding.editTextPWD.setText("")
                    wifiConnector.setPwd(if(pwd != "") pwd else null)
                    triggerConnect()
                }
            }

            // Also fires when setScan changes the switch from code, so turning scanning on either
            // way starts an immediate scan.
            binding.switchAutomatedWifiScanConnection.setOnCheckedChangeListener { _, isChecked ->
                if(isChecked){
                    setScan(true)
                    wifiScanner.scanForWifi()
                } else{
                    setScan(false)
                }
            }

        }


        /**
         * Posted to the UI thread so the connector can report status from a background thread.
         */
        fun setConnectionStatus(text: String){
            activity.runOnUiThread{
                binding.textViewStatus.text = text
            }
        }

        /**
         * If the fragment is no longer attached to an activity, nothing is posted.
         */
        fun showShortToast(text : String){
            getActivity()?.runOnUiThread(Runnable {
                Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show()
            })
        }

        override fun onDestroy(){
            debugMessage("onDestroy")
            super.onDestroy()
            // The receiver is unregistered on every destroy, even when the activity is not
            // finishing.
            wifiScanner.unregisterReceiver()

            // Scanning is stopped only when a connection was open. Only a finishing activity drops
            // it: when the player replaces this screen, the connection must stay up.
            if (activity.isFinishing && wifiConnector.isConnected()) {
                wifiConnector.disconnect()
                wifiScanner.setScan(false)
            }
        }

    /**
     * Moving from the start panel to the form only swaps visibility. Moving back also stops
     * scanning and drops any open connection.
     */
    private fun changeView(){

        if(isStartView) {
            binding.connectToLocalServerView.visibility = View.VISIBLE
            binding.startScreen.visibility = View.INVISIBLE

        }else{
            binding.connectToLocalServerView.visibility = View.INVISIBLE
            binding.startScreen.visibility = View.VISIBLE
            setScan(false)

            if(wifiConnector.isConnected()){
                wifiConnector.disconnect()
                Toast.makeText(activity, "disconnected", Toast.LENGTH_SHORT).show()
            }
        }
        // Flipped only after the branch, which relies on the old value.
        isStartView = !isStartView
    }

    /**
     * These codes tell the permission result which of the three requests in checkPermission was
     * sent.
     */
    private val REQUEST_LOCATION = 111
    private val REQUEST_STORAGE = 666
    private val REQUEST_BOTH = 420

}
