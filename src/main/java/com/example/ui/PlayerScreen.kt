package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.YoutubeLink
import com.example.player.PlayerViewModel

// Dark colours that go with PlayerScreenSlots' top bar and its red accents.
private val ScreenBackground = Color(0xFF0B0D13)
private val CardBackground = Color(0xFF1C1F2A)
private val Accent = Color(0xFFFF5252)
/**
 * The same colour value that PlayerScreenSlots uses to tint the delete icon; here it is used for
 * playback error text.
 */
private val ErrorColor = Color(0xFFCF6679)

/**
 * The order here is the order of the speed buttons. A button is highlighted only when its value
 * equals currentSpeed exactly as a Float, so a speed not in this list, such as 0.75f, highlights
 * no button.
 */
private val playbackSpeeds = listOf(0.5f, 1.0f, 1.25f, 1.5f, 2.0f)

/**
 * Top-level screen: it collects the list-level flows once here and passes plain values and
 * callbacks down, so the rows themselves never touch the view model.
 */
@Composable
fun PlayerScreen(viewModel: PlayerViewModel) {
    // The application context: the download outlives the screen in viewModelScope, and the view
    // model starts its activities with FLAG_ACTIVITY_NEW_TASK.
    val context = LocalContext.current.applicationContext
    // getText returns null when the clipboard holds no text; the paste handler then leaves the
    // input unchanged.
    val clipboard = LocalClipboardManager.current

    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // screen stops reading these flows while it is in the background.
    val playlist by viewModel.playlist.collectAsStateWithLifecycle()
    val inputUrl by viewModel.inputUrl.collectAsStateWithLifecycle()
    val uiMessage by viewModel.uiMessage.collectAsStateWithLifecycle()
    val isLoadingDetails by viewModel.isLoadingDetails.collectAsStateWithLifecycle()
    val isDownloading by viewModel.isDownloading.collectAsStateWithLifecycle()
    val currentLink by viewModel.currentLink.collectAsStateWithLifecycle()

    // Whether the player panel is collapsed to the small bar.
    var isPlayerMinimized by rememberSaveable { mutableStateOf(false) }

    // The list keeps its first visible row by key, so a clip added on top would stay above the
    // view: scroll back to the top whenever the first clip changes.
    val listState = rememberLazyListState()
    // The key is null for an empty playlist, and the effect then does nothing because there is no
    // row to scroll to.
    val firstClipId = playlist.firstOrNull()?.id
    // LaunchedEffect restarts only when the key changes, so adding a clip at the bottom or
    // deleting a later one does not move the list. On first composition it also scrolls to the top
    // once.
    LaunchedEffect(firstClipId) {
        if (firstClipId != null) listState.scrollToItem(0)
    }

    // The Scaffold's innerPadding keeps the content below the top bar supplied by
    // PlayerScreenSlots.
    Scaffold(
        topBar = PlayerScreenSlots.topBar,
        containerColor = ScreenBackground,
        contentColor = Color.White
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 12.dp)
        ) {
            // The field shows only inputUrl from the view model, so typing, paste and clear all go
            // through onUrlInputChanged and come back as the new value.
            UrlInput(
                inputUrl = inputUrl,
                isLoadingDetails = isLoadingDetails,
                onUrlChange = viewModel::onUrlInputChanged,
                onPaste = {
                    clipboard.getText()?.text?.let { viewModel.onUrlInputChanged(it) }
                },
                onAdd = viewModel::addLinkFromInput
            )

            // The bar is shown only while uiMessage is non-null; it disappears once clearMessage
            // leaves the flow empty.
            uiMessage?.let { message ->
                MessageBar(message = message, onDismiss = viewModel::clearMessage)
            }

            // weight(1f) gives the list only the height left after the input, the message and the
            // player, so the player below it always stays on screen and the list scrolls instead.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Lazy list keys must be unique, so two clips with the same id would make the list
                // throw. The footer's key below must also differ from every clip id.
                items(playlist, key = { it.id }) { link ->
                    PlaylistRow(
                        link = link,
                        isDownloading = isDownloading,
                        onPlay = { viewModel.playLink(context, link) },
                        onDownload = { viewModel.downloadMp3(context, link) },
                        onDelete = { viewModel.deleteLink(link) }
                    )
                }
                // The footer is a list item, so it scrolls with the playlist and appears only
                // after the last row.
                item(key = "copyright_footer", content = PlayerScreenSlots.copyrightFooterItem)
            }

            // isPlayerMinimized is not reset when currentLink changes, so a new clip opens in
            // whichever form the user last chose. rememberSaveable keeps the choice across
            // configuration changes.
            currentLink?.let { link ->
                if (isPlayerMinimized) {
                    MiniPlayerBar(viewModel = viewModel, link = link, onExpand = { isPlayerMinimized = false })
                } else {
                    PlayerPanel(viewModel = viewModel, link = link, onMinimize = { isPlayerMinimized = true })
                }
            }
        }
    }
}

