package com.example.license

/** Phone and activation code kept in player_prefs after a successful activation. */
data class ActivationCredentials(
    val phone: String,
    val activationCode: String
)

/** What the first-launch request-activation call answered. */
data class FirstLaunchRequestResult(
    val success: Boolean,
    val message: String,
    val status: String?,
    val phone: String?,
    val activationCode: String?,
    val isActivated: Boolean
)

/** Outcome of activate, validate and heartbeat; shouldClearSession asks the caller to log out. */
data class ActivationResult(
    val success: Boolean,
    val message: String,
    val shouldClearSession: Boolean = false
)
