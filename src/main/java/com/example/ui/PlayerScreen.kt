package com.example.ui

import androidx.compose.runtime.Composable
import com.example.player.PlayerViewModel

@Composable
fun PlayerScreen(viewModel: PlayerViewModel) {
}

@Composable
fun CopyrightFooter() {
}
