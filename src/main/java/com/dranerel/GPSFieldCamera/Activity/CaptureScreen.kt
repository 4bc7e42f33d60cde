/*
 * Opens the device's camera app to take a photo, then stamps chosen lines of text onto that photo.
 * openCamera creates a timestamped file and passes it to the camera through a FileProvider URI.
 * When the camera returns RESULT_OK, stampPhoto runs on a worker thread. It reads the dashboard's
 * switches, looks up only the location, place and weather those switches need, draws the lines at
 * the bottom-left and overwrites the same file. Only the last step goes back to the UI thread,
 * where it sets stampLines and shows the result. The photoFile path is the one piece of state that
 * must survive from the camera request to its result.
 */
package com.dranerel.GPSFieldCamera.Activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider

import com.dranerel.GPSFieldCamera.Global.Global
import com.dranerel.GPSFieldCamera.Global.SharedPreference
import com.dranerel.GPSFieldCamera.Global.StaticDataUtility
import com.dranerel.GPSFieldCamera.Global.Typefaces
import com.dranerel.GPSFieldCamera.R
import kotlinx.android.synthetic.main.activity_capture_screen.*
import org.json.JSONObject

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

/**
 * Takes a photo with the device's camera app and stamps on it the fields that the dashboard
 * switched ON, in the colour it chose.
 */
class CaptureScreen : BaseActivity() {

    /**
     * Set by openCamera or restored in onCreate. onActivityResult finishes the screen if this is
     * still null.
     */
    private var photoFile: File? = null

