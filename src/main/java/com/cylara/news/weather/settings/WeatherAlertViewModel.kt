package com.cylara.news.weather.settings

import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import com.cylara.news.home.BR

/**
 * The weather alert settings: one switch per kind of alert, usable once notifications are
 * allowed (until then the permission button shows).
 */
class WeatherAlertViewModel : BaseObservable() {

    @get:Bindable
    var notificationsAllowed = false
        set(value) {
            field = value
            notifyPropertyChanged(BR.notificationsAllowed)
        }

    @get:Bindable
    var lightningAlerts = true
        set(value) {
            field = value
            notifyPropertyChanged(BR.lightningAlerts)
        }

    @get:Bindable
    var severeWeatherAlerts = true
        set(value) {
            field = value
            notifyPropertyChanged(BR.severeWeatherAlerts)
        }

    @get:Bindable
    var precipitationAlerts = true
        set(value) {
            field = value
            notifyPropertyChanged(BR.precipitationAlerts)
        }
}
