package com.example.player

import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The Cobalt request shared by the MP3 download (PlayerViewModel) and playback (YouTubeAudioService).
 */
object CobaltApi {
    /**
     * Requests a direct MP3 download URL from the Cobalt API; returns null on failure.
     */
    suspend fun fetchDirectCobaltUrl(videoId: String): String? = withContext(Dispatchers.IO) {
        try {
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()

            val jsonBody = JSONObject().apply {
                put("url", "https://www.youtube.com/watch?v=$videoId")
                // Asks the API for audio only, in mp3 format.
                put("isAudioOnly", true)
                put("audioFormat", "mp3")
                put("filenameStyle", "classic")
            }

            val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
            val requestBody = jsonBody.toString().toRequestBody(mediaType)

            val request = Request.Builder()
                .url("https://api.cobalt.tools/api/json")
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .post(requestBody)
                .build()

            // use closes the response on every path. A non-2xx status, an empty body, or a reply
            // without "url" all give null.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val responseBody = response.body?.string() ?: return@use null
                    // If the body is not JSON this throws, and the outer catch turns that into
                    // null.
                    val responseJson = JSONObject(responseBody)
                    if (responseJson.has("url")) {
                        return@use responseJson.getString("url")
                    }
                }
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
