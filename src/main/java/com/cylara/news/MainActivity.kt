package com.cylara.news

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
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
 * The launcher: the onboarding page, which asks for location, over the weather screen until it
 * completes or the user continues. The bottom navigation switches between the weather screen and
 * the locations screen.
 */
@AndroidEntryPoint(NbcActivity::class)
class MainActivity : Hilt_MainActivity(), OnBoardingWeatherFragment.Callback {

    @Inject
    lateinit var locationUpdateUtils: LocationUpdateUtils

    lateinit var navController: NavController
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.registerFragmentLifecycleCallbacks(onboardingStarter, false)
        setContentView(R.layout.activity_main)
        val host = supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment
        navController = host.navController
        findViewById<BottomNavigationView>(R.id.bottomNavigation).setupWithNavController(navController)
        findViewById<View>(R.id.onboardingContinue).setOnClickListener { onComplete() }
        showOnboarding(supportFragmentManager.findFragmentById(R.id.onboarding)?.isHidden == false)
    }

    /**
     * The page is hidden, not removed: its flow may go on after completion (a location fix, the
     * background location rationale). Onboarding may report completion more than once.
     */
    override fun onComplete() {
        val page = supportFragmentManager.findFragmentById(R.id.onboarding) ?: return
        supportFragmentManager.beginTransaction().hide(page).commit()
        showOnboarding(false)
    }

    private fun showOnboarding(show: Boolean) {
        findViewById<View>(R.id.onboardingContinue).isVisible = show
        findViewById<View>(R.id.bottomNavigation).isVisible = !show
    }

    /** A page restored hidden has completed and does not start again. */
    private val onboardingStarter = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
            if (f is OnBoardingWeatherFragment) {
                f.locationUpdateUtils = locationUpdateUtils
                if (!f.isHidden) f.requestCurrentLocation(this@MainActivity)
            }
        }
    }
}
