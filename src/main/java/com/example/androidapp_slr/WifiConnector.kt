package com.example.androidapp_slr

import android.content.Context
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.findNavController

import java.net.InetAddress
import java.nio.ByteBuffer

/**
 * Wrapper for connecting / disconnecting from the system service
 */
class WifiConnector {
    private var wifiManager : WifiManager? = null ;
    private var connectivityManager : ConnectivityManager ;
    private lateinit var hostIP : InetAddress;
    private lateinit var ownIp : InetAddress ; // Stores our local IP, during the connection period
    private var network : Network? = null;

    private var connected : Boolean = false;     // By default, we start as not connected

    private var ssid : String ;
    private var pwd : String ? = null;

    private var networkCallback: ConnectivityManager.NetworkCallback? = null;

    var fragment  : NotOrDisconnected; // Stores a reference to the fragment, so that we can set UI text ,also to avoid sending the context of the app, which is the activity and the fragment, and won't allow us to  implement a fragment without an acitivity
    private var context : Context;

    /**
     * Default constructor
     */
    constructor(context : Context, fragment : NotOrDisconnected){
        this.fragment = fragment;
        this.context = context;
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager;

        // Reusing the fragment's WifiManager keeps one instance per fragment. When none exists, it
        // is created and stored back.
        wifiManager = fragment.wifiManager; // Try to obtain the WifiManager reference from the one stored in the Fragment
        if(wifiManager == null){
            wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager;
            fragment.wifiManager = wifiManager; // Set the wifi manager
        }

        // Placeholder until setSsid or setSLRDefaultConfig runs, which must happen before connect.
        this.ssid = "noSSID";
    }

    constructor(context : Context, fragment : NotOrDisconnected ,ssid : String, pwd : String?){
        this.fragment = fragment;
        this.context = context;
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager; // Then instantiate with the SERVICE managing class, the connectivity
        wifiManager =  context.getSystemService(Context.WIFI_SERVICE) as WifiManager ; // Now instantiate the Wifi Manager service

        this.ssid = ssid;
        this.pwd = pwd;
    }

    fun setSLRDefaultConfig(){  // Configuration for the default SSID
        this.ssid = "SmartLocalRadio";
        this.pwd = "obsolete" ;
    }

    /**
     * Attempt to connect to the wifi
     */
    fun connect(){
        // A request made before and not disconnected is released first.
        if(networkCallback != null) connectivityManager.unregisterNetworkCallback(networkCallback!!);
        val builder : WifiNetworkSpecifier.Builder = WifiNetworkSpecifier.Builder().setSsid(ssid);

        // With a null pwd no passphrase is set, so the request is for an open network.
        pwd?.let { builder.setWpa2Passphrase(it) }
        val specifier = builder.build();

        // Removing the internet capability lets a local access point with no upstream satisfy the
        // request.
        val request : NetworkRequest = NetworkRequest.Builder().addTransportType(TRANSPORT_WIFI).removeCapability(NET_CAPABILITY_INTERNET).setNetworkSpecifier(specifier).build();

        networkCallback = object : ConnectivityManager.NetworkCallback() {  // Create an instance of the event object ...
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                Log.d("SLR - WifiConnector", "onAvailable called");
                connected = true;                                           // This is the proper way to validate if we're connected
                // From here on, all sockets of the process use this network until disconnect
                // passes null.
                connectivityManager.bindProcessToNetwork(network);    // Bind the acquired connection to the network, so that all requests are sent through it
                this@WifiConnector.network = network;

                // Must come after connected = true, since it returns early otherwise. hostIP and
                // ownIp are lateinit and are read on the next line.
                computeHostPlusOwnIP();
                fragment.setConnectionStatus("Connected to :${ hostIP } from ${ ownIp }");
                // A screen that was left has no NavController: the network came back while the
                // player that replaced it is shown.
                if(!fragment.isAdded) return;

                var currentDestination = fragment.findNavController().currentDestination as FragmentNavigator.Destination; // Obtain the current destination
                var className : String = currentDestination.className;
                // Only navigates from NotOrDisconnected, so a later onAvailable while already on
                // the player doesn't navigate again.
                if(currentDestination != null && className == "com.example.androidapp_slr.NotOrDisconnected") { //Verify the destination is also another one
                    fragment.findNavController().navigate(R.id.action_notOrDisconnected_to_basicMusicPlayer);    // Navigate to the player if connected , this action is taken as "swapping" the notOrDisconnected with the music player, returning to the former would thrown the app
                }
            }

            override fun onUnavailable() {
                super.onUnavailable()
                connected = false;
            }

            override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                super.onBlockedStatusChanged(network, blocked)
                Log.d("SLR - WifiConnector", "onBlockedStatusChanged called")
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities : NetworkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                Log.d("SLR - WifiConnector", "onCapabilitiesChanged called")
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties)
                Log.d("SLR - WifiConnector", "onLinkPropertiesChanged called");
            }

            override fun onLosing(network: Network, maxMsToLive: Int) {
                super.onLosing(network, maxMsToLive)
                Log.d("SLR - WifiConnector", "onLosing called")
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                Log.d("SLR - WifiConnector", "onLost called")
                // The request stays registered, so onAvailable binds again when the network returns.
                connected = false;
                connectivityManager.bindProcessToNetwork(null);
            }
        }

        // The callback stays registered after this call, so disconnect must unregister it to
        // release the request. It is called on the main thread, which also reads its results and
        // navigates.
        if(networkCallback != null) connectivityManager.requestNetwork(request, networkCallback!!, Handler(Looper.getMainLooper()));
    }

    /**
     * Returns the string representation of a connection status
     */
    fun getConnectionStatusString() : String{
        // The IPs are read only when the flag is set, because they are assigned only after
        // onAvailable.
        return if(this.isConnected()) "Connected to :${ hostIP } from ${ ownIp }" else "Not Connected";   // Using the flag
    }

    /**
     * True if it's actually connected
     */
    fun isConnected() : Boolean{
        return connected;
    }

    /**
     * Will disconnect from the SSID
     */
    fun disconnect(){
        if(networkCallback != null) connectivityManager.unregisterNetworkCallback(networkCallback!!);  // Disconnect the network calling back
        networkCallback = null; // So that neither connect nor a second disconnect unregisters it again
        // Null restores the default routing for the process.
        connectivityManager.bindProcessToNetwork(null);
        connected = false;
    }

    /**
     * This will compute the host plus own IP given a successful connection
     */
    private fun computeHostPlusOwnIP(){
        if(!connected) return;  // This should not be called before a successful connection

        if(wifiManager != null) {
            // Compute host IP
            var dhcpInfo: DhcpInfo = wifiManager!!.dhcpInfo;    // Get the DHCP info ABOUT the host
            val bytes = ByteBuffer.allocate(4).putInt(dhcpInfo.serverAddress).array(); // Always four bytes, the address's first octet last
            hostIP = InetAddress.getByAddress(bytes.reversedArray());    // Reverse them, then instantiate a new Inet Address

            // Compute own IP
            val bytes2 = ByteBuffer.allocate(4).putInt(dhcpInfo.ipAddress).array();
            // Same byte reversal as for the host address.
            ownIp = InetAddress.getByAddress(bytes2.reversedArray())
        }
    }

    fun getHostIp() : InetAddress{
        // Throws if called before a connection has computed the address.
        return this.hostIP
    }

    fun setSsid(ssid : String){
        this.ssid = ssid;
    }

    fun setPwd(pwd : String?){
        this.pwd = pwd;
    }
}
