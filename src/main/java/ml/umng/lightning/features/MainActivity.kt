/*
 * Runs a five-minute measurement screen. A countdown timer arms a flag at set intervals, and the
 * next magnetometer event stores one rotated sensor value, so the timer and the sensor callback
 * share isRecordData and dataRecordsList. When the timer ends, the stored values are counted
 * against two thresholds, and the map circles and status card are recolored to show the result.
 * The map and its circles appear only after the location permission is granted, the map loads and
 * a last known location arrives; until then the result step leaves the card alone. onResume starts
 * each run through startCalculating, and onPause cancels it.
 */
package ml.umng.lightning.features

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.WindowManager

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnSuccessListener

import kotlinx.android.synthetic.main.activity_main.*

import ml.umng.lightning.R
import ml.umng.lightning.app.utils.PermissionResultCallback
import ml.umng.lightning.app.utils.PermissionUtils

/**
 * Acts as its own sensor listener, map callback and permission callback, so every callback below
 * runs on this one instance and shares its fields.
 */
class MainActivity : AppCompatActivity(), SensorEventListener, ActivityCompat.OnRequestPermissionsResultCallback, OnMapReadyCallback, PermissionResultCallback {

    private val tag = MainActivity::class.java.simpleName

    private lateinit var mAdView: AdView
    private lateinit var mSensorManager: SensorManager
    private lateinit var mLocationManager: LocationManager
    private lateinit var  map: GoogleMap
    private lateinit var mapFragment: SupportMapFragment

    private lateinit var permissionUtils: PermissionUtils
    /**
     * Filled once in onCreate with the fine-location permission and passed to PermissionUtils with
     * request code 1.
     */
    private val permissions = ArrayList<String>()

    /**
     * Converted to 300000 ms for the CountDownTimer, while onTick works in whole seconds.
     */
    private val recordDataTotalTime = 300   // 5 minutes = 300 seconds
    /**
     * A tick whose remaining whole seconds is a multiple of this arms a sample, for example at
     * 300, 285 and 270 seconds left.
     */
    private val recordDataIntervalTime = 15 // Each 15 seconds to record data
    private lateinit var countDownTimer: CountDownTimer

