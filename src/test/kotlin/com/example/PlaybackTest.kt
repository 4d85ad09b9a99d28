package com.example

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.player.PlaybackManager
import com.example.player.YouTubeAudioService
import java.io.File
import java.time.Duration
import javax.sound.sampled.AudioSystem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private var service: ServiceController<YouTubeAudioService>? = null
    private var starts = 0
    private val title = "درس في النحو العربي"

    /** The device reads the clip's duration from the audio the stand-in serves. */
    @Before
    fun mediaInfo() {
        val wav = AudioSystem.getAudioFileFormat(File("stubs/tone.wav"))
        val ms = (wav.frameLength * 1000L / wav.format.frameRate).toInt()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(ms, 0) }
    }

    @After
    fun destroyService() {
        service?.destroy()
    }

    private fun until(check: () -> Boolean) = rule.waitUntil(15_000) { rule.waitForIdle(); check() }
    private fun shown(text: String) = until { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = until { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    private fun tap(description: String) = rule.onAllNodesWithContentDescription(description).onFirst().performClick()
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun cobaltCalls() = StubServer.requests.count { it.path == "/api/json" }

    private fun add(link: String, title: String) {
        launchApp()
        shown("إضافة")
        rule.onNode(hasSetTextAction()).performTextInput(link)
        rule.onNodeWithText("إضافة").performClick()
        shown(title)
    }

    private fun tapClip(title: String) = rule.onAllNodes(hasText(title) and hasClickAction()).onFirst().performClick()

    /** Does what the host does with the service intent that a tap started. */
    private fun startService() {
        val intent = shadowOf(appContext as Application).nextStartedService
        val running = service ?: Robolectric.buildService(YouTubeAudioService::class.java, intent).create()
        service = running.withIntent(intent).startCommand(0, ++starts)
    }

    private fun play(title: String) {
        tapClip(title)
        startService()
        until { PlaybackManager.isPlaying.value || PlaybackManager.playbackError.value != null }
    }

    @Test
    fun playsPausesResumesSeeksAndStops() {
        add("https://youtu.be/arTrack0001", title)
        play(title)
        rule.onNodeWithContentDescription("إيقاف مؤقت").assertExists()
        assertEquals(30L, PlaybackManager.durationSeconds.value)
        assertEquals(title, shadowOf(service!!.get()).lastForegroundNotification.extras.getString("android.title"))
        idle(12)
        until { PlaybackManager.currentPositionSeconds.value == 12L }

        tap("إيقاف مؤقت")
        rule.onNodeWithContentDescription("تشغيل").assertExists()
        shown("0:12 / 0:30")
        idle(5)
        assertEquals(12L, PlaybackManager.currentPositionSeconds.value)

        // The running service plays the tap itself; its start intent, arriving later, must not play again.
        val calls = cobaltCalls()
        tapClip(title)
        until { PlaybackManager.isPlaying.value }
        assertEquals(12L, PlaybackManager.currentPositionSeconds.value)
        startService()
        until { PlaybackManager.isPlaying.value }
        assertEquals(calls + 1, cobaltCalls())

        tap("تقديم 10 ثوانٍ")
        assertEquals(22L, PlaybackManager.currentPositionSeconds.value)
        tap("تأخير 10 ثوانٍ")
        assertEquals(12L, PlaybackManager.currentPositionSeconds.value)
        rule.onNodeWithText("1.5x").performClick()
        until { PlaybackManager.currentSpeed.value == 1.5f }

        tap("إغلاق المشغل")
        until { PlaybackManager.currentLink.value == null }
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertEquals(1.0f, PlaybackManager.currentSpeed.value)
        shown("0:12 / 0:30")
        service!!.destroy()
        service = null

        play(title)
        tap("حذف من القائمة")
        gone(title)
        assertNull(PlaybackManager.currentLink.value)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun clipWithoutAudioSetsPlaybackError() {
        add("https://youtu.be/unknown0000", "YouTube Audio Video")
        play("YouTube Audio Video")
        assertNotNull(PlaybackManager.playbackError.value)
        assertTrue(!PlaybackManager.isPlaying.value && !PlaybackManager.isBuffering.value)
    }
}
