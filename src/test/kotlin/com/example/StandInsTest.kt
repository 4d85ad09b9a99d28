package com.example

import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.example.data.YoutubeLinkRepository
import com.example.player.YouTubeTranscriptFetcher
import kotlinx.coroutines.runBlocking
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
        assertEquals(1, requested("/api/timedtext?v=enTrack0001&lang=en&tlang=ar"))
        assertEquals(1, requested("/timedtext?v=oldApi00001&lang=ar"))

        rule.onNodeWithContentDescription("نسخ النص بالكامل").performClick()
        val clipboard = appContext.getSystemService(ClipboardManager::class.java)!!
        assertEquals("نص من الواجهة القديمة", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun missingOEmbedFieldsAndTranscriptsKeepTheirDefaults() = runBlocking {
        resetApp()
        val repository = YoutubeLinkRepository(appContext)
        val link = repository.getLinkById(repository.insertLink("https://youtu.be/oldApi00001", "oldApi00001"))!!
        assertEquals(listOf("Old captions clip", "Archive", null), listOf(link.title, link.author, link.thumbnail))

        // An id no server knows has no transcript, and that answer is kept: no second request.
        assertNull(YouTubeTranscriptFetcher.fetchTranscript("unknown0000"))
        assertNull(YouTubeTranscriptFetcher.fetchTranscript("unknown0000"))
        assertEquals(1, requested("/watch?v=unknown0000"))
    }
}