    /**
     * Registered for each available provider in onCreate and removed in onDestroy.
     */
    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location?) {
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String?) {
        }

        override fun onProviderDisabled(provider: String?) {
        }
    }
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Set only in setUpMap, when the last known location is non-null.
     */
    private lateinit var lastLocation: Location
    /**
     * Written by onSensorChanged and read by onFinish; startCalculating replaces it with a new
     * empty list.
     */
    private lateinit var dataRecordsList: MutableList<Float>
    /**
     * Set by onTick and cleared by the first magnetometer event that follows, so at most one value
     * is stored per armed tick.
     */
    private var isRecordData: Boolean = false

    /**
     * These exist only after setUpMap receives a location, which is why every user checks
     * isInitialized first.
     */
    lateinit var mapInnerCircle: Circle
    lateinit var mapOuterCircle: Circle

    // Low-pass filter settings to isolate gravity from the accelerometer
    private val alpha = 0.8f
    /**
     * Smoothed accelerometer reading that starts at zero and moves 20% toward each new reading: a
     * steady 9.8 gives 1.96, then 3.53.
     */
    private val gravity = FloatArray(3)
    /**
     * Latest raw magnetometer reading, copied without filtering.
     */
    private val magnetic = FloatArray(3)

    /**
     * These three outcomes only log and ignore the request code.
     */
    override fun NeverAskAgain(request_code: Int) {
        Log.i("PERMISSION", "NEVER ASK AGAIN")
    }

    override fun PartialPermissionGranted(request_code: Int, granted_permissions: ArrayList<String>) {
        Log.i("PERMISSION PARTIALLY", "GRANTED")
    }

    override fun PermissionDenied(request_code: Int) {
        Log.i("PERMISSION", "DENIED")
    }

    /**
     * This is the only path that loads the map. Without this grant, getMapAsync is never called,
     * the circles never exist and onFinish skips the status update.
     */
    override fun PermissionGranted(request_code: Int) {
        Log.i("PERMISSION", "GRANTED")

        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Redirect to the utils function
        permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // No need for this functionality
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        setSupportActionBar(toolbar)

        // Keeps the display on while this window is visible, so the screen timing out does not
        // trigger onPause and cancel the run.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Set timer for recording data
        countDownTimer = object : CountDownTimer((recordDataTotalTime * 1000).toLong(), 1000) {

            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 299400 ms shows as 299.
                val seconds = millisUntilFinished / 1000
                valTimeRemaining.text = getTimeInDigitalWatchFormat(seconds)

                // Only arms the flag; the sample itself is taken by the next magnetometer event in
                // onSensorChanged.
                if (seconds % recordDataIntervalTime == 0L) {
                    isRecordData = true
                }
            }

            override fun onFinish() {
                var good = 0
                var danger = 0

                // Values from 65 to 85 inclusive count toward neither total.
                for (i in 0 until dataRecordsList.size) {
                    val value = dataRecordsList[i]
                    if (value > 85) {
                        good += 1
                    }
                    if (value < 65) {
                        danger += 1
                    }
                }

                // If no location was ever received, only the timer and retry button change below.
                if (this@MainActivity::mapInnerCircle.isInitialized && this@MainActivity::mapOuterCircle.isInitialized) {
                    // good is tested first, so it wins when both totals reach 4; for example, 5
                    // values above 85 and 6 below 65 show the warning card.
                    if (good >= 4) {
                        status_card.setCardBackgroundColor(resources.getColor(R.color.warning))
                        status_text.text = "Error! We are not getting valid lightning data...\nPlease try again..."
                    } else if(danger >= 4) {
                        // Reached when fewer than 4 values exceeded 85 and at least 4 fell below
                        // 65.
                        mapInnerCircle.strokeColor = resources.getColor(R.color.status_good)
                        mapInnerCircle.fillColor = resources.getColor(R.color.status_ring_good)
                        mapOuterCircle.strokeColor = resources.getColor(R.color.status_good)
                        mapOuterCircle.strokeWidth = 20F

                        status_card.setCardBackgroundColor(resources.getColor(R.color.safe))
                        status_text.text = "You are SAFE!\nNo Lightning warning!"
                    } else {
                        // Reached when both totals stay under 4, for example 3 above 85 and 2
                        // below 65, and also when the list is empty.
                        mapInnerCircle.strokeColor = resources.getColor(R.color.status_danger)
                        mapInnerCircle.fillColor = resources.getColor(R.color.status_ring_danger)
                        mapOuterCircle.strokeColor = resources.getColor(R.color.status_danger)
                        mapOuterCircle.strokeWidth = 30F

                        status_icon.visibility = View.VISIBLE

                        status_card.setCardBackgroundColor(resources.getColor(R.color.status_danger))
                        status_text.text = "Thunderstorm and lightning in 1-3 hours.\nLightning in 10-15 km."
                    }
                }

                // Runs in every branch, so the retry button is always offered once the timer ends.
                valTimeRemaining.visibility = View.GONE
                retryButton.visibility = View.VISIBLE
            }
        }

        // Initialize ADS SDK
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")

        // Load ads
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder()
                .build()
        mAdView.loadAd(adRequest)

        // Request permissions checks
        permissionUtils = PermissionUtils(this)

        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)

        // The request is asynchronous; its result comes back through onRequestPermissionsResult to
        // one of the four callbacks above.
        permissionUtils.checkPermission(permissions, "lightning needs your location data. Allow to access location.", 1)

        // Initial location fetch
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Sensor Manager
        mSensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Both sensors feed onSensorChanged, and the magnetometer branch depends on the filtered
        // gravity built by the accelerometer branch.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL)

        // Get location update from location manager
        mLocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            // Each provider is requested only if this device lists it.
            if (mLocationManager.allProviders.contains("network")) {
                // Minimum interval of 2 ms and minimum distance of 5 m between updates.
                mLocationManager.requestLocationUpdates("network", 2, 5F, locationListener)
            }
            if (mLocationManager.allProviders.contains("gps")) {
                mLocationManager.requestLocationUpdates("gps", 2, 5F, locationListener)
            }
        } catch (e: SecurityException) {
            // On first launch the permission may not be granted yet, so this path only logs and no
            // updates are requested.
            Log.d(tag, "Security Exception, no location available")
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap

        // With all gestures disabled, the camera moves only through setUpMap.
        map.uiSettings.isAllGesturesEnabled = false

        setUpMap()
    }

    override fun onResume() {
        super.onResume()

        // Register sensor listeners
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)
        // Registered again each time the activity returns to the foreground, because onPause
        // removes them; startCalculating then begins a fresh run.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL)

        // Start the calculations
        startCalculating()
    }

    override fun onPause() {
        super.onPause()

        // Stop the sensors and cancel the timer
        mSensorManager.unregisterListener(this)
        // Cancelling drops the run in progress, and onResume later starts a new one.
        countDownTimer.cancel()

        valTimeRemaining.visibility = View.GONE
    }

    override fun onSensorChanged(event: SensorEvent) {
        val sensor = event.sensor
        if (sensor.type == Sensor.TYPE_ACCELEROMETER) {
            // Low-pass filter: keeps 80% of the previous estimate and adds 20% of the new reading
            // on each axis.
            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0]
            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1]
            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2]
        } else if (sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetic[0] = event.values[0]
            magnetic[1] = event.values[1]
            magnetic[2] = event.values[2]

            val I = FloatArray(9)
            val R = FloatArray(9)
            SensorManager.getRotationMatrix(R, I, gravity, magnetic)

            val values = event.values.clone()
            // In this branch, event.values is the magnetometer reading, so each entry is one row
            // of R dotted with that reading, giving the matching world-frame component.
            val worldAcceleration = floatArrayOf(R[0] * values[0] + R[1] * values[1] + R[2] * values[2], R[3] * values[0] + R[4] * values[1] + R[5] * values[2], R[6] * values[0] + R[7] * values[1] + R[8] * values[2])
            // World frame: [0] east, [1] north, [2] up

            if (isRecordData) {
                isRecordData = false
                // Only the north component is stored, once per armed tick.
                dataRecordsList.add(worldAcceleration[1])
            }
        }
    }

    override fun onStop() {
        super.onStop()

        mSensorManager.unregisterListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The location updates requested in onCreate
        mLocationManager.removeUpdates(locationListener)
    }

    /**
     * Takes whole seconds despite the parameter name: 125 becomes 2 minutes and 5 seconds,
     * formatted as 02:05, and 300 becomes 05:00.
     */
    private fun getTimeInDigitalWatchFormat(millisUntilFinished: Long): String {
        val minutes = millisUntilFinished / 60
        val seconds = millisUntilFinished % 60

        // Pads each part below 10 with a leading zero.
        return "" + (if (minutes < 10) "0" + minutes else minutes) + ":" + if (seconds < 10) "0" + seconds else seconds
    }

    private fun setUpMap() {
        try {
            // Requests the cached last location; the listener is bound to this activity, so it is
            // dropped if the activity stops before the result arrives.
            fusedLocationClient.lastLocation.addOnSuccessListener(this, object : OnSuccessListener<Location> {
                override fun onSuccess(location: Location?) {
                    // The last known location can be null
                    if (location != null) {
                        lastLocation = location

                        val currentLatLng = LatLng(location.latitude, location.longitude)
                        // Centres the camera on the user at zoom level 10.
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 10f))
                        map.addMarker(MarkerOptions().position(currentLatLng).title("My Location"))

                        // Circle
                        mapInnerCircle = map.addCircle(CircleOptions()
                                .center(currentLatLng)
                                .radius(5000.0)
                                .strokeColor(resources.getColor(R.color.blue))
                                .fillColor(resources.getColor(R.color.light_blue))
                        )
                        // Together with the 5000 m inner circle above, this 15000 m ring marks 5
                        // km and 15 km around the user; onFinish and startCalculating recolor
                        // both.
                        mapOuterCircle = map.addCircle(CircleOptions()
                                .center(currentLatLng)
                                .radius(15000.0)
                                .strokeColor(resources.getColor(R.color.blue))
                                .strokeWidth(20f)
                        )

                        // Open the ad activity after a short delay
                        val handler = Handler()
                        val runnable = object : Runnable {
                            override fun run() {
                                val intent = Intent(this@MainActivity, RnsnAdActivity::class.java)
                                startActivity(intent)
                            }
                        }
                        // Opens RnsnAdActivity 2000 ms after each successful location result.
                        handler.postDelayed(runnable, 2000)
                    }
                }
            })
        } catch (e: SecurityException) {
            Log.d(tag, "Security Exception, no location available")
        }
    }

    /**
     * Ignores its view argument and starts a new run the same way onResume does.
     */
    fun reCalculate(view: View) {
        startCalculating()
    }

    private fun startCalculating() {
        // Resets both circles to their initial blue colors; skipped until a location has arrived.
        if (this::mapInnerCircle.isInitialized && this::mapOuterCircle.isInitialized) {
            mapInnerCircle.strokeColor = resources.getColor(R.color.blue)
            mapInnerCircle.fillColor = resources.getColor(R.color.light_blue)
            mapOuterCircle.strokeColor = resources.getColor(R.color.blue)
        }

        status_icon.visibility = View.GONE
        status_card.setCardBackgroundColor(resources.getColor(R.color.primary_text))
        status_text.text = "Calculating...\nPlease wait..."

        // A new list discards samples from any earlier or cancelled run.
        dataRecordsList = mutableListOf()

        retryButton.visibility = View.GONE

        countDownTimer.start()
        valTimeRemaining.visibility = View.VISIBLE
    }
}
