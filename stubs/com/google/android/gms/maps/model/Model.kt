// Stand-in for the Google Maps SDK's model classes: plain values, nothing is drawn.
package com.google.android.gms.maps.model

import android.graphics.Color

/**
 * This stub does no range handling. The real LatLng clamps latitude to -90..90 and wraps longitude
 * into -180..180, so out-of-range values differ here.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class MarkerOptions {
    var position: LatLng? = null
    var title: String? = null

    fun position(latLng: LatLng) = apply { position = latLng }

    fun title(text: String) = apply { title = text }
}

class CircleOptions {
    var center: LatLng? = null
    var radius = 0.0
    var strokeColor = Color.BLACK
    var fillColor = Color.TRANSPARENT
    var strokeWidth = 10f

    fun center(latLng: LatLng) = apply { center = latLng }

    fun radius(meters: Double) = apply { radius = meters }

    fun strokeColor(color: Int) = apply { strokeColor = color }

    fun fillColor(color: Int) = apply { fillColor = color }

    fun strokeWidth(width: Float) = apply { strokeWidth = width }
}

class Circle(options: CircleOptions) {
    /**
     * Center and radius are fixed here, while the real Circle can move and resize through
     * setCenter and setRadius.
     */
    val center = options.center
    val radius = options.radius
    var strokeColor = options.strokeColor
    var fillColor = options.fillColor
    var strokeWidth = options.strokeWidth
}
