/*
 * Saves YouTube links to a local database through a DAO, exposes them as a Flow, and fills in each
 * new link's title, author and thumbnail from YouTube's oEmbed endpoint before inserting it. Every
 * suspend method moves to the IO dispatcher before it touches the DAO or the network. insertLink
 * skips duplicates by checking the video id first.
 */
package com.example.data

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class YoutubeLinkRepository(context: Context) {

    private val db = DatabaseProvider.getDatabase(context)
    private val dao = db.youtubeLinkDao()
    
    /**
     * Taken straight from the DAO, so callers can observe the list without making a suspend call.
     */
    val allLinks: Flow<List<YoutubeLink>> = dao.getAllLinks()

    private val moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()

    /**
     * Service paths resolve against this base URL, and Moshi with the Kotlin reflection adapter
     * parses the responses.
     */
    private val oEmbedService = Retrofit.Builder()
        .baseUrl("https://www.youtube.com/")
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .client(OkHttpClient.Builder().build())
        .build()
        .create(YouTubeOEmbedService::class.java)

    suspend fun insertLink(url: String, videoId: String): Long = withContext(Dispatchers.IO) {
        // Check if link already exists
        val existing = dao.getLinkByVideoId(videoId)
        // If the video id is already stored, there is no network lookup and no second row, and the
        // stored row's id is returned.
        if (existing != null) {
            return@withContext existing.id
        }

        // These defaults stay in place when the lookup fails or a field comes back null.
        var title = "YouTube Audio Video"
        var author = "YouTube"
        var thumbnail: String? = null

        // Any exception from the network or from parsing is printed and swallowed, so the link is
        // still inserted with the defaults.
        try {
            val videoUrl = "https://www.youtube.com/watch?v=$videoId"
            val oEmbedResult = oEmbedService.getOEmbedInfo(videoUrl)
            title = oEmbedResult.title ?: title
            author = oEmbedResult.author_name ?: author
            thumbnail = oEmbedResult.thumbnail_url ?: thumbnail
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val newLink = YoutubeLink(
            url = url,
            videoId = videoId,
            title = title,
            author = author,
            thumbnail = thumbnail
        )
        // The Long returned by this DAO call becomes insertLink's result.
        dao.insertLink(newLink)
    }

    suspend fun updatePosition(id: Long, position: Long, duration: Long): Unit = withContext(Dispatchers.IO) {
        dao.updatePlaybackPosition(id, position, duration)
    }

    suspend fun updateLink(link: YoutubeLink): Unit = withContext(Dispatchers.IO) {
        dao.updateLink(link)
    }

    suspend fun deleteById(id: Long): Unit = withContext(Dispatchers.IO) {
        dao.deleteLinkById(id)
    }

    suspend fun getLinkById(id: Long): YoutubeLink? = withContext(Dispatchers.IO) {
        dao.getLinkById(id)
    }

    suspend fun getLinkByVideoId(videoId: String): YoutubeLink? = withContext(Dispatchers.IO) {
        dao.getLinkByVideoId(videoId)
    }
}