/**
 * Input row: a single-line field with clear and paste icons, and a full-width add button that
 * shows a spinner while link details load.
 */
@Composable
private fun UrlInput(
    inputUrl: String,
    isLoadingDetails: Boolean,
    onUrlChange: (String) -> Unit,
    onPaste: () -> Unit,
    onAdd: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        OutlinedTextField(
            value = inputUrl,
            onValueChange = onUrlChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = PlayerScreenSlots.urlPlaceholder,
            trailingIcon = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The clear icon only shows while there is something to clear.
                    if (inputUrl.isNotEmpty()) {
                        // Clearing goes through the same change callback as typing, so the view
                        // model's inputUrl becomes empty.
                        IconButton(onClick = { onUrlChange("") }, content = PlayerScreenSlots.clearInputIcon)
                    }
                    IconButton(onClick = onPaste, content = PlayerScreenSlots.pasteIcon)
                }
            },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = Accent,
                unfocusedBorderColor = Color.Gray,
                cursorColor = Accent
            )
        )
        Spacer(modifier = Modifier.size(8.dp))
        // The button is disabled while details load, so a second add cannot start before the first
        // one finishes.
        Button(
            onClick = onAdd,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoadingDetails,
            colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = Color.White)
        ) {
            // With the spinner, the label becomes spinner, 8dp gap, text; without it, the text
            // alone stays centred.
            if (isLoadingDetails) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(text = "إضافة")
        }
    }
}

/**
 * Dismissable card for the view model's current message.
 */
@Composable
private fun MessageBar(message: String, onDismiss: () -> Unit) {
    // Modifier order matters here: the top padding comes before background, so the 8dp gap sits
    // outside the card, while the start padding after background insets the text inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .background(CardBackground, RoundedCornerShape(12.dp))
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets a long message wrap within the space left over, so the hide button is
        // never pushed off the row.
        Text(text = message, modifier = Modifier.weight(1f), color = Color.White, fontSize = 13.sp)
        LabelButton(text = "إخفاء", onClick = onDismiss)
    }
}

/**
 * One playlist card: tapping the text plays the clip, and the two icon buttons download or delete
 * it.
 */
@Composable
private fun PlaylistRow(
    link: YoutubeLink,
    isDownloading: Boolean,
    onPlay: () -> Unit,
    onDownload: () -> Unit,
    onDelete: () -> Unit
) {
    // clip comes before background and the clickable child, so both the fill and the press ripple
    // follow the rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(CardBackground)
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the text column is clickable, so taps on the download or delete buttons never also
        // start playback.
        Column(
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onPlay)
                .padding(vertical = 8.dp)
        ) {
            Text(
                text = link.title,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(text = link.author, color = Color.Gray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the saved progress; for example, lastPositionSeconds 75 and
                // durationSeconds 0 read "1:15 / 0:00", and the badge below is added.
                Text(
                    text = "${formatTime(link.lastPositionSeconds)} / ${formatTime(link.durationSeconds)}",
                    color = Color.LightGray,
                    fontSize = 11.sp
                )
                // A clip that was never played has no duration saved yet.
                if (link.durationSeconds == 0L) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Box(modifier = Modifier.border(1.dp, Color.Gray, RoundedCornerShape(6.dp))) {
                        PlayerScreenSlots.newItemBadge()
                    }
                }
            }
        }
        // isDownloading is one flag for the whole list, so every download button waits for it.
        IconButton(onClick = onDownload, enabled = !isDownloading) {
            if (isDownloading) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Accent)
            } else {
                Icon(Icons.Default.Download, contentDescription = "تحميل MP3", tint = Accent)
            }
        }
        // The delete icon is unsized, so it takes the Material default size.
        IconButton(onClick = onDelete, content = PlayerScreenSlots.deleteFromListIcon)
    }
}

