/*
 * Holds one complete set of display texts, covering activation, the trial banner, WhatsApp
 * contact, YouTube URL entry and language choice.
 */
package com.example

/**
 * Every field is required and has no default, so each set must supply all texts; copy() can derive
 * a variant.
 */
data class AppStrings(
    val appTitle: String,
    val appSubtitle: String,
    val activationTitle: String,
    val activationSubtitle: String,
    val phoneLabel: String,
    val activationCodeLabel: String,
    val activateButton: String,
    val activationValidating: String,
    val activationCheckingSubscription: String,
    val trialBannerPrefix: String,
    val trialBannerHoursSuffix: String,
    val trialExpiredMessage: String,
    val activateNowShort: String,
    val whatsappButton: String,
    val whatsappMessagePrefix: String,
    val whatsappPhonePrefix: String,
    val whatsappPhoneNotProvided: String,
    val youtubeUrlLabel: String,
    val youtubeUrlPlaceholder: String,
    val pasteButton: String,
    val languageLabel: String,
    val arabicLabel: String,
    val englishLabel: String,
)
