// Stand-in for Google Play services' fused location: the Play services app can't be had here, so the
// last location is asked of the platform LocationManager.
package com.google.android.gms.location

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task

object LocationServices {
    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity)
}

class FusedLocationProviderClient(private val context: Context) {
    // The newest last known fix of the device's providers, or null when none has one.
    val lastLocation: Task<Location>
        get() {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // The fix is chosen from the platform providers at the moment the property is read.
            // The real fused client works out its location inside Play services and answers
            // asynchronously.
            return Task(manager.allProviders.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })
        }
}
