package com.cylara.news.network.model

/** A page of the weather content feed. */
data class ContentPage(val items: PagedList?)

data class PagedList(val list: List<ContentItem>?, val nextPageKey: String?)

/** An item of the content feed: a Gallery or a Video (open to other kinds). */
interface ContentItem

data class Gallery(val title: String?, val imageUrl: String?) : ContentItem

/** A video; smilUrl is the SMIL document with its stream and captions. */
data class Video(
    val id: String?,
    val title: String?,
    val smilUrl: String?,
    val thumbnailUrl: String?,
    val duration: Int?,
    val kind: VideoKind?,
    val tags: List<String>?,
    val sections: List<String>?,
    val metadata: Map<String, String>?,
) : ContentItem

data class VideoKind(val name: String?)
