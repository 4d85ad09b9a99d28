/*
 * Turns a YouTube video ID into plain transcript text with one caption line per row, preferring
 * Arabic and otherwise asking the server for an Arabic translation. fetchTranscript checks an
 * in-memory cache first. It then scrapes the watch page for caption track URLs, and if that yields
 * nothing it falls back to the timedtext endpoint. Both paths hand the downloaded XML to
 * parseTranscriptXml. Every network call blocks the calling thread for up to 8 seconds per connect
 * or read, and any failure is logged and turned into null rather than thrown.
 */
package com.example.player

import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern

object YouTubeTranscriptFetcher {

    /**
     * One entry of the page's captionTracks array; languageCode and vssId are empty strings when
     * their keys are absent.
     */
    private data class CaptionTrack(
        val baseUrl: String,
        val languageCode: String,
        val vssId: String
    )

    // Using an in-memory cache map to avoid re-fetching the same video ID
    private val cache = mutableMapOf<String, String?>()

    /**
     * Only a transcript is cached; a null, from a failed request or a video without captions, is
     * fetched again on the next call.
     */
    fun fetchTranscript(videoId: String): String? {
        if (cache.containsKey(videoId)) return cache[videoId]

        // Try newer HTML scraping first
        var transcript = fetchTranscriptViaScraping(videoId)

        // If HTML scraping fails, try older direct API method
        if (transcript.isNullOrBlank()) {
            transcript = fetchTranscriptOldApi(videoId)
        }

        if (transcript != null) cache[videoId] = transcript
        return transcript
    }

    /**
     * Downloads the watch page, cuts out the captionTracks JSON array by bracket counting, picks
     * one track URL and downloads its XML. Any missing piece or non-200 response returns null.
     */
    private fun fetchTranscriptViaScraping(videoId: String): String? {
        try {
            // 1. Fetch video watch page HTML
            val url = URL("https://www.youtube.com/watch?v=$videoId")
            val conn = url.openConnection() as HttpURLConnection
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            conn.setRequestProperty("Accept-Language", "ar,en-US;q=0.9,en;q=0.8")
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            if (conn.responseCode != 200) { conn.disconnect(); return null }

            val html = conn.inputStream.bufferedReader().use { it.readText() }

            // 2. Extract captionTracks JSON array using balanced bracket parser
            val captionTracksKey = "\"captionTracks\""
            val ctIndex = html.indexOf(captionTracksKey)
            if (ctIndex == -1) return null

            val startIdx = html.indexOf("[", ctIndex)
            // A '[' more than 100 characters past the key is rejected. For example, a key at index
            // 5000 and the first '[' at 5150 returns null.
            if (startIdx == -1 || startIdx - ctIndex > 100) return null // The array must follow the key closely

            // Depth starts at 1 for the opening bracket and treats every bracket character alike,
            // including any inside string values. For [[a],[b]] the depth goes 1,2,1,2,1,0, and
            // endIdx lands on the final ']'.
            var count = 1
            var endIdx = -1
            var i = startIdx + 1
            while (i < html.length) {
                if (html[i] == '[') count++
                else if (html[i] == ']') {
                    count--
                    if (count == 0) {
                        endIdx = i
                        break
                    }
                }
                i++
            }
            // An array still unbalanced at the end of the page yields null.
            if (endIdx == -1) return null

            val tracksJson = html.substring(startIdx, endIdx + 1)

            // 3. Extract individual caption track objects, baseUrl, languageCode and vssId manually
            val tracks = mutableListOf<CaptionTrack>()
            // Search resumes just past each object's closing brace, so nested objects are consumed
            // inside their parent instead of being listed as separate tracks.
            var currentSearch = 0
            while (true) {
                val objStart = tracksJson.indexOf("{", currentSearch)
                if (objStart == -1) break

                var braceCount = 1
                var objEnd = -1
                var j = objStart + 1
                while (j < tracksJson.length) {
                    if (tracksJson[j] == '{') braceCount++
                    else if (tracksJson[j] == '}') {
                        braceCount--
                        if (braceCount == 0) {
                            objEnd = j
                            break
                        }
                    }
                    j++
                }
                if (objEnd == -1) break

                val objStr = tracksJson.substring(objStart, objEnd + 1)

                val baseUrlKey = "\"baseUrl\":\""
                val baseUrlIdx = objStr.indexOf(baseUrlKey)
                if (baseUrlIdx != -1) {
                    val baseUrlEnd = objStr.indexOf("\"", baseUrlIdx + baseUrlKey.length)
                    if (baseUrlEnd != -1) {
                        val baseUrl = objStr.substring(baseUrlIdx + baseUrlKey.length, baseUrlEnd).replace("\\u0026", "&")
                        
                        val langKey = "\"languageCode\":\""
                        val langIdx = objStr.indexOf(langKey)
                        val lang = if (langIdx != -1) {
                            val langEnd = objStr.indexOf("\"", langIdx + langKey.length)
                            if (langEnd != -1) objStr.substring(langIdx + langKey.length, langEnd) else ""
                        } else ""

                        val vssKey = "\"vssId\":\""
                        val vssIdx = objStr.indexOf(vssKey)
                        val vssId = if (vssIdx != -1) {
                            val vssEnd = objStr.indexOf("\"", vssIdx + vssKey.length)
                            if (vssEnd != -1) objStr.substring(vssIdx + vssKey.length, vssEnd) else ""
                        } else ""

                        // Objects without a usable baseUrl are skipped entirely.
                        tracks.add(CaptionTrack(baseUrl, lang, vssId))
                    }
                }
                currentSearch = objEnd + 1
            }

            if (tracks.isEmpty()) return null

            // 4. Select target track: Arabic (ar) preferred. If none, English (en) or the first track, translated to Arabic.
            var selectedUrl: String
            // When several Arabic tracks exist, the first in page order wins.
            val arTrack = tracks.find { it.languageCode == "ar" }
            if (arTrack != null) {
                selectedUrl = arTrack.baseUrl
            } else {
                val sourceTrack = tracks.find { it.languageCode == "en" } ?: tracks.first()
                // tlang=ar requests a server-side translation of the chosen track into Arabic.
                selectedUrl = sourceTrack.baseUrl + "&tlang=ar"
            }

            // 5. Fetch actual XML content
            val xmlConn = URL(selectedUrl).openConnection() as HttpURLConnection
            xmlConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
            xmlConn.connectTimeout = 8000
            xmlConn.readTimeout = 8000
            if (xmlConn.responseCode != 200) { xmlConn.disconnect(); return null }

            val xml = xmlConn.inputStream.bufferedReader().use { it.readText() }

            // 6. Parse XML text lines
            return parseTranscriptXml(xml)
        } catch (e: Exception) {
            // Any exception ends here with null after a stack trace, including timeouts, I/O
            // errors and a failed cast to HttpURLConnection.
            e.printStackTrace()
            return null
        }
    }

