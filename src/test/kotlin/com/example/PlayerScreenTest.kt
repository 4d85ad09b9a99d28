/*
 * Exercises the playlist screen as a user would: adding links by typing or pasting, the messages
 * the field shows, the order and details of saved clips, deletion, and MP3 download. A further
 * check covers the database provider keeping one instance when several threads ask for it at once.
 * Each test starts through launchApp, which resets the stub server and the shared singletons. The
 * tests wait on visible text rather than on return values. Helpers count nodes or wait for them by
 * text, and pick the topmost of several matching buttons, since every row carries the same ones.
 */
package com.example

import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.data.AppDatabase
import com.example.data.DatabaseProvider
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = AppDriver(rule)

    @After
    fun tearDown() = app.close()

    private val arTitle = "درس في النحو العربي"
    private val enTitle = "Morning walk & talk"

    /**
     * Counts the matching nodes now, without waiting; with substring set, it also matches text
     * inside a longer message.
     */
    private fun count(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().size

    private fun waitFor(text: String, substring: Boolean = false) = app.shown(text, substring)

    /** Clicks the button with this description in the top row of the list. */
    private fun clickInTopRow(description: String) {
        // minBy on the top edge picks the button in the highest row, which holds the newest clip;
        // it throws if nothing matches.
        val node = rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().minBy { it.boundsInRoot.top }
        // A fetched SemanticsNode can't be clicked directly, so it is found again by its id.
        rule.onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id }).performClick()
    }

    /**
     * onNode fails unless exactly one editable field is on screen.
     */
    private fun field(): SemanticsNodeInteraction = rule.onNode(hasSetTextAction())

    private fun fieldText() = field().fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    private fun start() {
        launchApp()
        waitFor("إضافة")
    }

    /**
     * substring lets the expected text be part of a longer message.
     */
    private fun add(url: String, expected: String) = app.add(url, expected, substring = true)

    @Test
    fun addedLinksShowNewestFirstWithTheirDetailsOnce() {
        // Threads that ask for the playlist's database together, before it exists, share one.
        resetApp()
        val context = appContext
        val databases = ConcurrentLinkedQueue<AppDatabase>()
        // Holding DatabaseProvider's monitor while the threads start, then spinning until each one
        // is BLOCKED, queues all three before any of them can build the database. This relies on
        // getDatabase locking DatabaseProvider; otherwise a thread ends instead of blocking, and
        // the loop never exits.
        val askers = synchronized(DatabaseProvider) {
            List(3) { thread { databases += DatabaseProvider.getDatabase(context) } }
                .onEach { asker -> while (asker.state != Thread.State.BLOCKED) Thread.yield() }
        }
        askers.forEach { it.join() }
        // Three results that collapse to a set of one mean that every thread got the same
        // instance.
        assertEquals(1, databases.toSet().size)

        // start resets the provider again, so the screen below uses a fresh database.
        start()
        add("https://youtu.be/arTrack0001", arTitle)
        // The same video again, as a bare id, is not saved a second time.
        rule.onNodeWithText("إخفاء").performClick()
        // The first add's message is hidden and gone before the next add, so the next wait can't
        // match the old message.
        rule.waitUntil(5_000) { count("تمت إضافة المقطع", substring = true) == 0 }
        add("arTrack0001", "تمت إضافة المقطع بنجاح إلى قائمة التشغيل!")
        add("https://www.youtube.com/watch?v=enTrack0001", enTitle)
        // A successful add empties the field.
        assertEquals("", fieldText())
        // The repeated add of the same id still leaves a single row with this title.
        assertEquals(1, count(arTitle))

        fun top(title: String) = rule.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top
        // A smaller top means higher on screen: the clip added later sits above the earlier one.
        assertTrue(top(enTitle) < top(arTitle))
        rule.onNodeWithText("قناة اللغة").assertExists()
        rule.onNodeWithText("Walking Channel").assertExists()
        // Neither clip has been played, so both rows show zero for position and duration.
        assertEquals(2, count("0:00 / 0:00"))
        assertEquals(2, count("مقطع جديد"))
    }

    @Test
    fun inputFieldMessagesPasteAndClear() {
        start()
        rule.onNodeWithText("إضافة").performClick()
        // Clicking add with an empty field shows a prompt asking for a YouTube link first.
        waitFor("يرجى إدخال رابط يوتيوب أولاً")
        rule.onNodeWithText("إخفاء").performClick()
        rule.waitUntil(5_000) { count("يرجى إدخال رابط يوتيوب أولاً") == 0 }

        add("not a youtube link", "رابط غير صالح")
        // A rejected link stays in the field so it can be corrected.
        assertEquals("not a youtube link", fieldText())
        rule.onNodeWithContentDescription("مسح").performClick()
        rule.waitUntil(5_000) { fieldText().isEmpty() }

        val clipboard = appContext.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://youtu.be/enTrack0001"))
        rule.onNodeWithContentDescription("لصق من الحافظة").performClick()
        // The paste button puts the clipboard's plain text into the field.
        rule.waitUntil(5_000) { fieldText() == "https://youtu.be/enTrack0001" }
        rule.onNodeWithText("إضافة").performClick()
        waitFor(enTitle)
    }

    @Test
    fun deleteRemovesClip() {
        start()
        add("https://youtu.be/arTrack0001", arTitle)
        add("https://youtu.be/enTrack0001", enTitle)
        // The top row holds enTitle, the clip added last, so that is the one deleted.
        clickInTopRow("حذف من القائمة")
        waitFor("تم حذف المقطع من القائمة")
        rule.waitUntil(5_000) { count(enTitle) == 0 }
        assertEquals(1, count(arTitle))
    }

    @Test
    fun downloadGoesToDownloadManagerOrFallbackPage() {
        start()
        add("https://youtu.be/enTrack0001", enTitle)
        rule.onNodeWithContentDescription("تحميل MP3").performClick()
        val dm = shadowOf(appContext.getSystemService(DownloadManager::class.java))
        app.until { dm.requestCount == 1 }
        val request = shadowOf(dm.getRequest(0))
        // The download URL is the one the cobalt stub redirects to, so the request goes straight
        // to the resolved audio.
        assertEquals("https://api.cobalt.tools/audio/enTrack0001.wav", request.uri.toString())
        assertEquals(enTitle, request.title.toString())
        // The file is saved under Download with the clip's title and an .mp3 name, even though the
        // source ends in .wav.
        assertTrue(request.destination.path!!.endsWith("/Download/$enTitle.mp3"))
        waitFor("بدأ تحميل", substring = true)

        // The stand-in doesn't know this id: the fallback page opens in the browser.
        add("https://youtu.be/unknown0000", "YouTube Audio Video")
        // Both rows must be present before the top one is chosen; it holds the unknown clip just
        // added.
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("تحميل MP3").fetchSemanticsNodes().size == 2 }
        clickInTopRow("تحميل MP3")
        val application = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        app.until {
            // Drains started activities until a VIEW intent turns up; generateSequence ends once
            // nextStartedActivity gives null.
            intent = generateSequence { application.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            intent != null
        }
        // The fallback page's URL carries the video id.
        assertEquals("https://www.youtubepp.com/watch?v=unknown0000", intent!!.dataString)
        // The refused clip adds no DownloadManager request.
        assertEquals(1, dm.requestCount)
    }
}
