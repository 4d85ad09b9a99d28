/*
 * Hands out one AppDatabase per process, building it on first request inside a lock and caching it
 * in instance.
 */
package com.example.data

import android.content.Context
import androidx.room.Room

// Database provider to create instances
object DatabaseProvider {
    @Volatile
    private var instance: AppDatabase? = null

    fun getDatabase(context: Context): AppDatabase {
        return instance ?: synchronized(this) {
            // A thread that waited on the lock takes the database the one before it built.
            DatabaseProvider.instance?.let { return it }
            // Application context avoids holding an Activity; destructive fallback wipes data on
            // an unmigrated version change.
            val instance = Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "youtube_audio_player.db"
            )
                .fallbackToDestructiveMigration()
                .build()
            DatabaseProvider.instance = instance
            instance
        }
    }
}
