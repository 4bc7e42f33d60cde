/*
 * Provides standalone helpers used across the app: checking runtime permissions, showing a short
 * toast, formatting the current date and time, and reading the Android ID and the
 * signing-certificate hash. None of the functions share state. Each one that needs system services
 * takes a Context. The date helpers create a new formatter on every call, so no SimpleDateFormat
 * is reused between calls.
 */
package com.dranerel.GPSFieldCamera.Global

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.text.format.DateFormat
import android.util.Base64
import android.widget.Toast

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Global {


    //: Check permission
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean {

        // Starts as true, so the result is true below API 23, where permissions are granted at
        // install time, and also when the array is empty.
        var result = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            for (permission: String in permissions){

                // The && short-circuits, so once one permission is denied, the remaining ones are
                // never checked and the result stays false.
                result = result && ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
            }
        }

        return result
    }

    //: Show short status msg
    fun showShortToast(context: Context, message: String) {

        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }



    //: Get current date time
    fun getCurrentDateTimeInTimeFormat(): String {

        // 'Z' is quoted, so it prints a literal Z, and the time is formatted in UTC to match it.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val currentDateTime = Date()

        return sdf.format(currentDateTime)
    }


    fun getCurrentDateTime(strRequiredFormat: String): String {

        // Uses the device's default time zone, unlike the UTC helper above. Locale.ENGLISH keeps
        // month and day names in English whatever the device language is.
        val sdf = SimpleDateFormat(strRequiredFormat, Locale.ENGLISH)
        val currentDateTime = Date()

        return sdf.format(currentDateTime)
    }



    fun getCurrentTime(): String {

        // The "HH" pattern gives 24-hour time in the device's zone, so 2:05 pm is shown as 14:05.
        return DateFormat.format("HH:mm", Calendar.getInstance().time).toString()
    }



    //: Get current application unique device id
    fun getDeviceId(context: Context) : String {

        var deviceId: String? = ""

        try {
            deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

            // A null or empty ANDROID_ID is replaced with the placeholder text, so the caller
            // always gets a non-empty string.
            deviceId = if (deviceId == null){

                "No DeviceId"

            }else{

                if(deviceId.length > 0) deviceId else "No DeviceId"
            }

        }catch (e: Exception) {

            e.printStackTrace()
            deviceId = "No DeviceId"
        }

        return deviceId.toString()
    }


    //: get keyhash
    fun getKeyHash(context: Context): String? {

        // Stays null if the package has no signatures or the lookup throws.
        var keyhash: String? = null

        try {
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            if (info.signatures.size > 0) {
                val signature = info.signatures[0]
                // The "SHA" algorithm name is SHA-1, and only the first signature is hashed.
                // Base64.DEFAULT adds a trailing newline to the encoded text.
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                keyhash = Base64.encodeToString(md.digest(), Base64.DEFAULT)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return keyhash
    }
}
