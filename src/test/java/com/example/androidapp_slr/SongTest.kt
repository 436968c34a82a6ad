/*
 * Pins down Song equality: an id of -1 matches any id once the other four fields agree, while two
 * known ids must be equal.
 */
package com.example.androidapp_slr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SongTest {

    @Test
    fun anUnknownIdMatchesOnTheOtherFieldsAloneAndAKnownOneMustAgree() {
        val local = Song(-1, "a.mp3", "A", "Ann", 200)
        val fromServer = Song(5, "a.mp3", "A", "Ann", 200)

        assertEquals(local, fromServer)
        // A hash set also compares hash codes, so the hash must ignore the id.
        assertTrue(local in setOf(fromServer))
        assertNotEquals(fromServer, Song(6, "a.mp3", "A", "Ann", 200))
        assertNotEquals(local, Song(-1, "a.mp3", "A", "Ann", 201))
        assertNotEquals(local, Song(5, "b.mp3", "A", "Ann", 200))
    }
}
