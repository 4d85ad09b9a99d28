/*
 * Robolectric tests for the trial and activation flow, run both through the launched app's screens
 * and directly against ActivationRepository. The trial start is set by writing first_launch_time
 * into an AccountManager account's user data. Saved language and credentials are read back from
 * the player_prefs preferences. Server traffic goes either to StubServer, whose recorded requests
 * the tests inspect, or to a per-test MockWebServer fed queued responses in order.
 */
package com.example

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.license.ActivationRepository
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    /**
     * The empty compose rule attaches to whatever activity launchApp starts, rather than creating
     * its own.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * closeApp runs after every test, so each test starts with a fresh launch.
     */
    @After
    fun tearDown() = closeApp()

    /**
     * A getter, so each use reads the preferences through the current appContext.
     */
    private val prefs get() = appContext.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
    /**
     * One hour in milliseconds: 3,600,000.
     */
    private val hour = 60L * 60L * 1000L

    /**
     * Sets first launch to now minus the given hours; for example, 1.5 stores the current time
     * minus 5,400,000 ms. A second call in the same test updates the user data on the same
     * account.
     */
    private fun firstLaunchHoursAgo(hours: Double) {
        val account = Account("trial", "com.example.trial")
        AccountManager.get(appContext).run {
            addAccountExplicitly(account, null, null)
            setUserData(account, "first_launch_time", (System.currentTimeMillis() - (hours * hour).toLong()).toString())
        }
    }

    /**
     * Matches on substring and fails if no node shows the text within 10 seconds.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * 49 hours is past the trial: the last test shows 48.5 hours already leaving 0 hours.
     */
    private fun launchAfterTrial() {
        firstLaunchHoursAgo(49.0)
        launchApp()
        waitForText("Your free trial has ended")
    }

    @Test
    fun trialBannerButtonShowsActivationScreen() {
        launchApp()
        waitForText("47  hours remaining")
        rule.onNodeWithText("Activate").performClick()
        waitForText("App Activation")
    }

    @Test
    fun languageButtonsSwitchTextsAndDirectionAndAreKept() {
        launchAfterTrial()
        val englishLeft = rule.onNodeWithText("English").fetchSemanticsNode().boundsInRoot.left
        rule.onNodeWithText("العربية").performClick()
        waitForText("تفعيل التطبيق")
        // Right to left: the Arabic button, first in its row, now stands right of English.
        assertTrue(rule.onNodeWithText("العربية").fetchSemanticsNode().boundsInRoot.left > englishLeft)
        // The choice is stored under app_language, and the relaunch below must come up in Arabic
        // without tapping the button again.
        assertEquals("ar", prefs.getString("app_language", null))
        launchApp()
        waitForText("أدخل رقم الهاتف وكود التفعيل للمتابعة")
    }

    @Test
    fun activationShowsServerRefusalOrRequiredFieldsMessage() {
        launchAfterTrial()
        // Only the phone is filled in, so activation must stop with the required-fields message
        // and send nothing.
        rule.onNodeWithText("Phone number").performTextInput("91234567")
        rule.onNodeWithText("Activate now").performClick()
        waitForText("رقم الهاتف وكود التفعيل مطلوبان.")
        assertTrue(StubServer.requests.none { it.path == "/api/apps/activate" })

        rule.onNodeWithText("Activation code").performTextInput("ABC123")
        rule.onNodeWithText("Activate now").performClick()
        waitForText("is not activated for youtube-audio-player.")
        assertNull(prefs.getString("activation_code", null))
    }

    @Test
    fun whatsappLinkHoldsDeviceIdAndPhoneInInternationalForm() {
        launchAfterTrial()
        // The expected device id is worked out the same way, from ANDROID_ID, so the link can be
        // compared in full.
        val deviceId = ActivationRepository(appContext)
            .resolvePreferredDeviceId(Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID).orEmpty())
        // Arabic-Indic and Persian digits, a 00 prefix, and spaces and hyphens all normalise to
        // +968 followed by the 8-digit number; a number that already carries +44 keeps it, and
        // text with no digits becomes "Not provided".
        val cases = mapOf(
            "٠٩١٢٣٤٥٦٧" to "+96891234567", "۹۱۲۳۴۵۶۷" to "+96891234567", "0096891234567" to "+96891234567",
            "968 9123-4567" to "+96891234567", "+44 (7700) 900" to "+447700900", "abc" to "Not provided"
        )
        cases.forEach { (typed, expected) ->
            rule.onNodeWithText("Phone number").performTextReplacement(typed)
            rule.onNodeWithText("Contact us", substring = true).performClick()
            // nextStartedActivity removes the intent it returns, so each case checks only the link
            // opened by its own tap.
            val intent = shadowOf(appContext as android.app.Application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("wa.me", intent.data!!.host)
            assertEquals("Hello, I would like to request an activation code.\nDevice ID: $deviceId\nPhone with country code: $expected",
                intent.data!!.getQueryParameter("text"))
        }
    }

    @Test
    fun refusedSavedCredentialsClearSessionAndShowServerMessage() {
        prefs.edit().putString("activation_phone", "91234567").putString("activation_code", "ABC123").commit()
        launchApp()
        waitForText("is not activated for youtube-audio-player.")
        rule.onNodeWithText("App Activation").assertExists()
        assertNull(prefs.getString("activation_phone", null))
    }

    @Test
    fun appNameFallbackOn404OnlyAndSessionClearedOnRefusingStatuses() = runBlocking {
        MockWebServer().use { server ->
            val repository = ActivationRepository(appContext, baseUrl = server.url("/").toString())
            server.enqueue(MockResponse().setResponseCode(404))
            server.enqueue(MockResponse().setResponseCode(404))
            server.enqueue(MockResponse().setResponseCode(403).setBody("""{"success":false,"message":"refused"}"""))
            assertEquals("refused", repository.activate("٩١٢٣٤٥٦٧", "ABC", "Pixel", "dev").message)
            val bodies = List(3) { JSONObject(server.takeRequest().body.readUtf8()) }
            assertEquals(listOf("youtube-audio-player", "youtubeinbackground", "com.example.youtubeinbackground"), bodies.map { it.getString("app_name") })
            // The last body shows the Arabic-Indic phone digits sent as the ASCII "91234567".
            assertEquals("91234567", bodies.last().getString("phone"))
            assertNull(prefs.getString("activation_phone", null))

            // 401, 403 and 409 clear the saved session, while 400 and 500 keep it; the message is
            // passed through either way.
            mapOf(400 to false, 401 to true, 403 to true, 409 to true, 500 to false).forEach { (code, clears) ->
                repository.saveCredentials("91234567", "ABC")
                server.enqueue(MockResponse().setResponseCode(code).setBody("""{"success":false,"message":"no $code"}"""))
                val result = repository.validate("dev")
                assertEquals("status $code", clears, result.shouldClearSession)
                assertEquals("no $code", result.message)
                assertEquals(clears, repository.getSavedCredentials() == null)
            }
            // 3 activate attempts plus 5 validations make 8 requests, so validate sends exactly
            // one request per call.
            assertEquals(8, server.requestCount)
        }
    }

    @Test
    fun trialHoursRemainingCountsDownFromFirstLaunch() {
        firstLaunchHoursAgo(1.5)
        val repository = ActivationRepository(appContext)
        // 1.5 hours in, 46 hours are expected, so the partly used hour is not counted.
        assertEquals(46L, repository.trialHoursRemaining())
        assertTrue(repository.isInTrial())
        firstLaunchHoursAgo(48.5)
        // Past the end, the remaining hours stop at 0 rather than going negative.
        assertEquals(0L, repository.trialHoursRemaining())
        assertTrue(!repository.isInTrial())
    }
}
