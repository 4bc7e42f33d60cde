/*
 * Dashboard screen that shows the photo-overlay settings as switch images and two colour radio
 * buttons, saves every tap, and opens CaptureScreen only once the location check passes. All
 * settings live in the preference file "TIMESTAMP_GPS_CAMERA_PREFERENCES": setData reads them on
 * start, onClick writes them with CreatePreferences followed by SavePreferences, and refreshSwitch
 * redraws the matching image. onCreate enables the camera button only when all five runtime
 * permissions are held, and onRequestPermissionsResult updates it after each prompt. Tapping the
 * camera with GPS data on runs checkGPSLocation, whose dialog sends the user to system location
 * settings; onActivityResult then re-runs the check with different flags.
 */
package com.dranerel.GPSFieldCamera.Activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton

import com.common.view.CButtonView
import com.dranerel.GPSFieldCamera.Global.Global
import com.dranerel.GPSFieldCamera.Global.SharedPreference
import com.dranerel.GPSFieldCamera.Global.StaticDataUtility
import com.dranerel.GPSFieldCamera.R
import kotlinx.android.synthetic.main.activity_dash_board_screen.*

class DashBoardScreen : BaseActivity(), View.OnClickListener {
    private val TAG = DashBoardScreen::class.java.simpleName
    // Holds the activity itself; it is used for preference access, dialogs and the location
    // service, all of which run only after onCreate.
    private val context: Context = this


