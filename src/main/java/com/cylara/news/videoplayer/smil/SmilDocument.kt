package com.cylara.news.videoplayer.smil

/** A SMIL video document: the stream to play and its optional side-loaded caption track. */
data class SmilDocument(val video: SmilVideo?, val caption: SmilCaption?)

data class SmilVideo(val src: String?)

/** type is the caption's MIME type, e.g. "text/vtt". */
data class SmilCaption(val src: String?, val type: String?, val language: String?)
