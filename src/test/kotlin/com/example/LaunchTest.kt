package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallOpensPlayerUnderTrialBanner() {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("47  hours remaining", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
