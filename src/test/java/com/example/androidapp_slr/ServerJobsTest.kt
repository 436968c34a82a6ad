package com.example.androidapp_slr

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import radioserver.RadioServer
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {

    private val server = RadioServer(ServerSocket(0).use { it.localPort })
    private val base = "http://127.0.0.1:${server.port}"

    @Before
    fun startServer() = server.start()

    @After
    fun stopServer() = server.stop()

    private fun polls() = server.requests.count { it.endsWith("/poll") }

    @Test
    fun onlineDemoTalksToTheTypedServerAndPollsEvery30s() {
        val player = startApp().openDemo(base)

        assertEquals(base, player.controller.get_BASE_URL())
        idleFor(29_000)
        assertEquals(0, polls())
        idleFor(1_000)
        waitUntil("the first poll") { polls() == 1 }
        idleFor(30_000)
        waitUntil("the second poll") { polls() == 2 }
    }

    @Test
    fun onlineDemoWithAnEmptyFieldUsesTheHint() {
        val activity = startApp()
        val player = activity.openDemo("")

        assertEquals(activity.getString(R.string.server_address), player.controller.get_BASE_URL())
        assertTrue(MainActivity.demoMode)
    }
}
