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
 * Holds the cached, compiled lambda representations for Composable arguments inside PlayerScreenKt.
 */
object `ComposableSingletons$PlayerScreenKt` {
    /**
     * The JvmName fixes the JVM getter name, so Java or reflective callers bind to that name
     * rather than the Kotlin property name. Renaming the property leaves the getter name
     * unchanged; editing the annotation breaks those callers.
     */
    @get:JvmName("getLambda\$_1085605610\$app")
    val closePlayerIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Close, contentDescription = "إغلاق المشغل", modifier = Modifier.size(18.dp), tint = Color.LightGray) }

    @get:JvmName("getLambda\$_798663935\$app")
    val copyTextIcon: @Composable (() -> Unit) = { Icon(Icons.Default.ContentCopy, contentDescription = "نسخ النص بالكامل", modifier = Modifier.size(16.dp), tint = Color(0xFFFF5252)) }

    /**
     * The Stop icon reuses the close icon's contentDescription, so accessibility services announce
     * both buttons with the same words.
     */
    @get:JvmName("getLambda\$_1152080690\$app")
    val stopPlayerIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Stop, contentDescription = "إغلاق المشغل", modifier = Modifier.size(22.dp), tint = Color.LightGray.copy(alpha = 0.8f)) }

    /**
     * The description says 10 seconds. The seek amount applied by the button's handler must match
     * it, or the spoken label will be wrong.
     */
    @get:JvmName("getLambda\$_447220369\$app")
    val fastForwardIcon: @Composable (() -> Unit) = { Icon(Icons.Default.FastForward, contentDescription = "تقديم 10 ثوانٍ", modifier = Modifier.size(24.dp), tint = Color.White) }

    @get:JvmName("getLambda\$_90413913\$app")
    val fastRewindIcon: @Composable (() -> Unit) = { Icon(Icons.Default.FastRewind, contentDescription = "تأخير 10 ثوانٍ", modifier = Modifier.size(24.dp), tint = Color.White) }

    @get:JvmName("getLambda\$_1173263649\$app")
    val minimizePlayerIcon: @Composable (() -> Unit) = { Icon(Icons.Default.KeyboardArrowDown, contentDescription = "تصغير المشغل", modifier = Modifier.size(24.dp), tint = Color.LightGray) }

    /**
     * No size modifier is set, so the Material Icon default size applies, unlike the explicitly
     * sized icons above.
     */
    @get:JvmName("getLambda\$1872422523\$app")
    val deleteFromListIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Delete, contentDescription = "حذف من القائمة", tint = Color(0xFFCF6679)) }

    @get:JvmName("getLambda\$526600183\$app")
    val newItemBadge: @Composable (() -> Unit) = { Text(text = "مقطع جديد", modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp), color = Color.Gray, fontSize = 9.sp) }

    @get:JvmName("getLambda\$829378910\$app")
    val pasteIcon: @Composable (() -> Unit) = { Icon(Icons.Default.ContentPaste, contentDescription = "لصق من الحافظة", modifier = Modifier.size(16.dp), tint = Color(0xFFFF5252)) }

    @get:JvmName("getLambda\$_633588039\$app")
    val clearInputIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Close, contentDescription = "مسح", modifier = Modifier.size(16.dp), tint = Color.LightGray) }

    @get:JvmName("getLambda\$_1839850533\$app")
    val urlPlaceholder: @Composable (() -> Unit) = { Text(text = "أدخل رابط فيديو يوتيوب للاستماع...", color = Color.Gray, fontSize = 12.sp) }

    /**
     * The LazyItemScope receiver lets this lambda be passed directly as an item's content in a
     * lazy list.
     */
    @get:JvmName("getLambda\$_286499105\$app")
    val copyrightFooterItem: @Composable LazyItemScope.() -> Unit = { CopyrightFooter() }

    /**
     * topBar passes topBarTitle although that property is declared later. This works because the
     * reference is read only when the lambda runs, after the object has finished initializing.
     * Moving the read out of the lambda body would pick up a null field during initialization.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @get:JvmName("getLambda\$_606211378\$app")
    val topBar: @Composable (() -> Unit) = { CenterAlignedTopAppBar(title = topBarTitle, colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color(0xFF12141C))) }

    @get:JvmName("getLambda\$842104435\$app")
    val topBarTitle: @Composable (() -> Unit) = { Column(horizontalAlignment = Alignment.CenterHorizontally) { Text(text = "عازف الخلفية لليوتيوب", color = Color(0xFFFF5252), fontSize = 20.sp, fontWeight = FontWeight.Bold); Text(text = "استمع لمقاطعك المفضلة بالخلفية", color = Color.Gray, fontSize = 12.sp) } }
}
