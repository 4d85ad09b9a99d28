/*
 * Gives a ViewModelProvider a way to build PlayerViewModel with the Context this factory holds.
 */
package com.example

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.player.PlayerViewModel

class PlayerViewModelFactory(
    private val context: Context
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A request for PlayerViewModel or any supertype of it still gets a PlayerViewModel.
        if (modelClass.isAssignableFrom(PlayerViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return PlayerViewModel(context) as T
        }
        // Any other class fails here rather than returning a wrong type.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
