/*
 * Retrofit call fetching a URL's oEmbed title, author and thumbnail, defaulting to JSON.
 */
package com.example.data

import retrofit2.http.GET
import retrofit2.http.Query

interface YouTubeOEmbedService {
    @GET("oembed")
    suspend fun getOEmbedInfo(
        @Query("url") url: String,
        @Query("format") format: String = "json"
    ): OEmbedInfo
}
