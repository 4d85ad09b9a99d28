/*
 * Provides reusable composable slot lambdas (icons, text labels, a lazy-list footer item and a
 * centered top app bar) as properties of a singleton object, so a screen can pass them straight
 * into slot parameters. Each property is built once, when the object is first accessed, so every
 * caller gets the same lambda instance on every recomposition. The top bar composes the title slot
 * declared beside it.
 */
package com.example.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the fixed composable contents that PlayerScreen passes to its bars, buttons and list.
 */
object PlayerScreenSlots {
    /**
     * Icon-only slots give an Arabic contentDescription that accessibility services can announce.
     * Size and tint are fixed inside the lambda, so a caller that passes the slot cannot change
     * them.
     */
    val closePlayerIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Close, contentDescription = "إغلاق المشغل", modifier = Modifier.size(18.dp), tint = Color.LightGray) }

    val copyTextIcon: @Composable (() -> Unit) = { Icon(Icons.Default.ContentCopy, contentDescription = "نسخ النص بالكامل", modifier = Modifier.size(16.dp), tint = Color(0xFFFF5252)) }

    val stopPlayerIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Stop, contentDescription = "إغلاق المشغل", modifier = Modifier.size(22.dp), tint = Color.LightGray.copy(alpha = 0.8f)) }

    val fastForwardIcon: @Composable (() -> Unit) = { Icon(Icons.Default.FastForward, contentDescription = "تقديم 10 ثوانٍ", modifier = Modifier.size(24.dp), tint = Color.White) }

    val fastRewindIcon: @Composable (() -> Unit) = { Icon(Icons.Default.FastRewind, contentDescription = "تأخير 10 ثوانٍ", modifier = Modifier.size(24.dp), tint = Color.White) }

    val minimizePlayerIcon: @Composable (() -> Unit) = { Icon(Icons.Default.KeyboardArrowDown, contentDescription = "تصغير المشغل", modifier = Modifier.size(24.dp), tint = Color.LightGray) }

    /**
     * There is no size modifier here, so this icon takes Icon's default size rather than the
     * explicit sizes set on the other slots.
     */
    val deleteFromListIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Delete, contentDescription = "حذف من القائمة", tint = Color(0xFFCF6679)) }

    /**
     * The badge is plain Text with small padding and a 9.sp font, so it stays compact wherever it
     * is placed.
     */
    val newItemBadge: @Composable (() -> Unit) = { Text(text = "مقطع جديد", modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp), color = Color.Gray, fontSize = 9.sp) }

    val pasteIcon: @Composable (() -> Unit) = { Icon(Icons.Default.ContentPaste, contentDescription = "لصق من الحافظة", modifier = Modifier.size(16.dp), tint = Color(0xFFFF5252)) }

    val clearInputIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Close, contentDescription = "مسح", modifier = Modifier.size(16.dp), tint = Color.LightGray) }

    val urlPlaceholder: @Composable (() -> Unit) = { Text(text = "أدخل رابط فيديو يوتيوب للاستماع...", color = Color.Gray, fontSize = 12.sp) }

    /**
     * The LazyItemScope receiver lets this lambda be passed directly as the content of a
     * LazyListScope item call.
     */
    val copyrightFooterItem: @Composable LazyItemScope.() -> Unit = { CopyrightFooter() }

    /**
     * The opt-in is required because CenterAlignedTopAppBar is marked experimental in Material 3.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    val topBar: @Composable (() -> Unit) = { CenterAlignedTopAppBar(title = topBarTitle, colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color(0xFF12141C))) }

    /**
     * topBarTitle is declared after topBar. This works only because topBar reads it inside its
     * lambda body at composition time, after the object has finished initializing. Reading it
     * directly in topBar's initializer would see it still unset.
     */
    val topBarTitle: @Composable (() -> Unit) = { Column(horizontalAlignment = Alignment.CenterHorizontally) { Text(text = "عازف الخلفية لليوتيوب", color = Color(0xFFFF5252), fontSize = 20.sp, fontWeight = FontWeight.Bold); Text(text = "استمع لمقاطعك المفضلة بالخلفية", color = Color.Gray, fontSize = 12.sp) } }
}