/**
 * Full player: title with minimize and stop, buffering and error lines, a seek slider with times,
 * skip and play controls, speed buttons, and the transcript with a copy button.
 */
@Composable
private fun PlayerPanel(viewModel: PlayerViewModel, link: YoutubeLink, onMinimize: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    val isPlaying by viewModel.isPlaying.collectAsStateWithLifecycle()
    val isBuffering by viewModel.isBuffering.collectAsStateWithLifecycle()
    val playbackError by viewModel.playbackError.collectAsStateWithLifecycle()
    val position by viewModel.currentPositionSeconds.collectAsStateWithLifecycle()
    val duration by viewModel.durationSeconds.collectAsStateWithLifecycle()
    val currentSpeed by viewModel.currentSpeed.collectAsStateWithLifecycle()
    val transcript by viewModel.transcript.collectAsStateWithLifecycle()
    val isLoadingTranscript by viewModel.isLoadingTranscript.collectAsStateWithLifecycle()

    // The slider's value while the user drags it; null otherwise, so it follows playback.
    var dragPosition by remember { mutableStateOf<Float?>(null) }
    // Slider ranges must not be empty, so a duration of 0 gives the range 0f..1f; the slider is
    // also disabled in that case.
    val sliderMax = duration.coerceAtLeast(1L).toFloat()
    // While dragging, the time text follows the thumb, truncated to whole seconds; for example, a
    // drag value of 42.7f shows 0:42.
    val shownPosition = dragPosition?.toLong() ?: position

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .background(CardBackground, RoundedCornerShape(16.dp))
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = link.title,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            IconButton(onClick = onMinimize, content = PlayerScreenSlots.minimizePlayerIcon)
            IconButton(onClick = viewModel::stopPlayback, content = PlayerScreenSlots.stopPlayerIcon)
        }

        // The buffering and error lines are independent, so both can show at once.
        if (isBuffering) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = Accent)
                Spacer(modifier = Modifier.width(6.dp))
                Text(text = "جاري التحميل...", color = Color.LightGray, fontSize = 12.sp)
            }
        }
        playbackError?.let { error ->
            Text(text = error, color = ErrorColor, fontSize = 12.sp)
        }

        // coerceIn keeps the thumb inside the range even if the reported position runs past the
        // duration. Dragging only updates dragPosition; seekTo is called once, on release, and
        // resetting dragPosition to null returns the slider to following playback.
        Slider(
            value = shownPosition.toFloat().coerceIn(0f, sliderMax),
            onValueChange = { dragPosition = it },
            onValueChangeFinished = {
                dragPosition?.let { viewModel.seekTo(it.toLong()) }
                dragPosition = null
            },
            enabled = duration > 0L,
            valueRange = 0f..sliderMax,
            colors = SliderDefaults.colors(thumbColor = Accent, activeTrackColor = Accent)
        )
        Text(
            text = "${formatTime(shownPosition)} / ${formatTime(duration)}",
            color = Color.LightGray,
            fontSize = 12.sp
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The skip buttons use the played position, not the drag value, and pass it unclamped,
            // so at position 4 the rewind button calls seekTo(-6).
            IconButton(
                onClick = { viewModel.seekTo(position - 10) },
                content = PlayerScreenSlots.fastRewindIcon
            )
            PlayPauseButton(isPlaying = isPlaying, onClick = viewModel::togglePlayPause)
            IconButton(
                onClick = { viewModel.seekTo(position + 10) },
                content = PlayerScreenSlots.fastForwardIcon
            )
        }

        // Speed labels come from Float.toString, so 1.0f reads "1.0x" and 2.0f reads "2.0x".
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            playbackSpeeds.forEach { speed ->
                val selected = speed == currentSpeed
                LabelButton(
                    text = "${speed}x",
                    onClick = { viewModel.setPlaybackSpeed(speed) },
                    color = if (selected) Accent else Color.LightGray,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                )
            }
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = Color.Gray.copy(alpha = 0.3f))
        // transcript is a delegated property, which Kotlin cannot smart cast, so it is copied into
        // a local val for the null checks below.
        val text = transcript
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "النص المكتوب للمقطع",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The copy button appears only when there is text to copy.
            if (text != null) {
                IconButton(
                    onClick = { clipboard.setText(AnnotatedString(text)) },
                    content = PlayerScreenSlots.copyTextIcon
                )
            }
        }
        when {
            // The branches are checked in order, so while a transcript loads the spinner shows
            // even if older text is still present.
            isLoadingTranscript -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = Accent)
                Spacer(modifier = Modifier.width(6.dp))
                Text(text = "جاري جلب النص...", color = Color.LightGray, fontSize = 12.sp)
            }
            // heightIn(max = 160.dp) together with verticalScroll keeps a long transcript
            // scrolling inside the panel instead of stretching it.
            text != null -> Text(
                text = text,
                modifier = Modifier
                    .heightIn(max = 160.dp)
                    .verticalScroll(rememberScrollState()),
                color = Color.LightGray,
                fontSize = 13.sp
            )
            else -> Text(text = "لا يتوفر نص لهذا المقطع", color = Color.Gray, fontSize = 12.sp)
        }
    }
}

