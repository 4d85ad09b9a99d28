/*
 * Stand-in for the servers the app calls that can't be had here, answering on https port 443 of
 * this machine (the test and start JVMs map the names there with target/stub-tls/hosts and trust
 * its certificate): www.youtube.com (oEmbed, watch pages with captionTracks, caption XML),
 * video.google.com (timedtext track list and captions), api.cobalt.tools (/api/json and the audio
 * file its url points at), all from stubs/catalogue.json, and activation-server.example, a
 * licence server, which refuses every request. An id the catalogue lacks gets a 404.
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

object StubServer {
    private val dir = File("stubs")
    private val videos = JSONObject(File(dir, "catalogue.json").readText()).getJSONObject("videos")
    private var server: MockWebServer? = null

    /** Every request that reached a stand-in, oldest first. */
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    @Synchronized
    fun start() {
        if (server != null) return
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("stub.keystore")).inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        server = MockWebServer().apply {
            useHttps(tls.socketFactory, false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = answer(request)
            }
            start(InetAddress.getByName(System.getProperty("stub.ip", "127.0.0.1")), 443)
        }
    }

    private fun answer(request: RecordedRequest): MockResponse {
        requests += request
        // HTTP/2 sends only :authority; requestUrl names the address, not the host asked for.
        val host = (request.getHeader(":authority") ?: request.getHeader("Host").orEmpty()).substringBefore(':')
        val url = request.requestUrl ?: return notFound()
        val id = url.queryParameter("v")
        return when (host) {
            "www.youtube.com" -> when (url.encodedPath) {
                "/oembed" -> video(url.queryParameter("url")?.let { it.toHttpUrlOrNull()?.queryParameter("v") }) { oEmbed(it) }
                "/watch" -> video(id) { watchPage(id!!, it) }
                "/api/timedtext" -> video(id) { captions(it, url) }
                else -> notFound()
            }
            "video.google.com" -> video(id) { if (url.queryParameter("type") == "list") trackList(it) else captions(it, url) }
            "api.cobalt.tools" -> if (url.encodedPath == "/api/json") cobalt(request) else audio(url)
            "activation-server.example" -> refuse(request)
            else -> notFound()
        }
    }

    private fun video(id: String?, respond: (JSONObject) -> MockResponse): MockResponse =
        id?.let { videos.optJSONObject(it) }?.let(respond) ?: notFound()

    /**
     * The answer holds only title, author_name and thumbnail_url, whereas YouTube's oEmbed also
     * gives fields such as type, version, provider_name and html. thumbnail_url is dropped
     * entirely when the catalogue entry has none, because put with null removes the key.
     */
    private fun oEmbed(video: JSONObject) = json(
        200,
        JSONObject()
            .put("title", video.getString("title"))
            .put("author_name", video.getString("author"))
            .put("thumbnail_url", video.opt("thumbnail"))
    )

    /** A watch page whose player response lists the video's caption tracks, as the site's does. */
    private fun watchPage(id: String, video: JSONObject): MockResponse {
        val tracks = if (video.getBoolean("tracksOnPage")) {
            val list = video.getJSONObject("captions").keys().asSequence().joinToString(",") { lang ->
                """{"baseUrl":"https://www.youtube.com/api/timedtext?v=$id\u0026lang=$lang",""" +
                    """"name":{"simpleText":"$lang"},"vssId":".$lang","languageCode":"$lang"}"""
            }
            """"captions":{"playerCaptionsTracklistRenderer":{"captionTracks":[$list]}},"""
        } else ""
        // The page is just one script holding ytInitialPlayerResponse with captions and
        // videoDetails, far less than a real watch page, and each track's baseUrl carries only v
        // and lang.
        val page = """<html><body><script>var ytInitialPlayerResponse = {$tracks"videoDetails":""" +
            """{"videoId":"$id","title":${JSONObject.quote(video.getString("title"))}}};</script></body></html>"""
        return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(page)
    }

    private fun trackList(video: JSONObject): MockResponse {
        val tracks = video.getJSONObject("captions").keys().asSequence()
            .mapIndexed { i, lang -> """<track id="$i" name="" lang_code="$lang"/>""" }.joinToString("")
        return xml("<transcript_list>$tracks</transcript_list>")
    }

    /** The track in lang, or with tlang its translation; either missing gives a 404. */
    private fun captions(video: JSONObject, url: HttpUrl): MockResponse {
        val captions = video.getJSONObject("captions")
        val lang = url.queryParameter("lang")?.takeIf { captions.has(it) } ?: return notFound()
        val tlang = url.queryParameter("tlang")
        val lines = (if (tlang == null) captions.optJSONArray(lang) else video.getJSONObject("translations").optJSONArray(tlang))
            ?: return notFound()
        val body = (0 until lines.length()).joinToString("") { i ->
            """<text start="${i * 2}" dur="2">${escape(lines.getString(i))}</text>"""
        }
        return xml("""<?xml version="1.0" encoding="utf-8" ?><transcript>$body</transcript>""")
    }

    private fun cobalt(request: RecordedRequest): MockResponse {
        val body = JSONObject(request.body.clone().readUtf8())
        val id = body.optString("url").toHttpUrlOrNull()?.queryParameter("v")
        if (id == null || !videos.has(id) || !body.optBoolean("isAudioOnly")) {
            return json(400, JSONObject().put("status", "error").put("text", "can't get this video"))
        }
        return json(200, JSONObject().put("status", "redirect").put("url", "https://api.cobalt.tools/audio/$id.wav"))
    }

    private fun audio(url: HttpUrl): MockResponse {
        val id = url.encodedPath.removePrefix("/audio/").removeSuffix(".wav")
        val video = videos.optJSONObject(id) ?: return notFound()
        return MockResponse().setHeader("Content-Type", "audio/wav")
            .setBody(Buffer().write(File(dir, video.getString("audio")).readBytes()))
    }

    private fun refuse(request: RecordedRequest): MockResponse {
        val body = runCatching { JSONObject(request.body.clone().readUtf8()) }.getOrDefault(JSONObject())
        val message = "Device ${body.optString("device_id")} is not activated for ${body.optString("app_name")}."
        return json(403, JSONObject().put("success", false).put("message", message))
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun xml(body: String) = MockResponse().setHeader("Content-Type", "text/xml; charset=utf-8").setBody(body)

    private fun notFound() = MockResponse().setResponseCode(404).setBody("Not Found")
}
