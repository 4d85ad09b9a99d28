package com.example.player

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.YoutubeLink
import com.example.data.YoutubeLinkRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

class PlayerViewModel(context: Context) : ViewModel() {
    // --- Database & Link management ---
    private val repository = YoutubeLinkRepository(context)
    
    /**
     * WhileSubscribed(5000) keeps the upstream database flow alive for 5 seconds after the last
     * collector leaves, so a short gap such as a configuration change does not restart the query.
     */
    val playlist: StateFlow<List<YoutubeLink>> = repository.allLinks
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
        
    private val _inputUrl = MutableStateFlow("")
    val inputUrl: StateFlow<String> = _inputUrl.asStateFlow()

    private val _uiMessage = MutableStateFlow<String?>(null)
    val uiMessage: StateFlow<String?> = _uiMessage.asStateFlow()

    private val _isLoadingDetails = MutableStateFlow(false)
    val isLoadingDetails: StateFlow<Boolean> = _isLoadingDetails.asStateFlow()

    private val _isDownloading = MutableStateFlow(false)
    val isDownloading: StateFlow<Boolean> = _isDownloading.asStateFlow()

    // --- Playback state mirrored from PlaybackManager ---
    val currentLink: StateFlow<YoutubeLink?> = PlaybackManager.currentLink
    val isPlaying: StateFlow<Boolean> = PlaybackManager.isPlaying
    val currentPositionSeconds: StateFlow<Long> = PlaybackManager.currentPositionSeconds
    val durationSeconds: StateFlow<Long> = PlaybackManager.durationSeconds
    val isBuffering: StateFlow<Boolean> = PlaybackManager.isBuffering
    val playbackError: StateFlow<String?> = PlaybackManager.playbackError
    val currentSpeed: StateFlow<Float> = PlaybackManager.currentSpeed

    // --- Auto Transcript State ---
    private val _transcript = MutableStateFlow<String?>(null)
    val transcript: StateFlow<String?> = _transcript.asStateFlow()

    private val _isLoadingTranscript = MutableStateFlow(false)
    val isLoadingTranscript: StateFlow<Boolean> = _isLoadingTranscript.asStateFlow()
    private var transcriptJob: Job? = null

    init {
        // Automatically fetch transcript whenever the playing clip changes
        viewModelScope.launch {
            var lastVideoId: String? = null
            // Tracks the last video ID so a new emission of the same clip (for example a state
            // refresh) does not start a second transcript fetch. Only a change of videoId, or a
            // return after null, triggers a reload.
            currentLink.collect { link ->
                if (link != null) {
                    if (link.videoId != lastVideoId) {
                        lastVideoId = link.videoId
                        loadTranscriptForVideo(link.videoId)
                    }
                } else {
                    // Resetting lastVideoId on null means replaying the same clip after a stop
                    // fetches its transcript again.
                    lastVideoId = null
                    transcriptJob?.cancel()
                    _transcript.value = null
                    _isLoadingTranscript.value = false
                }
            }
        }
    }

    private fun loadTranscriptForVideo(videoId: String) {
        // Each change cancels the previous fetch, so a slower earlier fetch cannot finish last and
        // overwrite the transcript of the current clip; a cancelled fetch leaves the state alone.
        transcriptJob?.cancel()
        transcriptJob = viewModelScope.launch {
            _isLoadingTranscript.value = true
            _transcript.value = null
            try {
                val fetched = withContext(Dispatchers.IO) {
                    YouTubeTranscriptFetcher.fetchTranscript(videoId)
                }
                _transcript.value = fetched
            } catch (e: Exception) {
                if (isActive) _transcript.value = null
            } finally {
                if (isActive) _isLoadingTranscript.value = false
            }
        }
    }

    // --- Player & Input Controls ---
    fun onUrlInputChanged(newUrl: String) {
        _inputUrl.value = newUrl
    }

    fun clearMessage() {
        _uiMessage.value = null
    }

