/*
 * Room data access for saved links: a Flow of all links, newest added first, lookups by videoId or
 * id, and writes that insert, replace, update or delete rows.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface YoutubeLinkDao {
    @Query("SELECT * FROM youtube_links ORDER BY addedAt DESC")
    fun getAllLinks(): Flow<List<YoutubeLink>>

    /**
     * videoId has no unique index, so LIMIT 1 returns just one of any matching rows.
     */
    @Query("SELECT * FROM youtube_links WHERE videoId = :videoId LIMIT 1")
    suspend fun getLinkByVideoId(videoId: String): YoutubeLink?

    @Query("SELECT * FROM youtube_links WHERE id = :id LIMIT 1")
    suspend fun getLinkById(id: Long): YoutubeLink?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLink(link: YoutubeLink): Long

    @Update
    suspend fun updateLink(link: YoutubeLink)

    /**
     * Changes only the two playback columns; an unknown id updates nothing.
     */
    @Query("UPDATE youtube_links SET lastPositionSeconds = :position, durationSeconds = :duration WHERE id = :id")
    suspend fun updatePlaybackPosition(id: Long, position: Long, duration: Long)

    @Query("DELETE FROM youtube_links WHERE id = :id")
    suspend fun deleteLinkById(id: Long)
}
