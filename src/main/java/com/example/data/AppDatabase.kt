/*
 * Room database over the YoutubeLink table at schema version 1, exposing its single DAO.
 */
package com.example.data

import androidx.room.Database
import androidx.room.RoomDatabase

// Database
@Database(entities = [YoutubeLink::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun youtubeLinkDao(): YoutubeLinkDao
}
