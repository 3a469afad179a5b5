/*
 * Shows the weather step of onboarding as a forecast card and runs the location-permission flow
 * behind it. requestCurrentLocation stores the callback and hands three result launchers to
 * LocationViewModel. Their results come back through the handle methods, which either run the flow
 * again or finish it with Callback.onComplete. On newer SDKs it also asks for background location
 * and restarts location updates once that is granted. locationUpdateUtils must be assigned before
 * any grant reaches startLocationUpdates.
 */
package com.cylara.news.onboarding

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.activityViewModels
import com.cylara.news.core.extensions.FragmentViewBindingPropertyDelegate
import com.cylara.news.core.utils.PermissionChecks
import com.cylara.news.core.utils.PermissionHelper
import com.cylara.news.home.R
import com.cylara.news.home.databinding.FragmentOnboardingBinding
import com.cylara.news.weather.LocationPermissionDialogFragment
import com.cylara.news.weather.LocationUpdateUtils
import com.cylara.news.weather.LocationViewModel

class OnBoardingWeatherFragment : BaseLayoutFragment(R.layout.fragment_onboarding) {

    interface Callback {
        fun onComplete()
    }

    companion object {
        fun newInstance() = OnBoardingWeatherFragment()
    }

    private val binding by FragmentViewBindingPropertyDelegate(this, FragmentOnboardingBinding::bind, null)
    private val locationViewModel by activityViewModels<LocationViewModel>()
    /**
     * Lazy because getString needs an attached context; the first read happens in onViewCreated,
     * when one exists.
     */
    private val viewModel by lazy {
        ForecastCard().apply {
            title = getString(R.string.on_boarding_forecast_title)
            description = getString(R.string.on_boarding_forecast_description)
            icon = R.drawable.ic_onboarding_weather
        }
    }
    private var callback: Callback? = null

    /**
     * Never set here, so the host has to assign it before a granted result reaches
     * startLocationUpdates, or that call throws.
     */
    lateinit var locationUpdateUtils: LocationUpdateUtils

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.viewModel = viewModel
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // On tablets the constraints are read again from the layout resource for the new
        // configuration and applied to the existing views, so the inflated layout is kept.
        if (isTablet()) {
            val constraintSetOnBoardingTablet = ConstraintSet()
            constraintSetOnBoardingTablet.load(requireContext(), R.layout.fragment_onboarding)
            constraintSetOnBoardingTablet.applyTo(binding.constraintLayout)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Only this request code with RESULT_OK moves on: it completes onboarding and restarts
            // the location flow; every other result is ignored.
            resultCode == Activity.RESULT_OK && requestCode == 2222 -> {
                callback?.onComplete()
                requestCurrentLocation(callback)
            }
            else -> {}
        }
    }

    private fun hasLocationPermission(context: Context): Boolean {
        // SDK_INT above Q means API 30 or later, where only background location counts as enough;
        // older versions accept the general location check.
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            PermissionChecks.hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            PermissionHelper.hasLocationPermission(context)
        }
    }

    /**
     * All three launchers are created as property initializers because the framework requires
     * registration before the fragment reaches STARTED.
     */
    private val permissionsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        handlePermissionsResult(it)
    }

    private val intentSenderLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
            handleLocationSettingsResult(it)
        }

    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        handleLocationPermissionResult(it)
    }

    fun requestCurrentLocation(callback: Callback?) {
        this.callback = callback
        // The trailing lambda runs after access is in place; if background-level permission is
        // still missing, a second request for it follows.
        locationViewModel.requestLocationAccess(
            this,
            permissionsLauncher,
            true,
            intentSenderLauncher
        ) {
            if (hasLocationPermission(requireContext())) {
                callback?.onComplete()
            } else {
                locationViewModel.requestBackgroundLocation(
                    this,
                    locationPermissionLauncher
                ) { locationGranted ->
                    if (locationGranted) {
                        startLocationUpdates()
                    } else {
                        callback?.onComplete()
                    }
                }
            }
        }
    }

    /**
     * The map is not read; the current permission state decides whether to run the flow again or
     * finish onboarding.
     */
    private fun handlePermissionsResult(permissions: Map<String, Boolean>) {
        if (PermissionHelper.hasLocationPermission(requireContext())) {
            requestCurrentLocation(callback)
        } else {
            callback?.onComplete()
        }
    }

    private fun handleLocationSettingsResult(result: ActivityResult) {
        // Every result completes onboarding; RESULT_OK also runs the flow again, now that location
        // is on.
        callback?.onComplete()
        if (result.resultCode == Activity.RESULT_OK) {
            requestCurrentLocation(callback)
        }
    }

    private fun handleLocationPermissionResult(isGranted: Boolean) {
        // Onboarding completes on every result; a denial where no rationale should be shown opens
        // the in-app permission dialog instead.
        callback?.onComplete()
        if (isGranted) {
            startLocationUpdates()
        } else if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            LocationPermissionDialogFragment.newInstance(true).show(childFragmentManager, LocationPermissionDialogFragment.TAG)
        }
    }

    private fun startLocationUpdates() {
        // Stops before starting, so each grant restarts updates from a known state.
        locationUpdateUtils.stopLocationUpdates()
        locationUpdateUtils.startLocationUpdates()
    }
}
