/*
 * Hosts the app's fragments and holds the state they share: server IP, Wi-Fi manager and
 * connector, set and read through plain accessors. Showing fragments must report themselves via
 * setCurrentFragment, because back handling depends on it. On the music player, back opens a
 * confirmation dialog whose Yes navigates to the disconnected screen, and other screens get
 * default back behaviour. onCreate registers the notification channel before inflating the layout,
 * and a back-stack listener logs every entry.
 */
package com.example.androidapp_slr

import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.findNavController
import com.example.androidapp_slr.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Kept in the companion so every instance shares one value for the life of the process;
         * the instance property connectedToServer at the end forwards here.
         */
        var connectedToServer = false
        var demoMode = true
    }

    private var ipAddress = ""
    private var wifiManager: WifiManager? = null
    private var wifiConnector: WifiConnector? = null

    lateinit var  SLR_NotificationChannel:NotificationChannel
    private val SLR_NOTIFICATION_CHANNEL_ID = "com.example.androidapp_slr.NOTIFICATION_ID"

    /**
     * Last fragment passed to setCurrentFragment; onBackPressed and the dialog's Yes button decide
     * from it.
     */
    private var fragment: Fragment? = null

    fun setCurrentFragment(fragment: Fragment?){
        // Kotlin's nullable hashCode gives 0 for null, so clearing the fragment logs instead of
        // throwing.
        Log.d("MainActivity", "fragment set to: $fragment ${fragment.hashCode()}")
        this.fragment = fragment
    }

    fun setWifiManager(wifiManager: WifiManager?) {
        this.wifiManager = wifiManager
    }

    fun getWifiManager(): WifiManager? {
        return wifiManager
    }

    fun setWifiConnector(wifiConnector: WifiConnector) {
        this.wifiConnector = wifiConnector
    }

    fun getWifiConnector(): WifiConnector? {
        return wifiConnector
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Recreating a channel with an existing ID changes nothing, so running this on every
        // onCreate does not duplicate it.
        setUpNotificationChannel()

        val binding: ActivityMainBinding = DataBindingUtil.setContentView(this, R.layout.activity_main)



        printFragmentBackStack()


    }

    private fun printFragmentBackStack(){
        // On each change, logs all entries from the bottom (index 0) to the top; it does not
        // change the stack.
        supportFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                val stack: Int = supportFragmentManager.backStackEntryCount
                for ( i in 0 until stack){
                    val entry = supportFragmentManager.getBackStackEntryAt(i)
                    Log.d("++ BackStack ++", "${entry.name}")
                }
            }
        })
    }

    private fun setUpNotificationChannel(){
        // Low importance means notifications on this channel make no sound, and vibration is also
        // off.
        SLR_NotificationChannel = NotificationChannel(SLR_NOTIFICATION_CHANNEL_ID,"SLR_Notifications",NotificationManager.IMPORTANCE_LOW)
        SLR_NotificationChannel.enableVibration(false)
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(SLR_NotificationChannel)


    }

    private fun buildBackAlertDialog(): AlertDialog{
        val builder = AlertDialog.Builder(this)
        builder.apply {
            // Not cancellable, so the user must pick Yes or No.
            setCancelable(false)
            setMessage("Are you sure you want to disconnect?")
            setPositiveButton(
                "Yes",
                DialogInterface.OnClickListener { _, _ ->

                    (fragment as BasicMusicPlayer).findNavController().navigate(R.id.action_basicMusicPlayer_to_notOrDisconnected)

                })
            setNegativeButton(
                    "No"
                ) { dialog, _ -> // negative button logic
                    dialog?.cancel()
                }
        }


        return builder.create()
    }

    override fun onBackPressed() {
        // Back on the player asks before disconnecting instead of popping the stack.
        if (fragment is BasicMusicPlayer){
            val alert = buildBackAlertDialog()
            alert.show()
        } else{
            super.onBackPressed()
        }
    }

    fun getIpAddress(): String {
        return ipAddress
    }

    fun setIpAddress(ipAddress: String) {
        this.ipAddress = ipAddress
    }

     fun hideKeyboard(view: View) {
        val imm =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 requests a plain hide; the view's window token picks which window's keyboard
        // closes.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    // Instance access to the shared connection flag kept in the companion
    var connectedToServer: Boolean
        get() = MainActivity.connectedToServer
        set(status) {
            MainActivity.connectedToServer = status
        }


}