    // The lines stamped on the last photo, set once it is saved.
    var stampLines: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture_screen)
        setSupportActionBar(toolBar)
        initBack()

        // The camera app may outlive this screen, so the photo's path is kept across recreation.
        val savedPath = savedInstanceState?.getString("photoFile")
        // A restored path means the camera was already started, so it is not opened a second time.
        if (savedPath != null) {
            photoFile = File(savedPath)
        } else {
            openCamera()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("photoFile", photoFile?.path)
    }

    private fun openCamera() {
        // Uses the app's own external Pictures folder. mkdirs creates it on first use and does
        // nothing once it exists.
        val folder = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        folder.mkdirs()
        val file = File(folder, "IMG_" + Global.getCurrentDateTime("yyyyMMdd_HHmmss") + ".jpg")
        photoFile = file

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The authority has to match the app's declared FileProvider. The write-permission flag
        // lets the camera app write into this private file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "$packageName.fileprovider", file))
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startNewActivityForResult(intent, StaticDataUtility.REQUEST_START_CAMERA)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == StaticDataUtility.REQUEST_START_CAMERA) {
            val file = photoFile
            // A cancelled capture, or a result arriving with no file, closes the screen and goes
            // back to the previous one.
            if (resultCode == Activity.RESULT_OK && file != null) {
                // Location, place and weather lookups block, so they run off the main thread.
                Thread { stampPhoto(file) }.start()
            } else {
                finish()
            }
        }
    }

    /**
     * An unset key falls back to its default, so a switch the dashboard never stored still has a
     * state here.
     */
    private fun isOn(key: String, default: String): Boolean {
        return (SharedPreference.GetPreferences(this, StaticDataUtility.PREFERENCE_NAME, key) ?: default) == "ON"
    }

    private fun stampPhoto(file: File) {
        // Date and time are read later with the same defaults: GPS data, location, date and time
        // default to ON, while temperature and pressure default to OFF.
        val gpsData = isOn(StaticDataUtility.fGPSData, "ON")
        val showLocation = isOn(StaticDataUtility.fLocation, "ON")
        val temperature = isOn(StaticDataUtility.fTemperature, "OFF")
        val pressure = isOn(StaticDataUtility.fPressure, "OFF")
        val color = SharedPreference.GetPreferences(this, StaticDataUtility.PREFERENCE_NAME, StaticDataUtility.fColor)
                ?: StaticDataUtility.colorWhite

        // The location is needed for the coordinates and also as input to the place lookup, which
        // the place and weather lines depend on.
        val location = if (gpsData || showLocation || temperature || pressure) lastLocation() else null
        val address = if (location != null && (showLocation || temperature || pressure)) placeOf(location) else null
        // Prefers the locality for the weather query and falls back to the first address line.
        // Weather is looked up only when a place was found.
        val place = address?.locality ?: address?.getAddressLine(0)
        val weather = if (place != null && (temperature || pressure)) weatherOf(place) else null

        // The lines are added in a fixed order, top to bottom: address, date, time, temperature,
        // pressure, coordinates. A field that is on but has no data is simply left out.
        val lines = ArrayList<String>()
        if (showLocation && place != null) {
            lines.add(address?.getAddressLine(0) ?: place)
        }
        if (isOn(StaticDataUtility.fDate, "ON")) {
            lines.add(Global.getCurrentDateTime("dd MMM yyyy"))
        }
        if (isOn(StaticDataUtility.fTime, "ON")) {
            lines.add(Global.getCurrentTime())
        }
        if (temperature && weather != null) {
            lines.add("Temperature: " + weather.getString("temp") + " °C")
        }
        if (pressure && weather != null) {
            lines.add("Pressure: " + weather.getString("pressure") + " hPa")
        }
        if (gpsData && location != null) {
            // Locale.ENGLISH keeps a decimal point in every locale. For example, 18.52043 becomes
            // "18.520430".
            lines.add(String.format(Locale.ENGLISH, "Lat: %.6f, Long: %.6f", location.latitude, location.longitude))
        }

        val photo = BitmapFactory.decodeFile(file.path)
        if (photo == null) {
            // Returns without setting stampLines, so it stays null for this photo.
            runOnUiThread { showToast("The photo could not be read") }
            return
        }
        val stamped = drawLines(photo, lines, Color.parseColor(color))
        // Overwrites the camera's file in place as a JPEG at quality 90.
        FileOutputStream(file).use { stamped.compress(Bitmap.CompressFormat.JPEG, 90, it) }

        runOnUiThread {
            // Set only after the file has been rewritten, so a non-null value means the stamped
            // photo is on disk.
            stampLines = lines
            ivPhoto.setImageBitmap(stamped)
            showCustomToast("Photo saved to " + file.path)
        }
    }

    // The text size follows the photo's size, so the lines read alike at any resolution.
    private fun drawLines(photo: Bitmap, lines: List<String>, color: Int): Bitmap {
        // Decoded bitmaps may be immutable, and a Canvas needs a mutable bitmap, so the photo is
        // copied first.
        val bitmap = photo.copy(Bitmap.Config.ARGB_8888, true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        paint.typeface = Typefaces.Bold(this)
        paint.textSize = Math.min(bitmap.width, bitmap.height) / 25f

        val margin = paint.textSize / 2
        val lineHeight = paint.textSize * 1.25f
        // The first baseline is placed so the last line's descent ends one margin above the bottom
        // edge. For example, for 640×480 the size is 19.2 px, the margin 9.6 px and the line step
        // 24 px, so with four lines the first baseline is at 480 − 9.6 − descent − 72.
        var baseline = bitmap.height - margin - paint.descent() - (lines.size - 1) * lineHeight
        val canvas = Canvas(bitmap)
        for (line in lines) {
            canvas.drawText(line, margin, baseline, paint)
            baseline += lineHeight
        }
        return bitmap
    }

    @SuppressLint("MissingPermission")
    private fun lastLocation(): Location? {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Asks only for cached fixes, GPS first and then network, and never requests a new one.
        // The result is null when neither provider has a fix.
        return lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
    }

    private fun placeOf(location: Location): Address? {
        return try {
            // Takes the first of at most one match. An IOException from the geocoder, or no match
            // at all, gives null.
            Geocoder(this, Locale.getDefault()).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    // The "main" object of the weather service's answer, or null when it has none for the place.
    private fun weatherOf(place: String): JSONObject? {
        return try {
            // The place is URL-encoded into the API's format string, and the key is appended as
            // the appid parameter.
            val url = URL(String.format(StaticDataUtility.WEATHER_API, URLEncoder.encode(place, "UTF-8")) +
                    "&appid=" + StaticDataUtility.WEATHER_API_KEY)
            val connection = url.openConnection() as HttpURLConnection
            // Timeouts of 10 s for connecting and for reading keep the worker thread from waiting
            // without limit.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                JSONObject(connection.inputStream.bufferedReader().readText()).getJSONObject("main")
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
