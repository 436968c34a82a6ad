/*
 * Checks the app's first screen: the NotOrDisconnected fragment as the nav host's current
 * destination, the start screen visible and the local-server view invisible. It also checks that
 * launch created the notification channel and requested fine location permission.
 */
package com.example.androidapp_slr

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsOnTheStartScreen() {
        val activity = startApp()

        // The current destination is the primary navigation fragment of the nav host's child
        // fragment manager.
        val screen = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as Fragment
        assertTrue(screen is NotOrDisconnected)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.startScreen).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.connectToLocalServerView).visibility)
        val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(nm.getNotificationChannel("com.example.androidapp_slr.NOTIFICATION_ID"))
        // lastRequestedPermission holds the most recent request, which may name other permissions
        // besides this one.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
    }
}
