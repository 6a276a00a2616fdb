/*
 * Checks DomainGuard's URL and file-name rules and ObjectPool's capacity and duplicate rules
 * directly, by feeding fixed inputs and comparing with expected outputs.
 */
package com.ixbelix.songtrunk

import app.pool.ObjectPool
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: DomainGuard's URL and file-name rules, and ObjectPool's. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val guard = DomainGuard.INSTANCE

    @Test fun isAllowedTakesOnlyHttpsOnTheHostAndAboutBlank() {
        assertTrue(guard.isAllowed("https://site.example/a?b=1") && guard.isAllowed("about:blank"))
        // Refused: http, another host, a subdomain and a URL with no scheme.
        for (url in listOf("http://site.example/a", "https://other.example/", "https://www.site.example/", "site.example/a"))
            assertFalse(url, guard.isAllowed(url))
    }

    @Test fun guessFileNameTakesTheHeaderOrPathAndMakesItSafe() {
        val url = "https://site.example/files/report.pdf"
        assertEquals("a_b.mp3", guard.guessFileName(url, "attachment; filename=\"a b.mp3\""))
        // The filename* value is not percent-decoded: x%20y.pdf has its % turned into _, giving
        // x_20y.pdf.
        assertEquals("x_20y.pdf", guard.guessFileName(url, "attachment; filename*=UTF-8''x%20y.pdf"))
        assertEquals("report.pdf", guard.guessFileName(url, null))
        // A 100-character name is cut to 80.
        assertEquals("a".repeat(80), guard.guessFileName(url, "filename=" + "a".repeat(100)))
        // A path with no last segment falls back to songtrunk-download.
        assertEquals("songtrunk-download", guard.guessFileName("https://site.example/", null))
    }

    @Test fun objectPoolGivesBackTheLastReleasedAndRefusesDoublesAndOverflow() {
        val pool = ObjectPool<String>(2)
        assertTrue(pool.release("a") && pool.release("b"))
        // With capacity 2 already filled, c is refused with false.
        assertFalse(pool.release("c"))
        assertEquals("b", pool.acquire())
        // a is still in the pool, so releasing it again throws.
        assertThrows(IllegalStateException::class.java) { pool.release("a") }
        pool.recycle("a")
        // recycle added a second a without that check, so the pool gives a, a, then null once
        // empty.
        assertEquals(listOf("a", "a", null), List(3) { pool.acquire() })
        // A capacity of 0 is rejected.
        assertThrows(IllegalArgumentException::class.java) { ObjectPool<String>(0) }
    }
}
