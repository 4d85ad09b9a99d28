package com.example.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The small copyright line under the playlist.
 */
@Composable
fun CopyrightFooter() {
    // The text is a fixed literal rather than a resource, so it stays the same under any language
    // setting.
    Text(
        text = "© عازف الخلفية لليوتيوب - جميع الحقوق محفوظة",
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        color = Color.Gray,
        fontSize = 11.sp,
        textAlign = TextAlign.Center
    )
}
