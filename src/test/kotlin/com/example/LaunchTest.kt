package com.example

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun tearDown() = closeApp()

    @Test
    fun freshInstallOpensPlayerUnderTrialBanner() {
        launchApp()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("47  hours remaining", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(10_000) { StubServer.requests.any { it.path == "/api/apps/request-activation" } }
        assertTrue(true)
    }
}
