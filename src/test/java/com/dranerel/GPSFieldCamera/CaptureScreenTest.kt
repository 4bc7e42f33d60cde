/*
 * Runs the capture screen end to end in Robolectric with native graphics, so the drawn text can be
 * checked pixel by pixel. A shadow Geocoder answers with a place the test chooses, and a local
 * weather process started once for the class answers the weather requests. openCamera stores the
 * dashboard switches and opens the capture screen from the dashboard. takePhoto then plays the
 * camera app: it writes a grey JPEG to the screen's output URI, returns RESULT_OK and waits until
 * stampLines is set. The tests compare the stamped lines and count dark and bright pixels to check
 * which colour was used.
 */
package com.dranerel.GPSFieldCamera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import com.dranerel.GPSFieldCamera.Activity.CaptureScreen
import com.dranerel.GPSFieldCamera.Global.SharedPreference
import com.dranerel.GPSFieldCamera.Global.StaticDataUtility
import kotlinx.android.synthetic.main.activity_capture_screen.ivPhoto
import kotlinx.android.synthetic.main.activity_dash_board_screen.btnOpenCamera
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.net.Socket
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CaptureScreenTest.PlaceGeocoder::class])
class CaptureScreenTest {

    /** The device's geocoder: answers every location with the test's place. */
    @Implements(Geocoder::class)
    class PlaceGeocoder {
        companion object {
            var place: Address? = null
        }

        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = listOfNotNull(place)
    }

    companion object {
        private var weather: Process? = null

        // The weather service's stand-in, started with the README's command.
        @BeforeClass @JvmStatic
        fun startWeatherService() {
            // Launches a separate JVM on port 8089 that shares this console. The tests expect it
            // to answer Pune with 24.5 °C and 1012 hPa and to have no weather for Atlantis.
            weather = ProcessBuilder("java", "stubs/WeatherServer.java", "8089").inheritIO().start()
            // Polls the port up to 150 times, 200 ms apart (about 30 s), and returns as soon as a
            // connection succeeds.
            for (i in 1..150) {
                try {
                    Socket("127.0.0.1", 8089).close()
                    return
                } catch (e: java.io.IOException) {
                    Thread.sleep(200)
                }
            }
        }

        @AfterClass @JvmStatic
        fun stopWeatherService() {
            weather?.destroy()
        }
    }

    // The file provider keeps its folders for the process; each test here has folders of its own.
    @Before
    fun forgetProviderFolders() {
        // sCache is a private static field, so it is made accessible and read with a null
        // receiver.
        val cache = FileProvider::class.java.getDeclaredField("sCache")
        cache.isAccessible = true
        (cache.get(null) as HashMap<*, *>).clear()
    }

    private fun address(locality: String) = Address(Locale.ENGLISH).apply {
        this.locality = locality
        setAddressLine(0, "Shivaji Nagar, $locality")
    }

