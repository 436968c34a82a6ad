/*
 * Drives MainActivity under Robolectric through the local-server pane, manual and scan-triggered
 * Wi-Fi requests, network loss and return, the disconnect button and back. Wi-Fi is faked through
 * shadows: a scan sets results and sends the scan broadcast, and a join sets DHCP info and calls
 * onAvailable on each registered callback. Requested networks are read back out of
 * ShadowConnectivityManager by reflection. Each test begins with startApp(), and idle() runs what
 * the app posted to the main thread. Tests that need HTTP run a RadioServer and stop it in
 * finally.
 */
package com.example.androidapp_slr

import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import radioserver.RadioServer
import java.net.BindException
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class WifiJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)
    private val wm get() = app.getSystemService(WifiManager::class.java)

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private val MainActivity.scanSwitch get() = findViewById<Switch>(R.id.switchAutomatedWifiScanConnection)

    /** The SSIDs of the Wi-Fi networks the app has requested and not released. */
    private fun requestedSsids(): List<String> {
        // networkCallbacks is read with get(null), so it is a static field; its values are the
        // live registrations, so a released request no longer appears.
        val registrations = ShadowConnectivityManager::class.java.getDeclaredField("networkCallbacks")
            .apply { isAccessible = true }.get(null) as Map<*, *>
        // Each registration's private request field holds the NetworkRequest, and every one must
        // carry a WifiNetworkSpecifier or the cast throws; for a specifier built from an exact
        // SSID, the pattern's path is that SSID.
        return registrations.values.map { r ->
            val request = r!!.javaClass.getDeclaredField("request").apply { isAccessible = true }.get(r) as NetworkRequest
            (request.networkSpecifier as WifiNetworkSpecifier).ssidPatternMatcher.path
        }
    }

    /** The device finishes a scan that found that network. */
    private fun scanFinds(ssid: String) {
        shadowOf(wm).setScanResults(listOf(ScanResult().apply { SSID = ssid }))
        // The broadcast reaches the app's receiver only when the main looper runs, hence the
        // idle() after it.
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true))
        idle()
    }

    /** The device joins the requested network: DHCP server 127.0.0.1, own address 10.0.0.2. */
    private fun wifiUp() {
        shadowOf(wm).setDhcpInfo(DhcpInfo().apply { serverAddress = 0x0100007F; ipAddress = 0x0200000A })
        // The callbacks run at once on the test thread with a network of id 1; whatever the app
        // posts from them still needs an idle().
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
    }

    private fun MainActivity.connectManually(ssid: String, pwd: String) {
        click(R.id.connectToLocalServer)
        type(R.id.editTextSSID, ssid)
        type(R.id.editTextPWD, pwd)
        click(R.id.button_connect)
    }

    /** Port 8080 may be held for a moment by another build's test. */
    private fun serverOn8080(): RadioServer {
        // Retries only on BindException, every 200 ms for up to a minute, then rethrows the last
        // one; any other failure ends the test at once.
        val deadline = System.currentTimeMillis() + 60_000
        while (true) try {
            return RadioServer(8080).apply { start() }
        } catch (e: BindException) {
            if (System.currentTimeMillis() > deadline) throw e
            Thread.sleep(200)
        }
    }

    @Test
    fun localServerPaneOpensAndBackLeavesItThenTheApp() {
        val activity = startApp()
        activity.click(R.id.connectToLocalServer)
        assertTrue(activity.shown(R.id.connectToLocalServerView))
        assertFalse(activity.shown(R.id.startScreen))
        activity.click(R.id.switchAutomatedWifiScanConnection)

        activity.onBackPressed()
        idle()
        assertTrue(activity.shown(R.id.startScreen))
        assertFalse(activity.shown(R.id.connectToLocalServerView))
        assertFalse(activity.scanSwitch.isChecked)
        // After back, a scan that finds the target network must request nothing, so back stopped
        // the scanning itself and not just the switch.
        scanFinds("SmartLocalRadio")
        assertEquals(emptyList<String>(), requestedSsids())
        assertFalse(activity.isFinishing)

        // The first back only closed the pane; the second, from the start screen, finishes the
        // activity.
        activity.onBackPressed()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun manualConnectOpensThePlayerOnTheLocalServer() {
        // Port 8080 on the DHCP server's address is where the app looks after the join, as the
        // base URL check below shows.
        val server = serverOn8080()
        try {
            val activity = startApp()
            activity.connectManually("MyRadio", "secret")
            assertEquals(listOf("MyRadio"), requestedSsids())
            assertEquals("", activity.findViewById<EditText>(R.id.editTextPWD).text.toString())

            val status = activity.findViewById<TextView>(R.id.textViewStatus)
            wifiUp()
            // This is checked before any idle(), so the status text is set inside the onAvailable
            // callback itself; the switch to the player is posted and needs the idle() below.
            assertEquals("Connected to :/127.0.0.1 from /10.0.0.2", status.text.toString())
            idle()
            val player = activity.screen() as BasicMusicPlayer
            assertEquals("http://127.0.0.1:8080", player.controller.get_BASE_URL())
            // Moving virtual time on 30 s gets any delay before the first poll out of the way; the
            // HTTP call runs on OkHttp threads, which waitUntil waits for in real time.
            idleFor(30_000)
            waitUntil("the first poll") { server.requests.any { it.endsWith("/poll") } }
        } finally {
            server.stop()
        }
    }

    @Test
    fun connectWithoutSsidOrPasswordOnlyAsksForBoth() {
        val activity = startApp()
        // One pair lacks the SSID, the other the password; the toast is reset on each turn so the
        // check sees this attempt's toast.
        for ((ssid, pwd) in listOf("" to "secret", "MyRadio" to "")) {
            ShadowToast.reset()
            activity.connectManually(ssid, pwd)
            assertEquals("Please enter a SSID and Password", ShadowToast.getTextOfLatestToast())
        }
        assertEquals(emptyList<String>(), requestedSsids())
    }

    @Test
    fun scanningFindsSmartLocalRadioAndRequestsIt() {
        val activity = startApp()
        activity.click(R.id.connectToLocalServer)
        activity.click(R.id.switchAutomatedWifiScanConnection)
        assertTrue(activity.scanSwitch.isChecked)

        scanFinds("SmartLocalRadio")
        assertEquals(listOf("SmartLocalRadio"), requestedSsids())
        // Once the network is requested, the switch turns itself off.
        assertFalse(activity.scanSwitch.isChecked)
    }

    @Test
    fun withTheSwitchTurnedOffAScanRequestsNothing() {
        val activity = startApp()
        activity.click(R.id.connectToLocalServer)
        activity.click(R.id.switchAutomatedWifiScanConnection)
        activity.click(R.id.switchAutomatedWifiScanConnection)

        scanFinds("SmartLocalRadio")
        assertEquals(emptyList<String>(), requestedSsids())
    }

    @Test
    fun theScanReceiverIsRegisteredOnceAndLeavesWithTheStartScreen() {
        val activity = startApp()
        activity.click(R.id.connectToLocalServer)
        repeat(3) { activity.click(R.id.switchAutomatedWifiScanConnection) }
        assertTrue(activity.scanSwitch.isChecked)
        // On, off, on leaves exactly one receiver, so switching off unregisters it and switching
        // on again does not add a second.
        assertEquals(1, scanReceivers())

        // No server is started for this address; leaving the start screen alone must unregister
        // the receiver.
        activity.openDemo("http://127.0.0.1:1")
        assertEquals(0, scanReceivers())
    }

    private fun scanReceivers() =
        shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) }

    @Test
    fun losingTheNetworkEndsTheConnectionUntilItReturns() {
        val activity = startApp()
        activity.connectManually("MyRadio", "secret")
        wifiUp()
        idle()
        val connector = activity.getWifiConnector()!!

        // Loss, like onAvailable, is delivered synchronously to every callback, so the state below
        // is checked without idle().
        shadowOf(cm).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        assertFalse(connector.isConnected())
        assertEquals("Not Connected", connector.getConnectionStatusString())
        assertNull(cm.boundNetworkForProcess)

        wifiUp()
        idle()
        assertTrue(connector.isConnected())
        assertTrue(cm.boundNetworkForProcess != null)
        assertTrue(activity.screen() is BasicMusicPlayer)
    }

    @Test
    fun disconnectStopsPollingAndTheServiceAndReturnsToStart() {
        // Port 0 lets the system choose a free port; the socket is closed at once so the server
        // can bind the same number.
        val server = RadioServer(ServerSocket(0).use { it.localPort }).apply { start() }
        try {
            val activity = startApp()
            putSongOnPhone("Song", "Artist", ByteArray(4096) { it.toByte() })
            val player = activity.openDemo("http://127.0.0.1:${server.port}")
            // This is set up before the tap, so the app's bindService gets the real service's
            // binder.
            val service = serviceForBind()
            idleFor(20) // a frame, so the rows are laid out
            activity.findViewById<RecyclerView>(R.id.recyclerview).tapRow(0)
            service.deliverStart()
            assertTrue(player.serviceBound)

            activity.click(R.id.disconnectButton)
            idle()
            assertTrue(activity.screen() is NotOrDisconnected)
            assertTrue(activity.shown(R.id.startScreen))
            assertFalse(player.controller.pleasePoll)
            // Disconnecting both unbinds the one service connection and stops MediaPlayerService.
            assertEquals(1, shadowOf(app).unboundServiceConnections.size)
            assertEquals(MediaPlayerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            // Sixty virtual seconds plus a short real wait give a late poll time to arrive; the
            // count covers every poll since the server started, so none may have gone out before
            // the disconnect either.
            idleFor(60_000)
            Thread.sleep(300)
            assertEquals(0, server.requests.count { it.endsWith("/poll") })
        } finally {
            server.stop()
        }
    }

    @Test
    fun disconnectOnAWifiConnectionReleasesTheNetworkAndAllowsAReconnect() {
        val activity = startApp()
        activity.connectManually("MyRadio", "secret")
        wifiUp()
        idle()
        assertTrue(activity.screen() is BasicMusicPlayer)
        assertEquals(listOf("MyRadio"), requestedSsids())
        assertTrue(cm.boundNetworkForProcess != null)

        activity.click(R.id.disconnectButton)
        idle()
        assertTrue(activity.screen() is NotOrDisconnected)
        // Disconnect releases the requested network and unbinds the process, and that is what lets
        // the same SSID be requested again below.
        assertEquals(emptyList<String>(), requestedSsids())
        assertNull(cm.boundNetworkForProcess)

        activity.connectManually("MyRadio", "secret")
        wifiUp()
        idle()
        assertTrue(activity.screen() is BasicMusicPlayer)
    }

    @Test
    fun backOnThePlayerAsksBeforeDisconnecting() {
        val activity = startApp()
        activity.openDemo("http://127.0.0.1:1")

        activity.onBackPressed()
        idle()
        // The latest dialog is the confirmation that back raised; its negative button must keep
        // the player.
        val no = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Are you sure you want to disconnect?", shadowOf(no).message.toString())
        no.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(no.isShowing)
        assertTrue(activity.screen() is BasicMusicPlayer)

        activity.onBackPressed()
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.screen() is NotOrDisconnected)
        assertTrue(activity.shown(R.id.startScreen))
    }
}
