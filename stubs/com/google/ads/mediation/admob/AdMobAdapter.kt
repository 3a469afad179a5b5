// Stand-in for the AdMob mediation adapter class (it only keys network extras), written from the project's callers.
package com.google.ads.mediation.admob

class AdMobAdapter
