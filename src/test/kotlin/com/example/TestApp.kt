package com.example

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.DatabaseProvider
import com.example.player.PlaybackManager
import com.example.player.YouTubeAudioService
import com.example.player.YouTubeTranscriptFetcher
import java.io.File
import javax.sound.sampled.AudioSystem
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.StubServer

/** The app's context in the test. */
val appContext: Context get() = ApplicationProvider.getApplicationContext()

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/** Ends every activity launchApp started; each test calls it when it ends. */
fun closeApp() {
    launched.forEach { it.close() }
    launched.clear()
}

/** Starts MainActivity from the launcher intent, as a user starts the app, after resetApp. */
fun launchApp(): ActivityScenario<MainActivity> {
    closeApp()
    resetApp()
    val intent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)!!
    return ActivityScenario.launch<MainActivity>(intent).also { launched += it }
}

/**
 * Starts the stand-ins and clears process-wide singletons: Robolectric gives each test fresh app
 * data but keeps objects, so the database and transcripts of an earlier test would otherwise stay.
 */
fun resetApp() {
    StubServer.start()
    DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(DatabaseProvider, null)
    PlaybackManager.reset()
    transcriptCache.clear()
}

/** The fetcher's transcripts by video id. */
@Suppress("UNCHECKED_CAST")
val transcriptCache: MutableMap<String, String?>
    get() = YouTubeTranscriptFetcher::class.java.getDeclaredField("cache").apply { isAccessible = true }
        .get(YouTubeTranscriptFetcher) as MutableMap<String, String?>

/** Drives the player screen as a user does, and does the host's part for the playback service. */
class AppDriver(private val rule: ComposeTestRule) {
    var service: ServiceController<YouTubeAudioService>? = null
    private var starts = 0

    init {
        // The device reads the clip's duration from the audio the stand-in serves.
        val wav = AudioSystem.getAudioFileFormat(File("stubs/tone.wav"))
        val ms = (wav.frameLength * 1000L / wav.format.frameRate).toInt()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(ms, 0) }
    }

    /** Waits for a condition, letting the main looper run queued work meanwhile. */
    fun until(check: () -> Boolean) = rule.waitUntil(15_000) { rule.waitForIdle(); check() }
    fun shown(text: String, substring: Boolean = false) =
        until { rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    fun gone(text: String) = until { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Adds a link through the field, then waits for the text that shows the outcome. */
    fun add(link: String, shows: String, substring: Boolean = false) {
        rule.onNode(hasSetTextAction()).performTextReplacement(link)
        rule.onNodeWithText("إضافة").performClick()
        shown(shows, substring)
    }

    fun tapClip(title: String) = rule.onAllNodes(hasText(title) and hasClickAction()).onFirst().performClick()

    /** Does what the host does with the service intent that a tap started. */
    fun startService() {
        val intent = shadowOf(appContext as Application).nextStartedService
        val running = service ?: Robolectric.buildService(YouTubeAudioService::class.java, intent).create()
        service = running.withIntent(intent).startCommand(0, ++starts)
    }

    fun play(title: String) {
        tapClip(title)
        startService()
        until { PlaybackManager.isPlaying.value || PlaybackManager.playbackError.value != null }
    }

    fun close() {
        service?.destroy()
        service = null
        closeApp()
    }
}
