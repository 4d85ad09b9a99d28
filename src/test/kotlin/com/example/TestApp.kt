package com.example

import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.DatabaseProvider
import com.example.player.PlaybackManager
import stubs.StubServer

/** The app's context in the test. */
val appContext: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Starts the stand-ins, then MainActivity from the launcher intent, as a user starts the app.
 * Process-wide singletons are cleared first: Robolectric gives each test fresh app data but keeps
 * objects, so the database of an earlier test would otherwise stay open.
 */
fun launchApp(): ActivityScenario<MainActivity> {
    StubServer.start()
    DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(DatabaseProvider, null)
    PlaybackManager.reset()
    val intent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)!!
    return ActivityScenario.launch(intent)
}