/**
 * Collapsed player: only the title, a buffering spinner, play/pause and close; it collects just
 * the two flows it needs.
 */
@Composable
private fun MiniPlayerBar(viewModel: PlayerViewModel, link: YoutubeLink, onExpand: () -> Unit) {
    val isPlaying by viewModel.isPlaying.collectAsStateWithLifecycle()
    val isBuffering by viewModel.isBuffering.collectAsStateWithLifecycle()

    // Tapping anywhere on the bar outside its buttons expands the panel again.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(CardBackground)
            .clickable(onClick = onExpand)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spinner is placed before the title, so the title shrinks while buffering rather than
        // the buttons moving.
        if (isBuffering) {
            CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = Accent)
            Spacer(modifier = Modifier.width(6.dp))
        }
        Text(
            text = link.title,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        PlayPauseButton(isPlaying = isPlaying, onClick = viewModel::togglePlayPause)
        // This stops playback through the same call as the panel's stop button; only the icon
        // differs.
        IconButton(onClick = viewModel::stopPlayback, content = PlayerScreenSlots.closePlayerIcon)
    }
}

/**
 * Icon and spoken label both switch with isPlaying, so the button always offers the opposite
 * action.
 */
@Composable
private fun PlayPauseButton(isPlaying: Boolean, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(
            imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
            contentDescription = if (isPlaying) "إيقاف مؤقت" else "تشغيل",
            modifier = Modifier.size(32.dp),
            tint = Color.White
        )
    }
}

// A small text button with the given label.
@Composable
private fun LabelButton(
    text: String,
    onClick: () -> Unit,
    color: Color = Color.LightGray,
    fontWeight: FontWeight = FontWeight.Normal
) {
    // The narrow horizontal padding lets all five speed buttons fit in one row.
    TextButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 6.dp)) {
        Text(text = text, color = color, fontSize = 13.sp, fontWeight = fontWeight)
    }
}

// Seconds as m:ss, e.g. 75 -> "1:15".
private fun formatTime(seconds: Long): String {
    // Negative input is clamped, so -5 reads "0:00".
    val total = seconds.coerceAtLeast(0L)
    // Minutes are not split into hours; for example, 3725 seconds gives 62 minutes and 5 seconds,
    // "62:05".
    return "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
}
