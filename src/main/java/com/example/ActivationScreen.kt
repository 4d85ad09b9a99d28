/*
 * Builds the activation screen, the trial banner and the localized text they show. appStrings
 * returns one text table per language; the caller passes it in with the language, the submitting
 * flag, a status message and a device ID. ActivationScreen keeps only the phone and code fields as
 * its own state and hands their trimmed values to onActivateClick. Its second button opens a wa.me
 * link whose prefilled message holds the device ID and a phone number normalized by
 * formatPhoneForWhatsApp. The language buttons only report a choice through onLanguageChange, so
 * the caller must pass back a new language and strings before the text or layout direction
 * changes.
 */
package com.example

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Picks the full text table for a language. The when has no else branch, so adding an AppLanguage
 * value stops compilation until a table is added here.
 */
fun appStrings(language: AppLanguage): AppStrings {
    return when (language) {
        // Both tables use the Arabic script for arabicLabel and the Latin script for englishLabel,
        // so each language button reads the same whichever language is active.
        AppLanguage.AR -> AppStrings(
            appTitle = "مشغل يوتيوب الصوتي",
            appSubtitle = "تشغيل الخلفية باستهلاك بيانات أقل",
            activationTitle = "تفعيل التطبيق",
            activationSubtitle = "أدخل رقم الهاتف وكود التفعيل للمتابعة",
            phoneLabel = "رقم الهاتف",
            activationCodeLabel = "كود التفعيل",
            activateButton = "تفعيل الآن",
            activationValidating = "جارٍ التفعيل...",
            activationCheckingSubscription = "جارٍ التحقق من حالة الترخيص...",
            trialBannerPrefix = "🎁 النسخة التجريبية المجانية · متبقي ",
            trialBannerHoursSuffix = " ساعة",
            trialExpiredMessage = "انتهت فترة التجربة المجانية. يرجى تفعيل التطبيق للمتابعة.",
            activateNowShort = "فعّل الآن",
            whatsappButton = "📲 تواصل لطلب كود التفعيل",
            whatsappMessagePrefix = "السلام عليكم، أرغب بطلب كود تفعيل للتطبيق.\nرقم معرف الجهاز: ",
            whatsappPhonePrefix = "رقم الهاتف بالرمز الدولي: ",
            whatsappPhoneNotProvided = "غير مُدخل",
            youtubeUrlLabel = "رابط يوتيوب",
            youtubeUrlPlaceholder = "https://youtu.be/... أو https://youtube.com/watch?v=...",
            pasteButton = "لصق",
            languageLabel = "اللغة",
            arabicLabel = "العربية",
            englishLabel = "English"
        )

        AppLanguage.EN -> AppStrings(
            appTitle = "YouTube Audio Player",
            appSubtitle = "Background playback with lower data usage",
            activationTitle = "App Activation",
            activationSubtitle = "Enter your phone and activation code to continue",
            phoneLabel = "Phone number",
            activationCodeLabel = "Activation code",
            activateButton = "Activate now",
            activationValidating = "Activating...",
            activationCheckingSubscription = "Checking license status...",
            trialBannerPrefix = "🎁 Free trial · ",
            trialBannerHoursSuffix = "  hours remaining",
            trialExpiredMessage = "Your free trial has ended. Please activate the app to continue.",
            activateNowShort = "Activate",
            whatsappButton = "📲 Contact us for an activation code",
            whatsappMessagePrefix = "Hello, I would like to request an activation code.\nDevice ID: ",
            whatsappPhonePrefix = "Phone with country code: ",
            whatsappPhoneNotProvided = "Not provided",
            youtubeUrlLabel = "YouTube link",
            youtubeUrlPlaceholder = "https://youtu.be/... or https://youtube.com/watch?v=...",
            pasteButton = "Paste",
            languageLabel = "Language",
            arabicLabel = "العربية",
            englishLabel = "English"
        )
    }
}

/**
 * Stateless about submission: isSubmitting and message come from the caller, which must update
 * them after onActivateClick runs for the spinner and status card to change.
 */
