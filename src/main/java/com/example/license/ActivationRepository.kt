/*
 * Stores and checks an app's activation state: it tracks a 48-hour trial from a recorded
 * first-launch time, keeps the phone number and activation code in private shared preferences, and
 * talks to an activation server over JSON POST requests. Every network method normalizes digits,
 * builds a payload, sends it through postJson (directly or via postWithAppNameFallback) and turns
 * the parsed ApiResponse into a result object. A successful activation writes the credentials that
 * validate and heartbeat later read back, and certain failures from those two calls erase them
 * again. OkHttp's execute blocks, so the suspend methods move that work onto Dispatchers.IO.
 */
package com.example.license

import android.content.Context
import android.util.Log
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * appName is sent only by requestActivationOnFirstLaunch; the other server calls take their app
 * names from appNameCandidates. baseUrl may end with a slash because postJson trims it.
 */
class ActivationRepository(
    private val context: Context,
    private val appName: String = "youtube-audio-player",
    private val baseUrl: String = "https://activation-server.example"
) {
    private companion object {
        const val PREFS_NAME = "player_prefs"
        const val KEY_FIRST_LAUNCH = "first_launch_time"
        const val KEY_PHONE = "activation_phone"
        const val KEY_ACTIVATION_CODE = "activation_code"
        const val KEY_FIRST_LAUNCH_REQUEST_DEVICE_ID = "first_launch_request_device_id"
        const val KEY_FALLBACK_INSTALL_ID = "fallback_install_id"
        /**
         * 48 h × 60 min × 60 s × 1000 ms = 172,800,000 ms.
         */
        const val TRIAL_DURATION_MS: Long = 48L * 60L * 60L * 1000L
        /**
         * postWithAppNameFallback tries these names in this order, and distinct() makes sure no
         * name is posted twice.
         */
        val appNameCandidates: List<String> = listOf(
            "youtube-audio-player",
            "youtubeinbackground",
            "com.example.youtubeinbackground"
        ).distinct()
    }

    private val logTag = "ActivationDiag"

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * One client with 20-second connect, read and write timeouts is shared by all calls; a timeout
     * surfaces as an exception, which postJson turns into a failed response.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Returns the first-launch time in epoch milliseconds. A positive value from
     * TrialAccountHelper wins, and it is copied into prefs only when prefs still hold 0, so an
     * existing different pref value is left untouched. If the helper throws or returns a
     * non-positive value, prefs are used; when prefs are also empty, the current time is stored
     * and returned, so later calls get the same value.
     */
    fun getOrCreateFirstLaunchTime(): Long {
        runCatching { TrialAccountHelper.getOrCreateFirstLaunchTime(context) }
            .getOrNull()
            ?.takeIf { it > 0L }
            ?.let { accountValue ->
                val prefValue = prefs.getLong(KEY_FIRST_LAUNCH, 0L)
                if (prefValue == 0L) {
                    prefs.edit().putLong(KEY_FIRST_LAUNCH, accountValue).apply()
                }
                return accountValue
            }
        val current = prefs.getLong(KEY_FIRST_LAUNCH, 0L)
        if (current != 0L) return current
        val now = System.currentTimeMillis()
        prefs.edit().putLong(KEY_FIRST_LAUNCH, now).apply()
        return now
    }

    /**
     * True while less than the trial length has passed, and false from exactly 48 hours after the
     * first launch. A clock set before the first launch gives a negative elapsed time and keeps
     * the trial on.
     */
    fun isInTrial(): Boolean {
        val now = System.currentTimeMillis()
        val first = getOrCreateFirstLaunchTime()
        return now - first < TRIAL_DURATION_MS
    }

    /**
     * Counts whole hours left, rounded down: with 47 h 59 min elapsed, 60,000 ms remain, and that
     * gives 0. max clamps an expired trial to 0 instead of a negative count.
     */
    fun trialHoursRemaining(): Long {
        val now = System.currentTimeMillis()
        val first = getOrCreateFirstLaunchTime()
        val remainingMs = max(0L, TRIAL_DURATION_MS - (now - first))
        return remainingMs / (60L * 60L * 1000L)
    }

    /**
     * Returns null unless both stored values are non-blank after trimming; a null here makes
     * validate and heartbeat skip the network.
     */
    fun getSavedCredentials(): ActivationCredentials? {
        val phone = prefs.getString(KEY_PHONE, null)?.trim().orEmpty()
        val code = prefs.getString(KEY_ACTIVATION_CODE, null)?.trim().orEmpty()
        if (phone.isBlank() || code.isBlank()) return null
        return ActivationCredentials(phone = phone, activationCode = code)
    }

    /**
     * Removes only the credentials. The first-launch time and both stored device ids survive, so
     * the trial clock is not reset.
     */
    fun clearSession() {
        prefs.edit()
            .remove(KEY_PHONE)
            .remove(KEY_ACTIVATION_CODE)
            .apply()
    }

    /**
     * Stores digit-normalized, trimmed values. If either value is blank, the call does nothing and
     * any earlier credentials stay.
     */
    fun saveCredentials(phone: String, activationCode: String) {
        val normalizedPhone = normalizeDigits(phone).trim()
        val normalizedActivationCode = normalizeDigits(activationCode).trim()
        if (normalizedPhone.isBlank() || normalizedActivationCode.isBlank()) return

        prefs.edit()
            .putString(KEY_PHONE, normalizedPhone)
            .putString(KEY_ACTIVATION_CODE, normalizedActivationCode)
            .apply()
    }

    /**
     * Picks the device id in this order: the trimmed caller value, then the id stored after a
     * successful first-launch request, then a generated install id that is created once and
     * reused.
     */
    fun resolvePreferredDeviceId(rawDeviceId: String): String {
        val normalized = rawDeviceId.trim()
        if (normalized.isNotBlank()) return normalized

        val cached = prefs.getString(KEY_FIRST_LAUNCH_REQUEST_DEVICE_ID, "").orEmpty()
        if (cached.isNotBlank()) return cached

        return getOrCreateFallbackInstallId()
    }

    /**
     * Sends a one-off activation request using the constructor's appName, with no candidate
     * fallback.
     */
    suspend fun requestActivationOnFirstLaunch(
        phone: String,
        deviceName: String,
        deviceId: String
    ): FirstLaunchRequestResult = withContext(Dispatchers.IO) {
        val preferredDeviceId = resolvePreferredDeviceId(deviceId)
        val normalizedPhone = normalizeDigits(phone).trim()
        val payload = JSONObject()
            .put("app_name", appName)
            .put("phone", normalizedPhone)
            .put("device_name", deviceName)
            .put("device_id", preferredDeviceId)

        val response = postJson("/api/apps/request-activation", payload)

        // Remember the device id used for a successful request.
        if (response.success) {
            prefs.edit()
                .putString(KEY_FIRST_LAUNCH_REQUEST_DEVICE_ID, preferredDeviceId)
                .apply()
        }

        // An empty server message is replaced by a fixed Arabic text that depends on success.
        val message = response.message.ifBlank {
            if (response.success) "تم إرسال طلب التفعيل." else "تعذر إرسال طلب التفعيل التلقائي."
        }
        // If the server returned a non-blank code, it is appended on a new line. For example,
        // message "Sent" and code "1234" give "Sent" followed by a line "Activation code: 1234".
        val withCode = response.activationCode
            ?.takeIf { it.isNotBlank() }
            ?.let { "$message\nActivation code: $it" }
            ?: message

        // The returned phone is digit-normalized and becomes null when blank; activationCode and
        // status pass through as parsed.
        FirstLaunchRequestResult(
            success = response.success,
            message = withCode,
            status = response.status,
            phone = response.phone?.let { normalizeDigits(it).trim() }?.takeIf { it.isNotBlank() },
            activationCode = response.activationCode,
            isActivated = response.isActivated
        )
    }

    suspend fun activate(
        phone: String,
        activationCode: String,
        deviceName: String,
        deviceId: String
    ): ActivationResult = withContext(Dispatchers.IO) {
        val normalizedPhone = normalizeDigits(phone).trim()
        val normalizedActivationCode = normalizeDigits(activationCode).trim()
        // Blank input returns a failure without any network call and without touching stored
        // credentials.
        if (normalizedPhone.isBlank() || normalizedActivationCode.isBlank()) {
            return@withContext ActivationResult(
                success = false,
                message = "رقم الهاتف وكود التفعيل مطلوبان."
            )
        }

        val effectiveDeviceId = deviceId

        // Rebuilds the payload for each candidate app name, so only app_name differs between
        // attempts.
        val response = postWithAppNameFallback("/api/apps/activate") { effectiveAppName ->
            JSONObject()
                .put("app_name", effectiveAppName)
                .put("phone", normalizedPhone)
                .put("activation_code", normalizedActivationCode)
                .put("device_name", deviceName)
                .put("device_id", effectiveDeviceId)
        }
        // Credentials are saved only on success, in the same normalized form that validate and
        // heartbeat later send.
        if (response.success) {
            prefs.edit()
                .putString(KEY_PHONE, normalizedPhone)
                .putString(KEY_ACTIVATION_CODE, normalizedActivationCode)
                .apply()
        }
        toActivationResult(response, clearOnInvalid = false)
    }

    /**
     * Without saved credentials, this returns a failure with an empty message and makes no
     * request.
     */
    suspend fun validate(deviceId: String): ActivationResult = withContext(Dispatchers.IO) {
        val creds = getSavedCredentials()
            ?: return@withContext ActivationResult(success = false, message = "", shouldClearSession = false)
        val response = postWithAppNameFallback("/api/apps/validate") { effectiveAppName ->
            JSONObject()
                .put("app_name", effectiveAppName)
                .put("phone", normalizeDigits(creds.phone).trim())
                .put("activation_code", normalizeDigits(creds.activationCode).trim())
                .put("device_id", deviceId)
        }
        val result = toActivationResult(response, clearOnInvalid = true)
        // Clears credentials only when toActivationResult flagged the status as a rejection; a
        // network failure has no status code and keeps them.
        if (!result.success && result.shouldClearSession) clearSession()
        result
    }

    /**
     * Follows the same flow as validate against the heartbeat endpoint, including clearing the
     * credentials on a rejecting status.
     */
    suspend fun heartbeat(deviceId: String): ActivationResult = withContext(Dispatchers.IO) {
        val creds = getSavedCredentials()
            ?: return@withContext ActivationResult(success = false, message = "", shouldClearSession = false)
        val response = postWithAppNameFallback("/api/apps/heartbeat") { effectiveAppName ->
            JSONObject()
                .put("app_name", effectiveAppName)
                .put("phone", normalizeDigits(creds.phone).trim())
                .put("activation_code", normalizeDigits(creds.activationCode).trim())
                .put("device_id", deviceId)
        }
        val result = toActivationResult(response, clearOnInvalid = true)
        if (!result.success && result.shouldClearSession) clearSession()
        result
    }

    /**
     * Fills a blank message based on success. shouldClearSession is set only when the caller
     * allows it, the call failed and the HTTP status is 401, 403, 404 or 409. For example, a 404
     * on every candidate app name ends in a cleared session, while a 500 does not.
     */
    private fun toActivationResult(apiResponse: ApiResponse, clearOnInvalid: Boolean): ActivationResult {
        val descriptive = apiResponse.message.ifBlank {
            if (apiResponse.success) "Success" else "حدث خطأ أثناء التحقق من الترخيص."
        }
        return ActivationResult(
            success = apiResponse.success,
            message = descriptive,
            shouldClearSession = clearOnInvalid &&
                apiResponse.statusCode in setOf(401, 403, 404, 409) &&
                !apiResponse.success
        )
    }

    /**
     * Posts the payload to baseUrl plus path synchronously and never throws for network or HTTP
     * errors. Any exception becomes a failed ApiResponse with a null status code, and non-2xx
     * responses are parsed like any other.
     */
    private fun postJson(path: String, payload: JSONObject): ApiResponse {
        val endpoint = baseUrl.trimEnd('/') + path
        return try {
            Log.d(logTag, "POST $endpoint payload=${redactPayload(payload)}")
            val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url(endpoint)
                .post(body)
                .build()
            client.newCall(request).execute().use { response ->
                val bodyText = response.body?.string().orEmpty()
                Log.d(logTag, "POST $endpoint status=${response.code} bodyLength=${bodyText.length}")
                // A body that is not a JSON object yields null here, so success falls back to the
                // HTTP status. A JSON body without a success field yields false even on 200,
                // because optBoolean defaults to false.
                val json = runCatching { JSONObject(bodyText) }.getOrNull()
                val success = json?.optBoolean("success") ?: response.isSuccessful
                val message = json?.optString("message").orEmpty()
                // Optional fields come from the nested data object. Blank strings become null, and
                // is_activated defaults to false when data or the field is missing.
                val nested = json?.optJSONObject("data")
                val activationCode = nested?.optString("activation_code")?.takeIf { it.isNotBlank() }
                val phone = nested?.optString("phone")?.takeIf { it.isNotBlank() }
                val status = nested?.optString("status")?.takeIf { it.isNotBlank() }
                val isActivated = nested?.optBoolean("is_activated") ?: false
                ApiResponse(
                    success = success,
                    message = message,
                    statusCode = response.code,
                    activationCode = activationCode,
                    phone = phone,
                    status = status,
                    isActivated = isActivated
                )
            }
        } catch (e: Exception) {
            // Any exception, such as a timeout or I/O failure, ends here. The null statusCode
            // keeps toActivationResult from clearing the session.
            Log.e(logTag, "POST $endpoint failed: ${e.message}", e)
            ApiResponse(
                success = false,
                message = "تعذر الاتصال بالخادم. تحقق من الإنترنت ثم حاول مرة أخرى.",
                statusCode = null
            )
        }
    }

    /**
     * Tries each candidate app name in order and moves to the next only when the server answered
     * 404. A success, any other status or a network failure (null status) is returned at once. If
     * every candidate gets 404, the last 404 response is returned.
     */
    private fun postWithAppNameFallback(
        path: String,
        payloadBuilder: (String) -> JSONObject
    ): ApiResponse {
        // This placeholder is returned only if the candidate list is empty.
        var lastResponse = ApiResponse(success = false, message = "", statusCode = null)
        appNameCandidates.forEach { candidate ->
            val response = postJson(path, payloadBuilder(candidate))
            lastResponse = response
            if (response.success) return response
            if (response.statusCode != 404) return response
        }
        return lastResponse
    }

    // Maps Arabic-Indic and Extended Arabic-Indic digits to ASCII digits.
    private fun normalizeDigits(input: String): String {
        if (input.isEmpty()) return input
        val sb = StringBuilder(input.length)
        // For example, '٣' is offset 3 from '٠', so it becomes '0' + 3 = '3'. Characters outside
        // both ranges, including spaces and '+', are copied unchanged.
        input.forEach { ch ->
            when (ch) {
                in '٠'..'٩' -> sb.append(('0'.code + (ch.code - '٠'.code)).toChar())
                in '۰'..'۹' -> sb.append(('0'.code + (ch.code - '۰'.code)).toChar())
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    /**
     * Creates a random UUID prefixed with "install-" on first use and persists it, so the same
     * fallback id is returned across launches.
     */
    private fun getOrCreateFallbackInstallId(): String {
        val existing = prefs.getString(KEY_FALLBACK_INSTALL_ID, "").orEmpty()
        if (existing.isNotBlank()) return existing

        val created = "install-${UUID.randomUUID()}"
        prefs.edit().putString(KEY_FALLBACK_INSTALL_ID, created).apply()
        return created
    }

    /**
     * Works on a copy parsed from the JSON text, so the payload sent to the server keeps the real
     * values. Only phone and activation_code are masked, and only when non-blank.
     */
    private fun redactPayload(payload: JSONObject): String {
        val clone = JSONObject(payload.toString())
        val phone = clone.optString("phone")
        if (phone.isNotBlank()) clone.put("phone", maskMiddle(phone))

        val code = clone.optString("activation_code")
        if (code.isNotBlank()) clone.put("activation_code", maskMiddle(code))

        return clone.toString()
    }

    /**
     * Keeps two characters at each end, so 0501234567 becomes 05***67. Values of four characters
     * or fewer are fully hidden as ****.
     */
    private fun maskMiddle(value: String): String {
        if (value.length <= 4) return "****"
        return value.take(2) + "***" + value.takeLast(2)
    }

    /**
     * Holds the parsed server reply; statusCode is the HTTP code, or null when no response was
     * received.
     */
    private data class ApiResponse(
        val success: Boolean,
        val message: String,
        val statusCode: Int?,
        val activationCode: String? = null,
        val phone: String? = null,
        val status: String? = null,
        val isActivated: Boolean = false
    )
}
