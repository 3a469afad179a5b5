package com.cylara.news.onboarding

/** What the onboarding page shows: set before it is bound. */
class ForecastCard {
    var title: String = ""
    var description: String = ""
    var icon: Int = 0
}