@Composable
internal fun ActivationScreen(
    strings: AppStrings,
    language: AppLanguage,
    isSubmitting: Boolean,
    message: String,
    deviceId: String,
    onLanguageChange: (AppLanguage) -> Unit,
    onActivateClick: (String, String) -> Unit
) {
    // rememberSaveable keeps typed input through configuration changes such as rotation. The value
    // stays local until the activate button is pressed.
    var phone by rememberSaveable { mutableStateOf("") }
    var activationCode by rememberSaveable { mutableStateOf("") }
    // Direction follows language.isRtl, so switching language through the caller flips the whole
    // screen.
    val layoutDirection = if (language.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr
    val context = LocalContext.current

    // Providing LocalLayoutDirection here makes every child mirror: Alignment.Start, the order of
    // the language buttons and text field alignment. Without it the screen would follow the
    // device's direction, not the chosen language.
    CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                ElevatedCard(
                    shape = RoundedCornerShape(24.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp)
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = strings.activationTitle,
                            style = MaterialTheme.typography.titleLarge
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            text = strings.activationSubtitle,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(modifier = Modifier.height(12.dp))

                        // The Phone keyboard type only changes the soft keyboard. Any text can
                        // still be typed or pasted, which is why formatPhoneForWhatsApp filters
                        // characters.
                        OutlinedTextField(
                            value = phone,
                            onValueChange = { phone = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(strings.phoneLabel) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            singleLine = true
                        )

                        Spacer(modifier = Modifier.height(10.dp))
                        OutlinedTextField(
                            value = activationCode,
                            onValueChange = { activationCode = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(strings.activationCodeLabel) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                            singleLine = true
                        )

                        Spacer(modifier = Modifier.height(14.dp))
                        // Values are trimmed but not checked. Blank fields reach onActivateClick
                        // as empty strings, so any validation belongs to the caller.
                        Button(
                            onClick = {
                                onActivateClick(phone.trim(), activationCode.trim())
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp),
                            enabled = !isSubmitting
                        ) {
                            // While isSubmitting is true the button is disabled and shows a
                            // spinner, so repeated taps cannot send more requests until the caller
                            // clears the flag.
                            if (isSubmitting) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    strokeWidth = 2.dp
                                )
                                Spacer(modifier = Modifier.width(10.dp))
                                Text(strings.activationValidating)
                            } else {
                                Text(strings.activateButton)
                            }
                        }

                        Spacer(modifier = Modifier.height(8.dp))
                        // Uses the raw phone field, not the trimmed one; normalization handles
                        // spaces. If formatPhoneForWhatsApp returns null, the localized
                        // not-provided text takes its place. appendQueryParameter percent-encodes
                        // the message, including Arabic text and the newline. ACTION_VIEW lets the
                        // system choose the app that opens the link.
                        OutlinedButton(
                            onClick = {
                                val waPhone = formatPhoneForWhatsApp(phone)
                                    ?: strings.whatsappPhoneNotProvided
                                val waMessage = buildString {
                                    // The message is the prefix followed by the device ID, then a
                                    // second line with the phone prefix and the normalized phone.
                                    append(strings.whatsappMessagePrefix)
                                    append(deviceId)
                                    append("\n")
                                    append(strings.whatsappPhonePrefix)
                                    append(waPhone)
                                }
                                val waNumber = "10000000000"
                                val waUri = Uri.parse("https://wa.me/$waNumber")
                                    .buildUpon()
                                    .appendQueryParameter("text", waMessage)
                                    .build()
                                val intent = Intent(Intent.ACTION_VIEW, waUri)
                                context.startActivity(intent)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp)
                        ) {
                            Text(strings.whatsappButton)
                        }
                    }
                }
            }

            // The status card appears only when message has non-whitespace text. An empty or blank
            // message removes the item from the list entirely.
            if (message.isNotBlank()) {
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.secondaryContainer
                        )
                    ) {
                        Text(
                            text = message,
                            modifier = Modifier.padding(14.dp),
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }

            // Language buttons sit in the last list item, below the activation card and any status
            // card.
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // weight(1f) on both buttons splits the row into equal halves. Tapping the
                    // already selected language still calls onLanguageChange.
                    LanguageButton(
                        text = strings.arabicLabel,
                        selected = language == AppLanguage.AR,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(16.dp)
                    ) { onLanguageChange(AppLanguage.AR) }

                    LanguageButton(
                        text = strings.englishLabel,
                        selected = language == AppLanguage.EN,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(16.dp)
                    ) { onLanguageChange(AppLanguage.EN) }
                }
            }
        }
    }
}

