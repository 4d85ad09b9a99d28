/*
 * Checks transcript fetching and oEmbed defaults against the stub servers: which caption endpoints
 * are asked, and what happens when a fetch is late or fails. withDispatcher swaps the stub
 * server's dispatcher for one block and restores it afterwards, so requests can be held back or
 * refused. transcriptCache is cleared by hand wherever a check needs fresh fetches.
 */
package com.example

import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.example.data.YoutubeLinkRepository
import com.example.player.YouTubeTranscriptFetcher
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class StandInsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)

    @After
    fun tearDown() = app.close()

    /**
     * RecordedRequest.path includes the query, so the whole query string must match.
     */
    private fun requested(path: String) = StubServer.requests.count { it.path == path }

    @Test
    fun playingAClipShowsItsArabicOrTranslatedTranscriptAndCopiesIt() {
        launchApp()
        // arTrack0001 lists English before Arabic; enTrack0001 has English alone, so its Arabic
        // translation shows; oldApi00001's page lists no tracks, so the older timedtext API serves.
        listOf(
            Triple("arTrack0001", "درس في النحو العربي", "مرحباً بكم في درس النحو\nالفاعل & المفعول به"),
            Triple("enTrack0001", "Morning walk & talk", "صباح الخير جميعاً\nلنمشِ معاً"),
            Triple("oldApi00001", "Old captions clip", "نص من الواجهة القديمة")
        ).forEach { (id, title, transcript) ->
            app.add("https://youtu.be/$id", title)
            app.play(title)
            app.shown(transcript)
        }
        // The English-only clip's Arabic text comes from a single translation request with
        // tlang=ar.
        assertEquals(1, requested("/api/timedtext?v=enTrack0001&lang=en&tlang=ar"))
        // The clip whose page lists no tracks goes once to the older timedtext endpoint.
        assertEquals(1, requested("/timedtext?v=oldApi00001&lang=ar"))

        rule.onNodeWithContentDescription("نسخ النص بالكامل").performClick()
        val clipboard = appContext.getSystemService(ClipboardManager::class.java)!!
        // The copied text is the transcript of the clip played last.
        assertEquals("نص من الواجهة القديمة", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // A clip's transcript that arrives after the user moved on to another clip is dropped.
        transcriptCache.clear()
        val late = CountDownLatch(1)
        withDispatcher({ request, usual ->
            if (request.path == "/watch?v=enTrack0001") late.await(15, TimeUnit.SECONDS)
            usual.dispatch(request)
        }) {
            app.play("Morning walk & talk")
            // The second play starts while the first clip's transcript is still pending.
            app.play("Old captions clip")
            app.shown("نص من الواجهة القديمة")
            late.countDown()
            // The late transcript has arrived once the cache holds it.
            app.until { transcriptCache.containsKey("enTrack0001") }
        }
        // Gives any late screen update time to appear before checking that none did.
        Thread.sleep(200)
        app.shown("نص من الواجهة القديمة")
        app.gone("صباح الخير جميعاً\nلنمشِ معاً")
    }

    @Test
    fun missingOEmbedFieldsAndTranscriptsKeepTheirDefaults() = runBlocking {
        resetApp()
        val repository = YoutubeLinkRepository(appContext)
        val link = repository.getLinkById(repository.insertLink("https://youtu.be/oldApi00001", "oldApi00001"))!!
        // Thumbnail null is the default that stays when the oEmbed answer has no thumbnail_url.
        assertEquals(listOf("Old captions clip", "Archive", null), listOf(link.title, link.author, link.thumbnail))

        // Every stub answers 404 for an id the catalogue lacks, so no transcript is found.
        assertNull(YouTubeTranscriptFetcher.fetchTranscript("unknown0000"))
        // A failed fetch is not kept: once the servers answer again, the transcript comes.
        withDispatcher({ _, _ -> MockResponse().setResponseCode(503) }) {
            assertNull(YouTubeTranscriptFetcher.fetchTranscript("arTrack0001"))
        }
        // The null from the 503 run was not cached, so this fetch reaches the servers again and
        // succeeds.
        assertEquals("مرحباً بكم في درس النحو\nالفاعل & المفعول به", YouTubeTranscriptFetcher.fetchTranscript("arTrack0001"))
    }

    /** Runs block while the stand-ins answer through answer, which may hand a request on to the usual one. */
    private fun withDispatcher(answer: (RecordedRequest, Dispatcher) -> MockResponse, block: () -> Unit) {
        // Reads StubServer's private server field by reflection; StubServer.start must already
        // have run, or the null fails the cast.
        val server = StubServer::class.java.getDeclaredField("server").apply { isAccessible = true }
            .get(StubServer) as MockWebServer
        // The stub's own dispatcher is kept so that the finally block can restore it for later
        // tests, which share the one server.
        val usual = server.dispatcher
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request, usual)
        }
        try {
            block()
        } finally {
            server.dispatcher = usual
        }
    }
}
