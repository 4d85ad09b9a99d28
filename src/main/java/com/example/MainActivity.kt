/*
 * Gates the media player behind a license check: the screen shows a spinner, an activation form or
 * the player, depending on a few Compose state flags, and background coroutines flip those flags.
 * onCreate loads the saved language, builds the repository and view model, sets the content, and
 * only then calls validateLicenseOnLaunch. That method either admits the user at once from a trial
 * or saved credentials, or blocks until a first-launch activation request answers. Every
 * successful activation path starts a heartbeat loop that runs every 15 minutes and can revoke
 * access. Because the flags are mutableStateOf values, each write from these coroutines recomposes
 * the screen.
 */
package com.example

import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.example.license.ActivationRepository
import com.example.player.PlayerViewModel
import com.example.ui.PlayerScreen
import com.example.ui.theme.MyApplicationTheme
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var viewModel: PlayerViewModel
    private lateinit var activationRepository: ActivationRepository
    /**
     * Holds the running heartbeat loop so that a new loop, or onDestroy, can cancel it.
     */
    private var heartbeatJob: Job? = null

    /**
     * Starts true so the first composition shows the spinner; the content checks it before the
     * other flags.
     */
    private val isLicenseChecking = mutableStateOf(true)
    private val isActivationSubmitting = mutableStateOf(false)
    private val isLicenseValid = mutableStateOf(false)
    private val isInTrial = mutableStateOf(false)
    /**
     * Read only while isInTrial is true, and reset to 0 on every successful activation.
     */
    private val trialHoursRemaining = mutableStateOf(0L)
    /**
     * An empty string means no message; the first-launch request writes here only while it is
     * blank, so an earlier message is kept.
     */
    private val activationMessage = mutableStateOf("")
    /**
     * AR is only the value before loadLanguage runs.
     */
    private val appLanguage = mutableStateOf(AppLanguage.AR)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent so the first frame already uses the saved language.
        loadLanguage()

        // Must be assigned before setContent, because composing the activation branch calls
        // resolveAppDeviceId, which reads this lateinit property.
        activationRepository = ActivationRepository(this)
        val factory = PlayerViewModelFactory(applicationContext)
        viewModel = ViewModelProvider(this, factory)[PlayerViewModel::class.java]

        setContent {
            MyApplicationTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // Rebuilt on every recomposition, so changing appLanguage re-renders all text.
                    val strings = appStrings(appLanguage.value)
                    // Branch order sets priority: checking wins, then an invalid license, and only
                    // then the player.
                    when {
                        isLicenseChecking.value -> {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    CircularProgressIndicator()
                                    Spacer(modifier = Modifier.height(12.dp))
                                    Text(strings.activationCheckingSubscription)
                                }
                            }
                        }

                        !isLicenseValid.value -> {
                            ActivationScreen(
                                strings = strings,
                                language = appLanguage.value,
                                isSubmitting = isActivationSubmitting.value,
                                message = activationMessage.value,
                                deviceId = resolveAppDeviceId(),
                                onLanguageChange = { selected ->
                                    appLanguage.value = selected
                                    saveLanguage(selected)
                                },
                                onActivateClick = { phone, code ->
                                    activateApp(phone, code)
                                }
                            )
                        }

                        else -> {
                            Column(
                                modifier = Modifier.fillMaxSize(),
                                horizontalAlignment = Alignment.Start
                            ) {
                                // The banner's callback changes only UI flags: it sends the user
                                // back to the activation form and makes no repository call.
                                if (isInTrial.value) {
                                    TrialBanner(
                                        hoursRemaining = trialHoursRemaining.value,
                                        strings = strings
                                    ) {
                                        isLicenseValid.value = false
                                        isInTrial.value = false
                                    }
                                }

                                // weight(1f) gives the player all the height that the optional
                                // banner leaves.
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxWidth(),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    PlayerScreen(viewModel = viewModel)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Runs after setContent, so the spinner is visible while the check coroutine works.
        validateLicenseOnLaunch()
    }

    private fun loadLanguage() {
        val prefs = getSharedPreferences("player_prefs", MODE_PRIVATE)
        // When fromCode returns null for the stored code, or for a missing one, the device locale
        // decides.
        appLanguage.value = AppLanguage.fromCode(prefs.getString("app_language", null))
            ?: defaultLanguage()
    }

    /**
     * apply() writes the preference asynchronously and does not block the click handler.
     */
    private fun saveLanguage(language: AppLanguage) {
        getSharedPreferences("player_prefs", MODE_PRIVATE)
            .edit()
            .putString("app_language", language.code)
            .apply()
    }

    private fun defaultLanguage(): AppLanguage {
        // For example, locale "ar" gives AR, while "en" or "fr" give EN.
        return if (Locale.getDefault().language.startsWith("ar")) AppLanguage.AR else AppLanguage.EN
    }

    /**
     * Returns true only when the server reports an active record with both a phone and a code, and
     * activating with them succeeds. A saved phone is sent if present, otherwise an empty string.
     */
    private suspend fun requestActivationOnFirstLaunchIfNeeded(deviceId: String): Boolean {
        val existingCredentials = activationRepository.getSavedCredentials()
        val phone = existingCredentials?.phone.orEmpty()
        val deviceName = buildDeviceName()
        Log.d(
            "ActivationDiag",
            "first-launch request trigger deviceId=$deviceId deviceName=$deviceName hasSavedPhone=${phone.isNotBlank()}"
        )

        // A null result returns false and leaves activationMessage untouched.
        val requestResult = activationRepository
            .requestActivationOnFirstLaunch(phone = phone, deviceName = deviceName, deviceId = deviceId)
            ?: return false

        Log.d(
            "ActivationDiag",
            "first-launch request result success=${requestResult.success} status=${requestResult.status} isActivated=${requestResult.isActivated} hasPhone=${requestResult.phone?.isNotBlank() == true} hasCode=${requestResult.activationCode?.isNotBlank() == true} message=${requestResult.message}"
        )

        // Any one condition fails the request. For example, success=true with status "ACTIVE"
        // passes the case-insensitive check, but a blank activation code still fails.
        val isMissingOrInactive = !requestResult.success ||
            !requestResult.status.equals("active", ignoreCase = true) ||
            requestResult.phone.isNullOrBlank() ||
            requestResult.activationCode.isNullOrBlank()

        if (isMissingOrInactive) {
            // The message is shown only while the license is invalid. A user already admitted by
            // trial or cache sees no message from this background call.
            if (!isLicenseValid.value && activationMessage.value.isBlank()) {
                activationMessage.value = requestResult.message
            }
            return false
        }

        // Credentials are stored before activate runs, so they persist even when activation fails,
        // and the next launch takes the saved-credentials path.
        activationRepository.saveCredentials(requestResult.phone.orEmpty(), requestResult.activationCode.orEmpty())
        val activationResult = activationRepository.activate(
            phone = requestResult.phone.orEmpty(),
            activationCode = requestResult.activationCode.orEmpty(),
            deviceName = deviceName,
            deviceId = deviceId
        )

        Log.d(
            "ActivationDiag",
            "first-launch auto-activate success=${activationResult.success} message=${activationResult.message}"
        )

        // Same state changes as the success branch in activateApp.
        if (activationResult.success) {
            isLicenseValid.value = true
            isInTrial.value = false
            trialHoursRemaining.value = 0L
            activationMessage.value = ""
            startHeartbeatLoop()
            return true
        }

        if (activationMessage.value.isBlank()) {
            activationMessage.value = activationResult.message
        }
        return false
    }

    private fun validateLicenseOnLaunch() {
        lifecycleScope.launch {
            // Called before the trial check; its return value is ignored here.
            activationRepository.getOrCreateFirstLaunchTime()
            val trialActive = activationRepository.isInTrial()
            val hadSavedCredentials = activationRepository.getSavedCredentials() != null

            // With no trial and no saved credentials, the user waits on the spinner for the
            // first-launch request.
            if (!trialActive && !hadSavedCredentials) {
                isLicenseChecking.value = true
                val deviceId = resolveAppDeviceId()

                val activatedInstantly = requestActivationOnFirstLaunchIfNeeded(deviceId)
                if (activatedInstantly) {
                    isLicenseChecking.value = false
                    return@launch
                }

                // Any failure ends here, and trialExpiredMessage replaces whatever message the
                // request had set.
                isLicenseValid.value = false
                isInTrial.value = false
                val strings = appStrings(appLanguage.value)
                activationMessage.value = strings.trialExpiredMessage
                isLicenseChecking.value = false
                return@launch
            }

            // Let user into the app immediately using trial or cached credentials.
            isLicenseValid.value = true
            // False when entry came only from saved credentials.
            isInTrial.value = trialActive
            if (trialActive) {
                trialHoursRemaining.value = activationRepository.trialHoursRemaining()
            }
            isLicenseChecking.value = false
            activationMessage.value = ""

            // Run activation + validation in background.
            launch {
                // A child coroutine, so the parent has already cleared the spinner while this
                // runs.
                val deviceId = resolveAppDeviceId()
                val activatedInstantly = requestActivationOnFirstLaunchIfNeeded(deviceId)
                if (activatedInstantly) {
                    return@launch
                }

                // A trial-only user has nothing to validate, so the trial stays in effect.
                if (!hadSavedCredentials) {
                    return@launch
                }

                val validateResult = activationRepository.validate(deviceId)
                // Success converts a trial or cached entry into a verified license and starts the
                // heartbeat.
                if (validateResult.success) {
                    isLicenseValid.value = true
                    isInTrial.value = false
                    trialHoursRemaining.value = 0L
                    activationMessage.value = ""
                    startHeartbeatLoop()
                } else if (validateResult.shouldClearSession) {
                    isLicenseValid.value = false
                    isInTrial.value = false
                    trialHoursRemaining.value = 0L
                    val strings = appStrings(appLanguage.value)
                    activationMessage.value = validateResult.message
                }
            }
        }
    }

    private fun activateApp(phone: String, activationCode: String) {
        lifecycleScope.launch {
            // Drives the form's submitting state until the repository call returns.
            isActivationSubmitting.value = true
            val result = activationRepository.activate(
                phone = phone,
                activationCode = activationCode,
                deviceName = buildDeviceName(),
                deviceId = resolveAppDeviceId()
            )
            isActivationSubmitting.value = false
            // Set on both success and failure, so the form shows the server's outcome.
            activationMessage.value = result.message

            if (result.success) {
                isInTrial.value = false
                trialHoursRemaining.value = 0L
                isLicenseValid.value = true
                startHeartbeatLoop()
            }
        }
    }

    private fun startHeartbeatLoop() {
        // Cancelling first guarantees only one loop runs, even when several activation paths
        // succeed.
        heartbeatJob?.cancel()
        heartbeatJob = lifecycleScope.launch {
            while (isActive) {
                // 15 × 60 × 1000 = 900,000 ms, so the first heartbeat comes 15 minutes after the
                // start, not at once.
                delay(15 * 60 * 1000L)
                val result = activationRepository.heartbeat(resolveAppDeviceId())
                // Both conditions are needed: a failure without shouldClearSession keeps the loop
                // going.
                if (!result.success && result.shouldClearSession) {
                    isLicenseValid.value = false
                    activationMessage.value = result.message
                    break
                }
            }
        }
    }

    /**
     * ANDROID_ID can come back null; orEmpty turns that into "".
     */
    private fun buildDeviceId(): String {
        return Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        ).orEmpty()
    }

    private fun resolveAppDeviceId(): String {
        // The repository picks the ID actually sent, given the ANDROID_ID as a candidate.
        return activationRepository.resolvePreferredDeviceId(buildDeviceId())
    }

    private fun buildDeviceName(): String {
        val manufacturer = (Build.MANUFACTURER ?: "").trim()
        val model = (Build.MODEL ?: "").trim()
        // For example, "Google" with "Google Pixel" gives "Google Pixel", and "samsung" with
        // "SM-X" gives "samsung SM-X". An empty manufacturer always matches, so the result is the
        // model alone.
        return if (model.startsWith(manufacturer)) model else "$manufacturer $model"
    }

    override fun onDestroy() {
        // Cancels the loop explicitly before the activity is torn down.
        heartbeatJob?.cancel()
        super.onDestroy()
    }
}