    private fun fetchTranscriptOldApi(videoId: String): String? {
        try {
            // Arabic if listed, otherwise English translated to Arabic
            val langCodes = getAvailableLanguagesOldApi(videoId)
            // An empty list from a failed lookup also falls through to English, so the request
            // below becomes English translated to Arabic.
            val selectedLang = if (langCodes.contains("ar")) "ar" else "en"

            var fetchUrl = "https://video.google.com/timedtext?v=$videoId&lang=$selectedLang"
            if (selectedLang != "ar") {
                fetchUrl += "&tlang=ar"
            }

            val fetchConn = URL(fetchUrl).openConnection() as HttpURLConnection
            fetchConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
            fetchConn.connectTimeout = 8000
            fetchConn.readTimeout = 8000
            if (fetchConn.responseCode != 200) { fetchConn.disconnect(); return null }

            val xml = fetchConn.inputStream.bufferedReader().use { it.readText() }
            return parseTranscriptXml(xml)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Collects every lang_code attribute value from the type=list response. It returns an empty
     * list on a non-200 status or on any exception, so callers cannot tell "no tracks" from
     * "lookup failed".
     */
    private fun getAvailableLanguagesOldApi(videoId: String): List<String> {
        val langs = mutableListOf<String>()
        try {
            val listUrl = "https://video.google.com/timedtext?v=$videoId&type=list"
            val listConn = URL(listUrl).openConnection() as HttpURLConnection
            listConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
            listConn.connectTimeout = 8000
            listConn.readTimeout = 8000
            if (listConn.responseCode != 200) { listConn.disconnect(); return langs }

            val listXml = listConn.inputStream.bufferedReader().use { it.readText() }
            val codePattern = Pattern.compile("lang_code=\"([^\"]+)\"")
            val cMatcher = codePattern.matcher(listXml)
            while (cMatcher.find()) {
                cMatcher.group(1)?.let { langs.add(it) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return langs
    }

    /**
     * Takes the body of each <text> element, unescapes and trims it, drops empty results and joins
     * the rest with newlines. When no non-empty line is found, it returns null. Elements whose
     * body contains a literal '<' do not match the pattern and are left out.
     */
    private fun parseTranscriptXml(xml: String): String? {
        val lines = mutableListOf<String>()
        val textPattern = Pattern.compile("<text[^>]*>([^<]*)</text>")
        val matcher = textPattern.matcher(xml)
        while (matcher.find()) {
            val textData = matcher.group(1) ?: ""
            val cleanText = unescapeXml(textData).trim()
            if (cleanText.isNotEmpty()) {
                lines.add(cleanText)
            }
        }
        return if (lines.isEmpty()) null else lines.joinToString("\n")
    }

    /**
     * Because &amp; is replaced first, a doubly escaped "&amp;lt;" becomes "&lt;" and then "<" in
     * a later step.
     */
    private fun unescapeXml(text: String): String {
        return text.replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&#39;", "'")
            .replace("&#x27;", "'")
    }
}