    /**
     * Fixed coordinates, so the stamped line can be compared exactly as "Lat: 18.520430, Long:
     * 73.856743".
     */
    private fun location() = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 18.52043
        longitude = 73.856743
        time = 1
    }

    /** From the dashboard's Open Camera to the photo that the camera app hands back. */
    private fun openCamera(settings: Map<String, String>, place: Address?, location: Location?): CaptureScreen {
        SharedPreference.CreatePreferences(TestApp.app, StaticDataUtility.PREFERENCE_NAME)
        // The switches are written to the dashboard's preferences before any screen reads them.
        settings.forEach { (key, value) -> SharedPreference.SavePreferences(key, value) }
        PlaceGeocoder.place = place
        val dashboard = TestApp.start()
        if (location != null) {
            // A simulated fix becomes the last known GPS location. Without one, the screen's
            // location lookup finds nothing.
            shadowOf(TestApp.app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        }
        dashboard.btnOpenCamera.performClick()
        // setup runs onCreate with no saved state, which opens the camera right away.
        return Robolectric.buildActivity(CaptureScreen::class.java, shadowOf(dashboard).nextStartedActivity!!).setup().get()
    }

    private fun takePhoto(capture: CaptureScreen): Pair<Uri, IntArray> {
        val camera = shadowOf(capture).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        assertEquals(StaticDataUtility.REQUEST_START_CAMERA, camera.requestCode)
        val uri = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val grey = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        grey.eraseColor(Color.GRAY)
        // Writes the grey frame through the FileProvider URI, just as a camera app would before
        // returning.
        capture.contentResolver.openOutputStream(uri)!!.use { grey.compress(Bitmap.CompressFormat.JPEG, 95, it) }

        shadowOf(capture).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        // Stamping runs on a worker thread. This loops up to 300 times, 50 ms apart (about 15 s),
        // and idles the main looper each time so the UI-thread step that sets stampLines can run.
        for (i in 1..300) {
            TestApp.idle()
            if (capture.stampLines != null) break
            Thread.sleep(50)
        }
        // Reads back the file after stamping, so the pixels show the drawn text on the grey
        // background.
        val saved = capture.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        val pixels = IntArray(saved.width * saved.height)
        saved.getPixels(pixels, 0, saved.width, 0, 0, saved.width, saved.height)
        return uri to pixels
    }

    /**
     * Counts pixels whose red, green and blue all pass the test. Mid-grey meets neither the
     * under-40 test nor the over-215 test, so only text pixels are counted.
     */
    private fun count(pixels: IntArray, test: (Int) -> Boolean) = pixels.count { test(Color.red(it)) && test(Color.green(it)) && test(Color.blue(it)) }

    @Test
    fun takesAStampedPhotoWithTheFieldsThatAreOn() {
        val capture = openCamera(mapOf("fTemperature" to "ON", "fPressure" to "ON", "fColor" to "#000000"), address("Pune"), location())
        val (uri, pixels) = takePhoto(capture)

        val lines = capture.stampLines!!
        assertEquals(listOf("Shivaji Nagar, Pune", "Temperature: 24.5 °C", "Pressure: 1012 hPa", "Lat: 18.520430, Long: 73.856743"),
                listOf(lines[0]) + lines.drop(3))
        assertTrue(lines[1], lines[1].matches(Regex("\\d\\d [A-Z][a-z]{2} \\d{4}")))
        assertTrue(lines[2], lines[2].matches(Regex("\\d\\d:\\d\\d")))
        assertTrue(File(capture.getExternalFilesDir("Pictures"), uri.lastPathSegment!!).exists())
        // Black text gives many dark pixels and no bright ones.
        assertTrue(count(pixels) { it < 40 } > 500)
        assertEquals(0, count(pixels) { it > 215 })
        assertTrue(capture.ivPhoto.drawable != null)
    }

    @Test
    fun fieldsThatAreOffAreLeftOutInWhite() {
        val capture = openCamera(mapOf("fLocation" to "OFF", "fTime" to "OFF"), address("Pune"), location())
        val (_, pixels) = takePhoto(capture)
        // Location and time are off, while temperature and pressure are off by default, so only
        // the date and the coordinates are left. The date is dropped before comparing.
        assertEquals(listOf("Lat: 18.520430, Long: 73.856743"), capture.stampLines!!.drop(1))
        // No colour is stored, so the text defaults to white: bright pixels appear and dark ones
        // do not.
        assertTrue(count(pixels) { it > 215 } > 100)
        assertEquals(0, count(pixels) { it < 40 })
    }

    @Test
    fun anUnknownPlaceOrNoLocationLeavesItsLinesOut() {
        val weatherOn = mapOf("fTemperature" to "ON", "fPressure" to "ON", "fDate" to "OFF", "fTime" to "OFF")
        val nowhere = openCamera(weatherOn, address("Pune"), null)
        takePhoto(nowhere)
        // Without a location there is no place lookup, so no address, weather or coordinate lines,
        // and date and time are off.
        assertEquals(emptyList<String>(), nowhere.stampLines)

        val unknown = openCamera(weatherOn, address("Atlantis"), location())
        takePhoto(unknown)
        // A known place with no weather keeps the address and coordinates but drops both weather
        // lines.
        assertEquals(listOf("Shivaji Nagar, Atlantis", "Lat: 18.520430, Long: 73.856743"), unknown.stampLines)
    }

    @Test
    fun aCancelledCameraGoesBackToTheDashboard() {
        val capture = openCamera(emptyMap(), null, null)
        val camera = shadowOf(capture).nextStartedActivityForResult
        shadowOf(capture).receiveResult(camera.intent, Activity.RESULT_CANCELED, null)
        assertTrue(capture.isFinishing)
    }
}
