package com.example.androidapp_slr

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Requests a Wi-Fi scan every minute while scanning is enabled and asks the fragment to connect
 * when the SmartLocalRadio network appears.
 */
class WifiScanner(private val fragment: NotOrDisconnected) {

    private var wifiManager: WifiManager? = null
    private var runScan = false
    /**
     * Counts scans started minus scans refused and result broadcasts handled; results arriving with
     * none pending are ignored.
     */
    private var runOnSuccess = 0
    private var receiverRegistered = false

    companion object{
        /**
         * Shared by all instances, so loop numbers in the logs stay unique across scanners.
         */
        private var scanningThread = 0
    }

    init{
        wifiManager = fragment.wifiManager

        /*
            Since this whole context is based on the "fragment", the fragment needs to
            have the wifimanager instance ready for usage.
         */
        if(wifiManager == null){
            wifiManager = fragment.requireContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
            fragment.wifiManager = wifiManager
        }
    }

    fun setScan(scan: Boolean){ runScan = scan}

    fun scanForWifi() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        // Registered once per scanner; unregisterReceiver releases it when the fragment is destroyed.
        if (!receiverRegistered) fragment.requireContext().registerReceiver(wifiScanReceiver, intentFilter)
        receiverRegistered = true

        fragment.lifecycleScope.launch{

            //attach a number to every scanning thread that is created
            val thisScan = scanningThread
            scanningThread++

            Log.d("SLR - WifiScanner", "started scanning thread - $thisScan on wifiScanner ${this@WifiScanner}")

            while(runScan){

                Log.d("SLR - WifiScanner", "Scanning loop is still running - $thisScan")

                runOnSuccess++

                if(wifiManager != null){
                    val success = wifiManager!!.startScan()

                    if(!success){
                        runOnSuccess--
                        Log.d("SLR - WifiScanner", "Scan failed, something is blocking the scanning, $thisScan")
                        fragment.showShortToast("Wifi Scan failed - $thisScan")
                        // A refused scan ends this loop; scanForWifi must be called again to
                        // resume scanning.
                        break
                    }
                }

                if(!runScan)
                    break

                // One request per minute keeps within the platform's scan throttling.
                delay(60 * 1000)
            }

            Log.d("SLR - WifiScanner", "Stopping WifiScan-Loop - $thisScan")
        }
    }

    private val wifiScanReceiver: BroadcastReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            val success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
            if(success){
                scanSuccess()
            } else {
                scanFailure()
            }
        }
    }

    fun scanSuccess() {

        // Skips result broadcasts that no scan from this loop is waiting for, such as scans
        // started by other apps.
        if(runOnSuccess <= 0)
            return

        Log.d("SLR - WifiScanner", "Wifi-Scan successfull")

        if(wifiManager != null) {
            // get list of wifi networks
            var networks = wifiManager!!.scanResults

            for(network in networks){

                // attempt default connection to the SLR network
                if(network.SSID == "SmartLocalRadio") {
                    Log.d("SLR - WifiScanner", "Found possible default Wifi (SmartLocalRadio)")
                    // Connects only while scanning is still enabled; the first matching network
                    // ends the search.
                    if (runScan) {
                        Log.d("SLR - WifiScanner", "Attempting default connection")
                        fragment.defaultConnect()
                    }
                    break
                }
            }

            runOnSuccess--
        }
    }

    fun scanFailure() {
        Log.d("SLR - WifiScanner", "Wifi-Scan failed")
        // The scan that waited for this broadcast has ended without results.
        if(runOnSuccess > 0)
            runOnSuccess--
    }

    fun unregisterReceiver() {
        if (receiverRegistered) fragment.requireContext().unregisterReceiver(wifiScanReceiver)
        receiverRegistered = false
    }
}
