package com.cylara.news.news.ui.model

import com.cylara.news.browser.NbcWebView
import com.cylara.news.core.ui.view.NbcAdView
import com.cylara.news.home.R
import com.cylara.news.network.model.Video

/**
 * An item of the news feed. Its layout (a data-binding layout) is also its view type.
 */
interface FeedItem {
    val layoutId: Int
}

/** An ad of the feed: the ad view, already given its configUtils and ad unit (setAdConfig). */
class AdModel(val ad: NbcAdView) : FeedItem {
    override val layoutId get() = R.layout.ad_box
}

/** An article shown as a carousel of its videos. */
class ArticleModel(val title: String, val videos: List<VideoCardModel>) : FeedItem {
    override val layoutId get() = R.layout.video_carousel
}

/** A block of web content. */
class CustomHtmlModel(val webView: NbcWebView?) : FeedItem {
    override val layoutId get() = R.layout.web_view
}

/** A video card, with the video's details as analytics reports them. */
class VideoCardModel(val video: Video) : FeedItem {
    var duration: Int = 0
    var kindName: String = ""
    var tags: String = ""
    var sections: String = ""

    override val layoutId get() = R.layout.video_card
}

/** A card of the video end card: the suggested video and whether it plays next. */
class EndCardModel {
    var article: VideoCardModel? = null
    var isFirst: Boolean = false
}
