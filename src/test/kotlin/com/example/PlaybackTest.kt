/*
 * Drives the player through the real screen and a Robolectric-hosted playback service, then checks
 * PlaybackManager's shared state flows after each tap. A tap queues the service's start intent,
 * and AppDriver.startService later delivers it to a new or already running service, so a tap must
 * come before startService. idle advances the main looper's clock, which is what moves the played
 * position. Stub server request counts are read as a baseline first, then compared.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.player.PlaybackManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    private val title = "درس في النحو العربي"

    @After
    fun tearDown() = app.close()

    private fun tap(description: String) = rule.onAllNodesWithContentDescription(description).onFirst().performClick()
    /**
     * Moves the paused main looper's clock forward and runs delayed work that falls due in that
     * span, so the position advances without real waiting.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * Each /api/json request is one audio lookup at the cobalt stub.
     */
    private fun cobaltCalls() = StubServer.requests.count { it.path == "/api/json" }

    /**
     * launchApp first resets the stub server, the database and PlaybackManager, so each test
     * starts with an empty list.
     */
    private fun add(link: String, title: String) {
        launchApp()
        app.add(link, title)
    }

    @Test
    fun playsPausesResumesSeeksAndStops() {
        add("https://youtu.be/arTrack0001", title)
        app.play(title)
        rule.onNodeWithContentDescription("إيقاف مؤقت").assertExists()
        // 30 comes from the media info that AppDriver derives from stubs/tone.wav, which
        // ShadowMediaPlayer reports as every clip's duration.
        assertEquals(30L, PlaybackManager.durationSeconds.value)
        // "android.title" is the notification extra that holds its title, so the foreground
        // notification names the playing clip.
        assertEquals(title, shadowOf(app.service!!.get()).lastForegroundNotification.extras.getString("android.title"))
        idle(12)
        app.until { PlaybackManager.currentPositionSeconds.value == 12L }

        tap("إيقاف مؤقت")
        rule.onNodeWithContentDescription("تشغيل").assertExists()
        app.shown("0:12 / 0:30")
        idle(5)
        // Five more idle seconds leave the position at 12, which shows that pause stops it.
        assertEquals(12L, PlaybackManager.currentPositionSeconds.value)

        // The running service plays the tap itself; its start intent, arriving later, must not play again.
        val calls = cobaltCalls()
        app.tapClip(title)
        app.until { PlaybackManager.isPlaying.value }
        // Tapping the paused clip resumes at 12 rather than starting from zero.
        assertEquals(12L, PlaybackManager.currentPositionSeconds.value)
        app.startService()
        app.until { PlaybackManager.isPlaying.value }
        // Exactly one new lookup across the tap and the late intent: the tap's own, and none for
        // the intent.
        assertEquals(calls + 1, cobaltCalls())

        tap("تقديم 10 ثوانٍ")
        // Seeking 10 seconds forward from 12 gives 22, and seeking back returns to 12.
        assertEquals(22L, PlaybackManager.currentPositionSeconds.value)
        tap("تأخير 10 ثوانٍ")
        assertEquals(12L, PlaybackManager.currentPositionSeconds.value)
        rule.onNodeWithText("1.5x").performClick()
        app.until { PlaybackManager.currentSpeed.value == 1.5f }

        tap("إغلاق المشغل")
        app.until { PlaybackManager.currentLink.value == null }
        assertTrue(shadowOf(app.service!!.get()).isStoppedBySelf)
        assertEquals(1.0f, PlaybackManager.currentSpeed.value)
        // After the player closes, the row still shows the saved position of 12 out of 30 seconds.
        app.shown("0:12 / 0:30")
        app.service!!.destroy()
        // Dropping the controller makes the next play build a fresh service from its start intent.
        app.service = null

        app.play(title)
        tap("حذف من القائمة")
        app.gone(title)
        // Deleting the clip that is playing clears the current link and stops the service.
        assertNull(PlaybackManager.currentLink.value)
        assertTrue(shadowOf(app.service!!.get()).isStoppedBySelf)
    }

    @Test
    fun clipWithoutAudioSetsPlaybackError() {
        // The catalogue lacks this id, so the cobalt stub answers 400 and no audio can be had.
        add("https://youtu.be/unknown0000", "YouTube Audio Video")
        app.play("YouTube Audio Video")
        assertNotNull(PlaybackManager.playbackError.value)
        // play returns once the error is set, and neither playing nor buffering is left on.
        assertTrue(!PlaybackManager.isPlaying.value && !PlaybackManager.isBuffering.value)
    }
}
