package com.cylara.news

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import com.cylara.news.core.ui.NbcActivity
import com.cylara.news.home.R
import com.cylara.news.onboarding.OnBoardingWeatherFragment
import com.cylara.news.weather.LocationUpdateUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The launcher: the onboarding page first, which asks for location, then the weather screen. The
 * bottom navigation switches between the weather screen and the locations screen.
 */
@AndroidEntryPoint(NbcActivity::class)
class MainActivity : Hilt_MainActivity(), OnBoardingWeatherFragment.Callback {

    @Inject
    lateinit var locationUpdateUtils: LocationUpdateUtils

    lateinit var navController: NavController
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val host = supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment
        host.childFragmentManager.registerFragmentLifecycleCallbacks(onboardingStarter, false)
        navController = host.navController
        val bottomNavigation = findViewById<BottomNavigationView>(R.id.bottomNavigation)
        bottomNavigation.setupWithNavController(navController)
        navController.addOnDestinationChangedListener { _, destination, _ ->
            bottomNavigation.isVisible = destination.id != R.id.onboarding
        }
    }

    /** Onboarding may report completion more than once; only the first one moves on. */
    override fun onComplete() {
        if (navController.currentDestination?.id == R.id.onboarding) {
            navController.navigate(R.id.weatherFragment, null, NavOptions.Builder().setPopUpTo(R.id.onboarding, true).build())
        }
    }

    private val onboardingStarter = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
            if (f is OnBoardingWeatherFragment) {
                f.locationUpdateUtils = locationUpdateUtils
                f.requestCurrentLocation(this@MainActivity)
            }
        }
    }
}