    /**
     * Extracts the video ID from the input URL and adds the link to the playlist.
     */
    fun addLinkFromInput() {
        // The trimmed input is also what gets stored by insertLink, not only the extracted ID.
        val input = _inputUrl.value.trim()
        if (input.isBlank()) {
            _uiMessage.value = "يرجى إدخال رابط يوتيوب أولاً"
            return
        }

        val videoId = extractYoutubeVideoId(input)
        if (videoId == null) {
            _uiMessage.value = "رابط غير صالح. يرجى إدخال رابط يوتيوب صحيح (مثال: https://youtu.be/...)"
            return
        }

        viewModelScope.launch {
            _isLoadingDetails.value = true
            _uiMessage.value = "جاري جلب تفاصيل المقطع..."
            try {
                repository.insertLink(input, videoId)
                _uiMessage.value = "تمت إضافة المقطع بنجاح إلى قائمة التشغيل!"
                // The input is cleared only after a successful insert, so a failed add keeps the
                // URL for another try.
                _inputUrl.value = ""
            } catch (e: Exception) {
                _uiMessage.value = "حدث خطأ أثناء إضافة المقطع: ${e.localizedMessage}"
            } finally {
                _isLoadingDetails.value = false
            }
        }
    }

    /**
     * Plays a given link. Launches YouTubeAudioService as a foreground service
     * and triggers playback through PlaybackManager.
     */
    fun playLink(context: Context, link: YoutubeLink) {
        // Start background foreground service
        val serviceIntent = Intent(context, YouTubeAudioService::class.java).apply {
            action = "com.example.player.ACTION_START_SERVICE"
            // With no player registered yet the service does not exist, so the link's id goes with
            // the intent for onStartCommand to play; a running service plays it through
            // playLinkAction below.
            if (PlaybackManager.playLinkAction == null) putExtra(YouTubeAudioService.EXTRA_LINK_ID, link.id)
        }
        // From Android O on, a service started while the app may be in the background has to be
        // started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }

        // Load and play through global manager and registered player
        PlaybackManager.playLinkAction?.invoke(link)
    }

    fun togglePlayPause() {
        // The decision reads the mirrored isPlaying value; if no action is registered in
        // PlaybackManager, the call does nothing.
        if (isPlaying.value) {
            PlaybackManager.pauseAction?.invoke()
        } else {
            PlaybackManager.resumeAction?.invoke()
        }
    }

    fun seekTo(positionSeconds: Long) {
        PlaybackManager.seekAction?.invoke(positionSeconds)
    }

    fun stopPlayback() {
        PlaybackManager.stopAction?.invoke()
    }

    fun setPlaybackSpeed(speed: Float) {
        PlaybackManager.setSpeedAction?.invoke(speed)
    }

    fun deleteLink(link: YoutubeLink) {
        viewModelScope.launch {
            // Playback is stopped before the row is deleted, so the player is never left on a link
            // that no longer exists.
            if (currentLink.value?.id == link.id) {
                stopPlayback()
            }
            repository.deleteById(link.id)
            _uiMessage.value = "تم حذف المقطع من القائمة"
        }
    }

