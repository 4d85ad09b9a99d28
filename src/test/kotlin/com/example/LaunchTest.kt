package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/**
 * The app's start, as the README runs it: MainActivity from the launcher intent with the
 * stand-ins running. It prints the texts of the first screen and saves it as target/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun tearDown() = closeApp()

    @Test
    fun freshInstallOpensPlayerUnderTrialBanner() {
        val scenario = launchApp()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("47  hours remaining", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The first-launch request reached the licence stand-in, and its refusal covers nothing.
        rule.waitUntil(10_000) { StubServer.requests.any { it.path == "/api/apps/request-activation" } }
        rule.waitForIdle()

        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                node.children.flatMap { texts(it) }
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("screen: $it") }

        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