/**
 * Selection is shown only by button style. Both branches share the same height, shape and padding,
 * so switching languages does not shift the layout.
 */
@Composable
private fun LanguageButton(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape,
    onClick: () -> Unit
) {
    if (selected) {
        Button(
            onClick = onClick,
            modifier = modifier.heightIn(min = 48.dp),
            shape = shape,
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
        ) {
            Text(
                text = text,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.heightIn(min = 48.dp),
            shape = shape,
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
        ) {
            Text(
                text = text,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    }
}

/**
 * Renders the remaining trial time with a shortcut to activation. The caller decides when to show
 * it and what onActivateClick does.
 */
@Composable
internal fun TrialBanner(
    hoursRemaining: Long,
    strings: AppStrings,
    onActivateClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.tertiaryContainer
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The number is joined between prefix and suffix with no formatting or clamping, so 0
            // or a negative value is printed as given. weight(1f) lets the text wrap in the
            // leftover width so the button stays visible.
            Text(
                text = strings.trialBannerPrefix + hoursRemaining + strings.trialBannerHoursSuffix,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onTertiaryContainer,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.width(8.dp))
            TextButton(onClick = onActivateClick) {
                Text(
                    text = strings.activateNowShort,
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}

// Normalizes a phone number to international form; Arabic-Indic digits become ASCII and +968 is assumed without a country code.
private fun formatPhoneForWhatsApp(input: String): String? {
    // Walks the raw input one character at a time. Characters that match no branch, such as
    // letters or dots, are dropped.
    val converted = buildString {
        input.forEachIndexed { index, ch ->
            when {
                // Arabic-Indic digits map by their offset from '٠', so '٣' becomes '3'.
                ch in '٠'..'٩' -> append('0' + (ch - '٠'))
                // Extended Arabic-Indic digits map the same way, using '۰' as the zero.
                ch in '۰'..'۹' -> append('0' + (ch - '۰'))
                // A plus survives only as the very first character of the raw input. In " +968",
                // the leading space takes index 0, so that plus is dropped.
                ch == '+' && index == 0 -> append(ch)
                // Common separators are skipped, so "(091) 234-567" yields "091234567".
                ch == ' ' || ch == '-' || ch == '(' || ch == ')' -> Unit
                // ASCII digits and any other character Kotlin counts as a digit are appended
                // unchanged.
                ch.isDigit() -> append(ch)
            }
        }
    }.trim()

    // Returns null when no digits or plus remain, e.g. for "abc" or "--". The caller then shows
    // the not-provided text.
    if (converted.isBlank()) return null
    // A leading plus means the number is already international and is returned unchanged, e.g. "+1
    // (555) 010" becomes "+1555010".
    if (converted.startsWith("+")) return converted
    // A 00 international prefix is rewritten as a plus, e.g. "0044 20" becomes "+4420".
    if (converted.startsWith("00")) return "+${converted.drop(2)}"

    // After the checks above only digits remain, so this filter leaves the string unchanged.
    val digitsOnly = converted.filter { it.isDigit() }
    // Branch order matters: a number already starting with 968 only gains a plus, so "968 9123
    // 4567" becomes "+96891234567" instead of getting the code twice.
    return when {
        digitsOnly.startsWith("968") -> "+$digitsOnly"
        // A single leading 0 is replaced by +968, so "091234567" becomes "+96891234567". Any other
        // digit string, such as "91234567", just gets +968 in front.
        digitsOnly.startsWith("0") -> "+968${digitsOnly.drop(1)}"
        else -> "+968$digitsOnly"
    }
}
