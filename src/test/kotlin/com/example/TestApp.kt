package com.example

import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.DatabaseProvider
import com.example.player.PlaybackManager
import stubs.StubServer

/** The app's context in the test. */
val appContext: Context get() = ApplicationProvider.getApplicationContext()

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/** Ends every activity launchApp started; each test calls it when it ends. */
fun closeApp() {
    launched.forEach { it.close() }
    launched.clear()
}

/**
 * Starts the stand-ins, then MainActivity from the launcher intent, as a user starts the app.
 * Process-wide singletons are cleared first: Robolectric gives each test fresh app data but keeps
 * objects, so the database of an earlier test would otherwise stay open.
 */
fun launchApp(): ActivityScenario<MainActivity> {
    closeApp()
    StubServer.start()
    DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(DatabaseProvider, null)
    PlaybackManager.reset()
    val intent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)!!
    return ActivityScenario.launch<MainActivity>(intent).also { launched += it }
}