    // The five listed permissions are checked at runtime in checkRequiredPermission, not here.
    @SuppressLint("MissingPermission")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set first, because every later step touches views from it, and
        // checkRequiredPermission sets btnOpenCamera's enabled state.
        setContentView(R.layout.activity_dash_board_screen)
        setSupportActionBar(toolBar)
        setWidgetOperations()
        setData()
        checkRequiredPermission()
    }

    // The activity is the single listener for all nine views; onClick tells them apart by view id.
    private fun setWidgetOperations() {
        btnOpenCamera.setOnClickListener(this)
        ivGPSData.setOnClickListener(this)
        ivLocation.setOnClickListener(this)
        ivDate.setOnClickListener(this)
        ivTime.setOnClickListener(this)
        ivTemperature.setOnClickListener(this)
        ivPressure.setOnClickListener(this)
        rbColorWhite.setOnClickListener(this)
        rbColorBlack.setOnClickListener(this)
    }

    // Only displays stored values and writes nothing. A missing key shows white text, GPS data,
    // location, date and time as ON, and temperature and pressure as OFF; onClick treats a missing
    // key the same way, so the first tap always flips the shown state.
    private fun setData() {

        if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fColor") != null) {
            // Any stored colour other than "#ffffff" is shown as black, e.g. a value of "#000000"
            // or anything unexpected checks rbColorBlack.
            if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fColor") == "#ffffff") {
                rbColorBlack.isChecked = false
                rbColorWhite.isChecked = true
            } else {
                rbColorBlack.isChecked = true
                rbColorWhite.isChecked = false
            }
        } else {
            rbColorBlack.isChecked = false
            rbColorWhite.isChecked = true
        }


        if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fGPSData") != null) {
            // Anything stored other than the exact string "ON" is shown as OFF.
            if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fGPSData") == "ON") {
                refreshSwitch(ivGPSData, "ON")
            } else {
                refreshSwitch(ivGPSData, "OFF")
            }
        }else{
            refreshSwitch(ivGPSData, "ON")
        }

        if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fLocation") != null) {
            if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fLocation") == "ON") {
                refreshSwitch(ivLocation, "ON")
            } else {
                refreshSwitch(ivLocation, "OFF")
            }
        } else{
            refreshSwitch(ivLocation, "ON")
        }

        if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fDate") != null) {
            if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fDate") == "ON") {
                refreshSwitch(ivDate, "ON")
            } else {
                refreshSwitch(ivDate, "OFF")
            }
        } else{
            refreshSwitch(ivDate, "ON")
        }

        if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fTime") != null) {
            if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fTime") == "ON") {
                refreshSwitch(ivTime, "ON")
            } else {
                refreshSwitch(ivTime, "OFF")
            }
        } else{
            refreshSwitch(ivTime, "ON")
        }

        if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fTemperature") != null) {
            if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fTemperature") == "ON") {
                refreshSwitch(ivTemperature, "ON")
            } else {
                refreshSwitch(ivTemperature, "OFF")
            }
        } else{
            // Temperature and pressure default to OFF, unlike the four switches above.
            refreshSwitch(ivTemperature, "OFF")
        }

        if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fPressure") != null) {
            if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fPressure") == "ON") {
                refreshSwitch(ivPressure, "ON")
            } else {
                refreshSwitch(ivPressure, "OFF")
            }
        } else{
            refreshSwitch(ivPressure, "OFF")
        }
    }

    // Maps a status string to a drawable, with no stored state of its own; any status other than
    // "ON", including a misspelt one, draws the off image.
    private fun refreshSwitch(imageView: ImageView, status: String) {
        if (status == "ON") {
            imageView.setImageDrawable(resources.getDrawable(R.drawable.switch_on))
        } else {
            imageView.setImageDrawable(resources.getDrawable(R.drawable.switch_off))
        }
    }

    //region Check the Access Permission
    private fun checkRequiredPermission() {
        // Camera, storage read and write, and fine and coarse location are all needed before the
        // camera button is enabled.
        val permissionDataSet = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        if (Global.hasPermissions(context, permissionDataSet)) {
            btnOpenCamera.isEnabled = true
        } else {
            btnOpenCamera.isEnabled = false
            // Runtime requests exist only from Android M. Below it, no prompt is shown and the
            // button stays disabled whenever hasPermissions answers false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val permission = ArrayList<String>()
                // Only permissions not yet granted are requested; the answer arrives in
                // onRequestPermissionsResult under the same request code.
                for (value in permissionDataSet) {
                    if (checkSelfPermission(value) != PackageManager.PERMISSION_GRANTED) {
                        permission.add(value)
                    }
                }
                requestPermissions(permission.toTypedArray(), StaticDataUtility.REQUEST_PERMISSION)
            }
        }
    }
    //endregion

    override fun onClick(view: View?) {
        // view is force-unwrapped, so a null view throws instead of being ignored.
        when (view!!.id) {
            R.id.btnOpenCamera -> {
                // A missing fGPSData key is treated as ON, matching the default shown by setData,
                // so the location check runs.
                if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fGPSData") != null) {
                    if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fGPSData") == "ON") {
                        checkGPSLocation(false, true)
                    } else {
                        // With GPS data OFF the photo needs no provider, so the camera opens as is.
                        startNewActivity(Intent(this, CaptureScreen::class.java))
                    }
                } else {
                    checkGPSLocation(false, true)
                }
            }

            // Turning GPS data ON also turns location ON, and turning location OFF (below) also
            // turns GPS data OFF. Together these taps keep GPS data from showing ON while location
            // is OFF.
            R.id.ivGPSData -> {
                if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fGPSData") != null) {
                    if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fGPSData") == "ON") {
                        SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                        SharedPreference.SavePreferences("fGPSData", "OFF")
                        refreshSwitch(ivGPSData, "OFF")
                    } else {
                        SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                        SharedPreference.SavePreferences("fGPSData", "ON")
                        refreshSwitch(ivGPSData, "ON")

                        // CreatePreferences is repeated before the second write, as it is before
                        // every other write in this class.
                        SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                        SharedPreference.SavePreferences("fLocation", "ON")
                        refreshSwitch(ivLocation, "ON")
                    }
                } else {
                    // No stored value means the switch was shown ON by default, so the first tap
                    // writes OFF.
                    SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                    SharedPreference.SavePreferences("fGPSData", "OFF")
                    refreshSwitch(ivGPSData, "OFF")
                }
            }

            R.id.ivLocation -> {
                if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fLocation") != null) {
                    if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fLocation") == "ON") {
                        SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                        SharedPreference.SavePreferences("fLocation", "OFF")

                        // This second write relies on the CreatePreferences call two lines up,
                        // since no new one is made before it.
                        SharedPreference.SavePreferences("fGPSData", "OFF")

                        refreshSwitch(ivLocation, "OFF")

                        refreshSwitch(ivGPSData, "OFF")
                    } else {
                        SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                        SharedPreference.SavePreferences("fLocation", "ON")
                        refreshSwitch(ivLocation, "ON")
                    }
                } else {
                    // A missing fLocation key was shown as ON, so this tap turns both location and
                    // GPS data OFF, the same as the stored ON case.
                    SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                    SharedPreference.SavePreferences("fLocation", "OFF")

                    SharedPreference.SavePreferences("fGPSData", "OFF")

                    refreshSwitch(ivLocation, "OFF")

                    refreshSwitch(ivGPSData, "OFF")
                }
            }

            R.id.ivDate -> {
                if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fDate") != null) {
                    if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fDate") == "ON") {
                        SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                        SharedPreference.SavePreferences("fDate", "OFF")
                        refreshSwitch(ivDate, "OFF")
                    } else {
                        SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                        SharedPreference.SavePreferences("fDate", "ON")
                        refreshSwitch(ivDate, "ON")
                    }
                } else {
                    // Date, like time below, defaults to ON, so a missing key becomes OFF on the
                    // first tap.
                    SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                    SharedPreference.SavePreferences("fDate", "OFF")
                    refreshSwitch(ivDate, "OFF")
                }
            }

            R.id.ivTime -> {
                if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fTime") != null) {
                    if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fTime") == "ON") {
                        SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                        SharedPreference.SavePreferences("fTime", "OFF")
                        refreshSwitch(ivTime, "OFF")
                    } else {
                        SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                        SharedPreference.SavePreferences("fTime", "ON")
                        refreshSwitch(ivTime, "ON")
                    }
                } else {
                    SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                    SharedPreference.SavePreferences("fTime", "OFF")
                    refreshSwitch(ivTime, "OFF")
                }
            }

            R.id.ivPressure -> {
                if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fPressure") != null) {
                    if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fPressure") == "ON") {
                        SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                        SharedPreference.SavePreferences("fPressure", "OFF")
                        refreshSwitch(ivPressure, "OFF")
                    } else {
                        SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                        SharedPreference.SavePreferences("fPressure", "ON")
                        refreshSwitch(ivPressure, "ON")
                    }
                } else {
                    // Pressure and temperature default to OFF, so a missing key becomes ON on the
                    // first tap.
                    SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                    SharedPreference.SavePreferences("fPressure", "ON")
                    refreshSwitch(ivPressure, "ON")
                }
            }

            R.id.ivTemperature -> {
                if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fTemperature") != null) {
                    if (SharedPreference.GetPreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES", "fTemperature") == "ON") {
                        SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                        SharedPreference.SavePreferences("fTemperature", "OFF")
                        refreshSwitch(ivTemperature, "OFF")
                    } else {
                        SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                        SharedPreference.SavePreferences("fTemperature", "ON")
                        refreshSwitch(ivTemperature, "ON")
                    }
                } else {
                    SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                    SharedPreference.SavePreferences("fTemperature", "ON")
                    refreshSwitch(ivTemperature, "ON")
                }
            }

            // The colour is saved as a hex string, and setData compares it against "#ffffff"
            // exactly. Both radio buttons are set by hand here instead of relying on a RadioGroup.
            R.id.rbColorWhite -> {
                SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                SharedPreference.SavePreferences("fColor", "#ffffff")
                rbColorBlack.isChecked = false
                rbColorWhite.isChecked = true
            }

            R.id.rbColorBlack -> {
                SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                SharedPreference.SavePreferences("fColor", "#000000")
                rbColorBlack.isChecked = true
                rbColorWhite.isChecked = false
            }
        }
    }

    // isForCheck chooses what happens when no provider is on: false shows the dialog, true
    // silently turns GPS data OFF. isForRedirect chooses what happens when a provider is on: true
    // opens CaptureScreen, false turns GPS data ON. The camera button calls (false, true) and the
    // return from settings calls (true, false).
    private fun checkGPSLocation(isForCheck: Boolean, isForRedirect: Boolean) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gpsEnabled = false
        var networkEnabled = false
        // Each provider is queried in its own try, so an exception from one leaves only that flag
        // false and the other is still checked.
        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Either provider being enabled is enough; e.g. GPS off but network location on goes
        // straight to the else branch.
        if (!gpsEnabled && !networkEnabled) {
            if (!isForCheck) {
                val dialog = AlertDialog.Builder(context)
                dialog.setMessage("GPS network not enabled..!")
                dialog.setPositiveButton("Turn GPS ON") { dialogInterface, which ->
                    val myIntent =
                        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    // REQUEST_GPS is matched in onActivityResult so the providers are checked
                    // again when the user returns.
                    startActivityForResult(myIntent, StaticDataUtility.REQUEST_GPS)
                }
                // Cancel only closes the dialog, so the capture screen is not opened.
                dialog.setNegativeButton("Cancel") { dialogInterface, which ->
                }

                dialog.show()
            } else {
                // Reached after returning from settings with both providers still off. GPS data is
                // switched OFF, so the next camera tap opens CaptureScreen without the check.
                SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                SharedPreference.SavePreferences("fGPSData", "OFF")
                refreshSwitch(ivGPSData, "OFF")
            }
        } else {
            if (isForRedirect) {
                // This branch opens CaptureScreen only when the user taps the camera button with a
                // location provider available.
                startNewActivity(Intent(this, CaptureScreen::class.java))
            } else {
                SharedPreference.CreatePreferences(context, "TIMESTAMP_GPS_CAMERA_PREFERENCES")
                // Reached after returning from settings with a provider now on: GPS data is
                // confirmed ON, but the camera is not opened, so the user taps it again.
                SharedPreference.SavePreferences("fGPSData", "ON")
                refreshSwitch(ivGPSData, "ON")
            }
        }
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // REQUEST_PERMISSION matches the request made in checkRequiredPermission and the re-request
        // below.
        if (requestCode == StaticDataUtility.REQUEST_PERMISSION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val permission = ArrayList<String>()
                var toCheck = true
                // Permission state is read again with checkSelfPermission rather than taken from
                // grantResults. Anything still missing is requested again with the same code, so
                // the prompt repeats until all are held, except what is denied for good: the
                // platform answers that at once, and asking again would loop. An interrupted
                // request comes back with no permissions and holds none, so the button stays off.
                for (value in permissions) {
                    // A permission denied for good still sets toCheck to false without being
                    // re-added. For example, CAMERA denied with a rationale available is asked
                    // again, while a location permission denied for good leaves the button
                    // disabled with no new prompt.
                    if (checkSelfPermission(value) != PackageManager.PERMISSION_GRANTED) {
                        if (shouldShowRequestPermissionRationale(value)) {
                            permission.add(value)
                        }
                        toCheck = false
                    }
                }
                // The button is enabled only when every permission in this reply is now held.
                // Permissions granted in an earlier round are not rechecked here.
                if (!toCheck || permissions.isEmpty()) {
                    btnOpenCamera.isEnabled = false
                    if (permission.isNotEmpty()) {
                        requestPermissions(permission.toTypedArray(), StaticDataUtility.REQUEST_PERMISSION)
                    }
                } else {
                    btnOpenCamera.isEnabled = true
                }
            }
        }
        // The base class is still called after the local handling, whatever the request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // Only REQUEST_GPS is handled; other request codes reach only the base class.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            StaticDataUtility.REQUEST_GPS -> {
                // The return from location settings re-checks the providers with isForCheck true,
                // so no second dialog appears, and with isForRedirect false, so the camera is not
                // opened automatically.
                checkGPSLocation(true, false)
            }
        }
    }
}