    /**
     * Extracts a YouTube video ID from a URL or a bare 11-character ID; returns null if none is found.
     */
    fun extractYoutubeVideoId(url: String): String? {
        val cleanUrl = url.trim()
        if (cleanUrl.isEmpty()) return null

        // Quick check: if the URL is exactly an 11-character YouTube ID
        if (cleanUrl.length == 11 && cleanUrl.matches(Regex("[a-zA-Z0-9_-]{11}"))) {
            return cleanUrl
        }

        // Standard Android parse attempt for common link formats (e.g. https://www.youtube.com/watch?v=ID)
        try {
            val uri = Uri.parse(cleanUrl)
            // getQueryParameter can return null for non-hierarchical URIs; any exception here
            // falls through to the regex patterns.
            val videoIdParam = uri.getQueryParameter("v")
            if (videoIdParam != null && videoIdParam.length == 11 && videoIdParam.matches(Regex("[a-zA-Z0-9_-]{11}"))) {
                return videoIdParam
            }
        } catch (e: Exception) {
            // Regex fallback below
        }

        // Patterns are tried in order and the first match wins; every capture group is exactly 11
        // ID characters, and matching ignores case.
        val patterns = listOf(
            "youtu\\.be/([a-zA-Z0-9_-]{11})",
            "youtube\\.com/watch\\?.*v=([a-zA-Z0-9_-]{11})",
            "youtube\\.com/embed/([a-zA-Z0-9_-]{11})",
            "youtube\\.com/v/([a-zA-Z0-9_-]{11})",
            "youtube\\.com/shorts/([a-zA-Z0-9_-]{11})",
            "youtube\\.com/live/([a-zA-Z0-9_-]{11})"
        )

        for (pattern in patterns) {
            try {
                val regex = Regex(pattern, RegexOption.IGNORE_CASE)
                val match = regex.find(cleanUrl)
                if (match != null) {
                    val id = match.groupValues[1]
                    // The capture group is always 11 characters, so this check is always true.
                    if (id.length == 11) {
                        return id
                    }
                }
            } catch (e: Exception) {
                // continue
            }
        }

        // Try finding just the ID using string index matching
        val shortIndex = cleanUrl.indexOf("youtu.be/", ignoreCase = true)
        // Fallback after the regexes: take the 11 characters right after "youtu.be/" (9 characters
        // long), so the input must hold at least index + 9 + 11 characters. For
        // "youtu.be/abcdefghijk" the index is 0 and the substring is 9 until 20.
        if (shortIndex != -1 && cleanUrl.length >= shortIndex + 9 + 11) {
            val potentialId = cleanUrl.substring(shortIndex + 9, shortIndex + 9 + 11)
            if (potentialId.matches(Regex("[a-zA-Z0-9_-]{11}"))) {
                return potentialId
            }
        }

        return null
    }

    /**
     * Initiates a direct in-app download of the MP3 file.
     * Uses Cobalt API to get the direct download link, and passes it to the Android DownloadManager.
     * Falls back to opening an external download site in the browser.
     */
    fun downloadMp3(context: Context, link: YoutubeLink) {
        viewModelScope.launch {
            _isDownloading.value = true
            _uiMessage.value = "جاري تحضير رابط التحميل المباشر..."
            try {
                val directUrl = CobaltApi.fetchDirectCobaltUrl(link.videoId)
                if (directUrl != null) {
                    val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val uri = Uri.parse(directUrl)
                    val request = DownloadManager.Request(uri).apply {
                        setTitle(link.title)
                        setDescription("جاري تحميل الملف الصوتي...")
                        setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        
                        // Clean up the title to be a valid filename
                        val cleanTitle = link.title.replace(Regex("[\\\\/:*?\"<>|]"), "_")
                        setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "$cleanTitle.mp3")
                        setMimeType("audio/mpeg")
                    }
                    // enqueue hands the transfer to the system DownloadManager, so it continues
                    // even if this ViewModel is cleared.
                    downloadManager.enqueue(request)
                    _uiMessage.value = "بدأ تحميل '${link.title}' في الخلفية. يمكنك متابعته من شريط الإشعارات."
                } else {
                    _uiMessage.value = "فشل التحميل المباشر. جاري فتح موقع التحميل الخارجي كبديل..."
                    val fallbackUrl = "https://www.youtubepp.com/watch?v=${link.videoId}"
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)).apply {
                        // NEW_TASK is required because the context may not be an Activity.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(browserIntent)
                }
            } catch (e: Exception) {
                _uiMessage.value = "فشل التحميل المباشر: ${e.localizedMessage}. جاري فتح موقع التحميل..."
                val fallbackUrl = "https://www.youtubepp.com/watch?v=${link.videoId}"
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(browserIntent)
            } finally {
                _isDownloading.value = false
            }
        }
    }
}
