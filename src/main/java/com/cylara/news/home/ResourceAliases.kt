package com.cylara.news.home

/** Resource ids under the names the code uses (R fields are not constants here). */
object LayoutIds {
    @JvmField val fragment_graph_type_selector = R.layout.fragment_graph_type_selector
    @JvmField val fragment_onboarding = R.layout.fragment_onboarding
    @JvmField val layout_box_ad = R.layout.ad_box
    @JvmField val layout_webview = R.layout.web_view
    @JvmField val content_card_video_carousel = R.layout.video_carousel
    @JvmField val layout_video_end_card = R.layout.layout_video_end_card
    @JvmField val layout_video_end_card_fullscreen = R.layout.layout_video_end_card_fullscreen
}

/** The end card's buttons: the views that carry its click listener. */
object ViewIds {
    @JvmField val playIcon = R.id.playButton
    @JvmField val closeIcon = R.id.closeButton
    @JvmField val cancel = R.id.cancelButton
}

object StringRes {
    @JvmField val mph = R.string.mph
    @JvmField val inches = R.string.inches
    @JvmField val degree = R.string.degree
    @JvmField val live_radar = R.string.live_radar
    @JvmField val time_00_00_am = R.string.time_00_00_am
    @JvmField val now = R.string.now
    @JvmField val on_boarding_forecast_title = R.string.on_boarding_forecast_title
    @JvmField val on_boarding_forecast_description = R.string.on_boarding_forecast_description
}

object DrawableRes {
    @JvmField val placeholder = R.drawable.placeholder
    @JvmField val ic_onboarding_weather = R.drawable.ic_onboarding_weather
    @JvmField val ic_pause = R.drawable.ic_pause
    @JvmField val ic_play = R.drawable.ic_play
}

object ColorRes {
    @JvmField val transparent = android.R.color.transparent
}

object DimensionIds {
    @JvmField val weather_alert_settings_view_height_default = R.dimen.weather_alert_settings_view_height_default
}

object StyleableIds {
    @JvmField val GraphTypeSelectionView = R.styleable.GraphTypeSelectionView
    @JvmField val GraphTypeSelectionView_graphTypeViewHeight = R.styleable.GraphTypeSelectionView_graphTypeViewHeight
    @JvmField val NbcMaterialToolbar = R.styleable.NbcMaterialToolbar
    @JvmField val NbcMaterialToolbar_titleCentered = R.styleable.NbcMaterialToolbar_titleCentered
    @JvmField val NbcMaterialToolbar_subtitleCentered = R.styleable.NbcMaterialToolbar_subtitleCentered
    @JvmField val NbcMaterialToolbar_brandImageUrl = R.styleable.NbcMaterialToolbar_brandImageUrl
    @JvmField val ThumbnailView = R.styleable.ThumbnailView
    @JvmField val ThumbnailView_centerInsideScale = R.styleable.ThumbnailView_centerInsideScale
    @JvmField val WeatherAlertSettingsView = R.styleable.WeatherAlertSettingsView
    @JvmField val WeatherAlertSettingsView_title = R.styleable.WeatherAlertSettingsView_title
    @JvmField val WeatherAlertSettingsView_alertViewHeight = R.styleable.WeatherAlertSettingsView_alertViewHeight
}

object AttrIds {
    @JvmField val toolbarStyle = R.attr.toolbarStyle
}

object HomeResources {
    @JvmField val portrait_only = R.bool.portrait_only
}
