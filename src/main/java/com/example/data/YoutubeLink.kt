package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// Room entity for a saved YouTube link
@Entity(tableName = "youtube_links")
data class YoutubeLink(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val url: String,
    val videoId: String,
    val title: String,
    val author: String = "YouTube",
    val thumbnail: String? = null,
    val lastPositionSeconds: Long = 0L,
    val durationSeconds: Long = 0L,
    val addedAt: Long = System.currentTimeMillis()
)
