/*
 * Gives tests the Robolectric application and launches DashBoardScreen from the manifest's launch
 * intent after setting permissions and location providers as asked. It also reads saved settings
 * from the app's preference file and runs queued main-looper work, which tests call after actions
 * that post to the main thread.
 */
package com.dranerel.GPSFieldCamera

import android.Manifest
import android.location.LocationManager
import android.os.Looper
import com.dranerel.GPSFieldCamera.Activity.DashBoardScreen
import com.dranerel.GPSFieldCamera.Global.SharedPreference
import com.dranerel.GPSFieldCamera.Global.StaticDataUtility
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app from the manifest's launcher, with the permissions and providers a test asks for. */
object TestApp {

    /**
     * SharedHelpersTest grants copyOf(4) of this array, so coarse location must stay last for that
     * test to leave out exactly it.
     */
    val PERMISSIONS = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    val app get() = RuntimeEnvironment.getApplication()

    /**
     * With granted false nothing is revoked, so permissions granted earlier in the same test still
     * hold.
     */
    fun start(granted: Boolean = true, providerOn: Boolean = true): DashBoardScreen {
        if (granted) shadowOf(app).grantPermissions(*PERMISSIONS)
        setProviders(providerOn)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(DashBoardScreen::class.java, launch).setup().get()
    }

    fun setProviders(on: Boolean) {
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)
    }

    /**
     * Gives null when the key was never saved or has been removed.
     */
    fun setting(key: String): String? = SharedPreference.GetPreferences(app, StaticDataUtility.PREFERENCE_NAME, key)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
