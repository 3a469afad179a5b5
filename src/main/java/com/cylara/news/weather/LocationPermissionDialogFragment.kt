package com.cylara.news.weather

/** The rationale dialog shown after location access was denied for good. */
typealias LocationPermissionDialogFragment = RationaleDialogs
