/*
 * Keeps one shared set of playback state as observable flows, plus nullable callbacks that a
 * player registers so other code can command it without holding a reference to it. Reset restores
 * every flow to its starting value but leaves the registered actions untouched.
 */
package com.example.player

import com.example.data.YoutubeLink
import kotlinx.coroutines.flow.MutableStateFlow

object PlaybackManager {
    val currentLink = MutableStateFlow<YoutubeLink?>(null)
    val isPlaying = MutableStateFlow(false)
    val currentPositionSeconds = MutableStateFlow(0L)
    val durationSeconds = MutableStateFlow(0L)
    val isBuffering = MutableStateFlow(false)
    val playbackError = MutableStateFlow<String?>(null)
    val currentSpeed = MutableStateFlow(1.0f)

    /**
     * Each stays null until a player assigns it.
     */
    var playLinkAction: ((YoutubeLink) -> Unit)? = null
    var pauseAction: (() -> Unit)? = null
    var resumeAction: (() -> Unit)? = null
    var stopAction: (() -> Unit)? = null
    var seekAction: ((Long) -> Unit)? = null
    var setSpeedAction: ((Float) -> Unit)? = null

    fun reset() {
        currentLink.value = null
        isPlaying.value = false
        currentPositionSeconds.value = 0L
        durationSeconds.value = 0L
        isBuffering.value = false
        playbackError.value = null
        currentSpeed.value = 1.0f
    }
}
