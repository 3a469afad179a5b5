package com.cylara.news.news

/** The app's home pages; value is what PreferenceStorage.selectedHomePage stores. */
enum class HomePage(val value: String) {
    WEATHER("weather"),
}
