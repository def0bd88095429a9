package ml.umng.lightning.features

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.AlertDialog.BUTTON_POSITIVE
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.*
import android.os.Looper
import android.view.View.GONE
import android.view.View.VISIBLE
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import kotlinx.android.synthetic.main.activity_main.*
import ml.umng.lightning.R
import ml.umng.lightning.app.utils.PermissionUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    private val calculating = "Calculating...\nPlease wait..."
    private val danger = "Thunderstorm and lightning in 1-3 hours.\nLightning in 10-15 km."

    private fun launch(permission: Boolean = true, location: Boolean = true) = Robolectric.buildActivity(MainActivity::class.java).also {
        if (permission) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        if (location) shadowOf(app.getSystemService(LocationManager::class.java))
                .simulateLocation(Location("gps").apply { latitude = 48.1; longitude = 11.6; time = 1 })
    }

    /**
     * setup runs create, start and resume. The idle then delivers what those steps posted, such as
     * the map and the last location.
     */
    private fun start(permission: Boolean = true, location: Boolean = true) =
            launch(permission, location).setup().get().also { looper.idle() }

    private fun pass(seconds: Long) = looper.idleFor(Duration.ofSeconds(seconds))

    private fun send(type: Int, vararg values: Float) = sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).build())

    // Device held upright: the world's north is the device's z axis
    private fun feed(north: Float) {
        send(Sensor.TYPE_ACCELEROMETER, 0f, 9.8f, 0f)
        send(Sensor.TYPE_MAGNETIC_FIELD, 0f, -40f, north)
    }

    // One sample every 15 s, then the end of the five minutes
    private fun run(vararg norths: Float) {
        // Samples arrive 15 s apart, so four values fill the first minute. The closing pass(300)
        // always runs past the end of the five minutes, which lets the verdict test's empty call
        // still reach a verdict.
        for (north in norths) {
            pass(15)
            feed(north)
        }
        pass(300)
    }

    /**
     * Reads the activity's private dataRecordsList by reflection; renaming that field or changing
     * its element type breaks every test that counts samples.
     */
    @Suppress("UNCHECKED_CAST")
    private fun samples(a: MainActivity) =
            MainActivity::class.java.getDeclaredField("dataRecordsList").apply { isAccessible = true }.get(a) as List<Float>

    private fun map(a: MainActivity): GoogleMap {
        var map: GoogleMap? = null
        (a.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        looper.idle()
        return map!!
    }

    private fun color(vararg ids: Int) = ids.map { app.getColor(it) }

    private fun lastLog(tag: String) = ShadowLog.getLogsForTag(tag).last().msg

    /**
     * Gives the status text, the countdown's visibility and the retry button's visibility, in that
     * order; most tests compare this triple to pin down the screen's state.
     */
    private fun MainActivity.screen() =
            listOf(status_text.text.toString(), valTimeRemaining.visibility, retryButton.visibility)

    private fun MainActivity.rings() =
            listOf(mapInnerCircle.strokeColor, mapInnerCircle.fillColor, mapOuterCircle.strokeColor)

    @Test
    fun startShowsTheScreen() {
        val a = start()
        assertEquals("lightning", a.supportActionBar!!.title)
        assertEquals(listOf(calculating, VISIBLE, GONE), a.screen())
        assertNotNull(MobileAds.appId)
        assertNotNull(a.findViewById<AdView>(R.id.adView).request)
    }

    @Test
    fun permissionIsAskedAndEachAnswerReachesItsCallback() {
        val a = start(permission = false)
        // MainActivity asks with request code 1 and only for fine location; the answers below
        // reuse these arrays.
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(1, asked.requestCode)
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION), asked.requestedPermissions)
        // Simulates one answer. It sets whether the platform would show a rationale and reports
        // the request as refused, where -1 is PERMISSION_DENIED. When a button is given, it clicks
        // it on the dialog that PermissionUtils showed.
        fun answer(rationale: Boolean, button: Int? = null) {
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, rationale)
            a.onRequestPermissionsResult(1, asked.requestedPermissions, intArrayOf(-1))
            if (button != null) ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            looper.idle()
        }

        answer(true, BUTTON_POSITIVE)
        assertEquals("lightning needs your location data. Allow to access location.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // "Ask again" sent a fresh request, so the shadow's last request is a new object.
        assertNotSame(asked, shadowOf(a).lastRequestedPermission)
        answer(true, BUTTON_NEGATIVE)
        assertEquals("DENIED", lastLog("PERMISSION"))
        answer(false)
        assertEquals("NEVER ASK AGAIN", lastLog("PERMISSION"))
        // Once the platform holds the permission, PermissionUtils sees it in its own re-check, so
        // even a refused result ends as GRANTED.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        answer(false)
        assertEquals("GRANTED", lastLog("PERMISSION"))
        assertEquals(5000.0, a.mapInnerCircle.radius, 0.0)

        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        // A second PermissionUtils on the same activity. Fine location is refused with a rationale
        // while coarse location is held, so Cancel reports a partial grant with coarse location
        // alone.
        PermissionUtils(a).apply {
            checkPermission(arrayListOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), "", 2)
            onRequestPermissionsResult(2, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(-1))
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick()
        looper.idle()
        assertEquals("GRANTED", lastLog("PERMISSION PARTIALLY"))
    }

    @Test
    fun mapShowsTheLastKnownPlaceWithTwoCircles() {
        val a = start()
        val map = map(a)
        val place = LatLng(48.1, 11.6)
        assertFalse(map.uiSettings.isAllGesturesEnabled)
        assertEquals(listOf(place, 10f, "My Location"), listOf(map.camera!!.target, map.camera!!.zoom, map.markers.single().title))
        assertEquals(color(R.color.blue, R.color.light_blue, R.color.blue), a.rings())
        assertEquals(listOf(place, 5000.0, place, 15000.0, 20f), with(a) {
            listOf(mapInnerCircle.center, mapInnerCircle.radius, mapOuterCircle.center, mapOuterCircle.radius, mapOuterCircle.strokeWidth)
        })
    }

    @Test
    fun withoutALastLocationNothingIsDrawnNoAdOpensAndNoVerdictShows() {
        val a = start(location = false)
        assertTrue(map(a).markers.isEmpty())
        // No circle was ever made without a fix, so reading the property fails.
        assertTrue(runCatching { a.mapInnerCircle }.isFailure)
        run(10f, 10f, 10f, 10f)
        // Without circles the ad screen never opens. Once the run ends, retry shows, but the
        // status keeps its calculating text.
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals(listOf(calculating, GONE, VISIBLE), a.screen())
    }

    @Test
    fun adScreenOpensTwoSecondsAfterTheCircles() {
        // Created only: the circles are drawn as soon as the looper runs, with no time passing
        val a = launch().create().get()
        looper.idle()
        assertNotNull(a.mapInnerCircle)
        // The ad activity starts exactly 2000 ms after the circles: nothing at 1999 ms, then the
        // intent at 2000 ms.
        looper.idleFor(Duration.ofMillis(1999))
        assertNull(shadowOf(a).nextStartedActivity)
        looper.idleFor(Duration.ofMillis(1))
        val ad = Robolectric.buildActivity(RnsnAdActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        assertNotNull(ad.findViewById<AdView>(R.id.adView).request)
    }

    @Test
    fun countdownTicksAndOneSampleIsTakenEvery15sFromTheNextMagneticEvent() {
        val a = start()
        // No sensor events arrive in the first 175 s, so nothing is recorded before the 30.
        pass(175)
        assertEquals("02:04", a.valTimeRemaining.text.toString())
        feed(30f)
        // The 50 is sent in the same instant as the 30 and is not recorded, because only the first
        // magnetic event after a sample falls due is kept.
        feed(50f)
        // Events every second for 130 s still yield one sample per 15 s, nine in all.
        repeat(130) {
            pass(1)
            feed(90f)
        }
        assertEquals(listOf(30) + List(9) { 90 }, samples(a).map { Math.round(it) })
    }

    // 4+ samples above 85 win over 4+ below 65; anything else, thresholds included, means danger
    @Test
    fun verdictFollowsTheSamples() {
        // Each case starts its own activity and feeds the given norths 15 s apart. It then checks
        // the text, the card and ring colours, the outer ring's width, and that the status icon
        // shows only with the danger ring.
        fun check(card: Int, text: String, ring: Int, width: Float, vararg norths: Float) {
            val a = start()
            run(*norths)
            assertEquals(listOf(text, GONE, VISIBLE), a.screen())
            assertEquals(color(card, ring), listOf(a.status_card.cardBackgroundColor.defaultColor, a.mapInnerCircle.strokeColor))
            assertEquals(width, a.mapOuterCircle.strokeWidth)
            assertEquals(ring == R.color.status_danger, a.status_icon.visibility == VISIBLE)
        }
        // Four samples below 65 and none above 85 give the safe verdict.
        check(R.color.safe, "You are SAFE!\nNo Lightning warning!", R.color.status_good, 20f, 10f, 10f, 10f, 10f)
        // Four samples above 85 and four below 65 together give the error verdict, and the ring
        // stays blue.
        check(R.color.warning, "Error! We are not getting valid lightning data...\nPlease try again...", R.color.blue, 20f,
                90f, 10f, 90f, 10f, 90f, 10f, 90f, 10f)
        // Fourteen samples, but 85 and 65 count on neither side and each side stops at three, so
        // the verdict is danger.
        check(R.color.status_danger, danger, R.color.status_danger, 30f,
                85f, 85f, 85f, 85f, 65f, 65f, 65f, 65f, 90f, 90f, 90f, 10f, 10f, 10f)
        check(R.color.status_danger, danger, R.color.status_danger, 30f)
    }

    @Test
    fun retryStartsANewRunWithBlueCircles() {
        val a = start()
        run(10f, 10f, 10f, 10f)
        a.retryButton.performClick()
        assertEquals(color(R.color.blue, R.color.light_blue, R.color.blue), a.rings())
        assertEquals(listOf(calculating, VISIBLE, GONE), a.screen())
        assertTrue(samples(a).isEmpty())
    }

    @Test
    fun pauseDropsTheRunAndResumeStartsANewOne() {
        val controller = launch().setup()
        val a = controller.get()
        pass(15)
        feed(10f)
        // Pausing unregisters the sensor listener. The five minutes then pass without a verdict,
        // and both the countdown and retry stay hidden.
        controller.pause()
        assertFalse(sensors.hasListener(a))
        pass(300)
        assertEquals(listOf(calculating, GONE, GONE), a.screen())
        // Resuming registers the listener again and starts over with none of the samples from
        // before the pause.
        controller.resume()
        assertTrue(sensors.hasListener(a))
        assertTrue(samples(a).isEmpty())
        assertEquals(listOf(calculating, VISIBLE, GONE), a.screen())
        controller.pause().stop()
        assertFalse(sensors.hasListener(a))
    }

    @Test
    fun locationUpdatesAreAskedOfTheProvidersTheDeviceHas() {
        val controller = launch()
        val manager = shadowOf(controller.get().getSystemService(LocationManager::class.java))
        // The gps provider is removed before setup, so network is the only provider the activity
        // can find.
        manager.removeProvider("gps")
        controller.setup()
        assertEquals(1, manager.getLocationUpdateListeners("network").size)
        assertTrue(manager.getLocationUpdateListeners("gps").isEmpty())
        controller.pause().stop().destroy()
        assertTrue(manager.getLocationUpdateListeners("network").isEmpty())
    }

    @Test
    fun withoutThePermissionTheSecurityExceptionIsCaught() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // The proxy answers every ILocationManager call with null; it only serves to construct the
        // LocationManager below.
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ILocationManager::class.java)) { _, _, _ -> null }
        val refusing = object : LocationManager(app, service as ILocationManager) {
            override fun requestLocationUpdates(provider: String, minTime: Long, minDistance: Float, listener: LocationListener) =
                    throw SecurityException()
        }
        // Installed as the activity's location service before setup, so the activity reaches the
        // throwing requestLocationUpdates; the test passes only if the exception is caught and
        // logged.
        Shadow.extract<ShadowContextImpl>(controller.get().baseContext).setSystemService(Context.LOCATION_SERVICE, refusing)
        controller.setup()
        assertEquals("Security Exception, no location available", lastLog("MainActivity"))
    }
}
