// Stand-in for the Google Maps SDK: the map renderer can't be had here. The fragment shows a plain
// area; the map keeps its camera and markers, and each circle its own settings, without drawing them.
package com.google.android.gms.maps

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class CameraUpdate(val target: LatLng, val zoom: Float)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

class UiSettings {
    var isAllGesturesEnabled = true
}

class GoogleMap {
    val uiSettings = UiSettings()
    var camera: CameraUpdate? = null
        private set
    val markers = mutableListOf<MarkerOptions>()

    /**
     * Sets the camera at once, with no animation, and keeps the update readable; the real map
     * animates over time and gives no such update back.
     */
    fun animateCamera(update: CameraUpdate) {
        camera = update
    }

    /**
     * Returns nothing and stores the options themselves, while the real addMarker returns a
     * Marker.
     */
    fun addMarker(options: MarkerOptions) {
        markers += options
    }

    /**
     * Each call makes a Circle that the map neither keeps nor draws, while the real map draws it.
     */
    fun addCircle(options: CircleOptions) = Circle(options)
}

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context).apply { setBackgroundColor(Color.rgb(170, 218, 255)) }

    // Like the real call, the map is handed over later on the main thread.
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}
