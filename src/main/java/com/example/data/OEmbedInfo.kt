package com.example.data

// OEmbed API response model
data class OEmbedInfo(
    val title: String?,
    val author_name: String?,
    val thumbnail_url: String?
)
