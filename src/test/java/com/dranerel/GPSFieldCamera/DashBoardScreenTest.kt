/*
 * Exercises the dashboard screen under Robolectric: its default switches and colour, how tapping
 * switches stores "ON" or "OFF", the coupling between GPS Data and Location, the permission
 * requests, and what Open Camera does depending on the location providers. Each switch's state is
 * read from which drawable its image shows, and each stored value through TestApp.setting. start
 * can begin with permissions not granted or with no location provider on. answer stands in for the
 * platform's permission dialog by delivering a result built from the permissions currently
 * granted.
 */
package com.dranerel.GPSFieldCamera

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.widget.ImageView
import com.dranerel.GPSFieldCamera.Activity.CaptureScreen
import com.dranerel.GPSFieldCamera.Activity.DashBoardScreen
import com.dranerel.GPSFieldCamera.TestApp.setting
import com.dranerel.GPSFieldCamera.TestApp.start
import kotlinx.android.synthetic.main.activity_dash_board_screen.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DashBoardScreenTest {

    /**
     * A switch shows "ON" only when its image was created from switch_on.
     */
    private fun shows(view: ImageView) = if (shadowOf(view.drawable).createdFromResId == R.drawable.switch_on) "ON" else "OFF"

    private fun switches(screen: DashBoardScreen) = with(screen) {
        // The order here is GPS Data, Location, Date, Time, Temperature, Pressure.
        listOf(ivGPSData, ivLocation, ivDate, ivTime, ivTemperature, ivPressure).map { shows(it) }
    }

    @Test
    fun opensOnTheDashboardWithTheDefaults() {
        val launch = TestApp.app.packageManager.getLaunchIntentForPackage(TestApp.app.packageName)!!
        assertEquals(DashBoardScreen::class.java.name, launch.component!!.className)

        val screen = start()
        assertEquals("GPS Field Camera", screen.supportActionBar!!.title)
        assertEquals(listOf("ON", "ON", "ON", "ON", "OFF", "OFF"), switches(screen))
        assertTrue(screen.rbColorWhite.isChecked)
        assertFalse(screen.rbColorBlack.isChecked)
        // The defaults are shown without writing anything to storage.
        assertNull(setting("fGPSData"))
    }

    @Test
    fun tappingASwitchFlipsItsStoredValueAndImage() {
        val screen = start()
        for ((view, key) in listOf(screen.ivDate to "fDate", screen.ivTime to "fTime",
                screen.ivTemperature to "fTemperature", screen.ivPressure to "fPressure")) {
            val before = shows(view)
            view.performClick()
            assertEquals(if (before == "ON") "OFF" else "ON", setting(key))
            assertEquals(setting(key), shows(view))
            view.performClick()
            assertEquals(before, setting(key))
        }
        screen.ivTemperature.performClick()
        // A freshly started screen reads back the stored Temperature value.
        assertEquals(listOf("ON", "ON", "ON", "ON", "ON", "OFF"), switches(start()))
    }

    @Test
    fun gpsDataAndLocationAreCoupled() {
        val screen = start()
        screen.ivLocation.performClick()
        // Turning Location off also turns GPS Data off.
        assertEquals("OFF" to "OFF", setting("fLocation") to setting("fGPSData"))
        assertEquals(listOf("OFF", "OFF"), switches(screen).take(2))

        screen.ivGPSData.performClick()
        // Turning GPS Data on also turns Location on.
        assertEquals("ON" to "ON", setting("fLocation") to setting("fGPSData"))
        assertEquals(listOf("ON", "ON"), switches(screen).take(2))

        screen.ivGPSData.performClick()
        assertEquals("ON" to "OFF", setting("fLocation") to setting("fGPSData"))
        // Turning GPS Data off leaves Location on, and a new screen shows the same stored pair.
        assertEquals(listOf("OFF", "ON"), switches(start()).take(2))
    }

    @Test
    fun colourChoiceIsStored() {
        val screen = start()
        screen.rbColorBlack.performClick()
        // The colour is stored as a hex string and restored on the next screen. Picking one button
        // unchecks the other.
        assertEquals("#000000", setting("fColor"))
        val reopened = start()
        assertTrue(reopened.rbColorBlack.isChecked)
        assertFalse(reopened.rbColorWhite.isChecked)
        reopened.rbColorWhite.performClick()
        assertEquals("#ffffff", setting("fColor"))
        assertFalse(reopened.rbColorBlack.isChecked)
    }

    // Answers the screen's last permission request the way the platform does; a permission denied
    // for good gets no rationale.
    private fun answer(screen: DashBoardScreen, forGood: Boolean = false): Array<String> {
        val request = shadowOf(screen).nextStartedActivityForResult
        // Robolectric records a permission request as an activity started for a result. The test
        // checks the request code the screen uses for it.
        assertEquals(101, request.requestCode)
        val names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Each permission's result is whatever is granted at the moment of answering.
        val results = names.map { screen.checkSelfPermission(it) }.toIntArray()
        names.forEach { shadowOf(TestApp.app.packageManager).setShouldShowRequestPermissionRationale(it, !forGood) }
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        return names
    }

    @Test
    fun missingPermissionsAreAskedForUntilAllAreHeld() {
        // Open Camera stays disabled until every permission is held.
        val screen = start(granted = false)
        assertFalse(screen.btnOpenCamera.isEnabled)
        shadowOf(TestApp.app).grantPermissions(TestApp.PERMISSIONS[0], TestApp.PERMISSIONS[3])
        // The first request asks for every permission, including the two already granted.
        assertEquals(TestApp.PERMISSIONS.toList(), answer(screen).toList())
        assertFalse(screen.btnOpenCamera.isEnabled)

        shadowOf(TestApp.app).grantPermissions(*TestApp.PERMISSIONS)
        val missing = listOf(TestApp.PERMISSIONS[1], TestApp.PERMISSIONS[2], TestApp.PERMISSIONS[4])
        // The follow-up request asks only for the three that were missing when the first request
        // was answered. Answering it with all of them granted enables Open Camera and ends the
        // requests.
        assertEquals(missing, answer(screen).toList())
        assertTrue(screen.btnOpenCamera.isEnabled)
        assertNull(shadowOf(screen).peekNextStartedActivityForResult())
    }

    @Test
    fun permissionsDeniedForGoodOrACancelledRequestLeaveOpenCameraOff() {
        val screen = start(granted = false)
        // With no rationale to show, the screen makes no new request.
        answer(screen, forGood = true)
        assertFalse(screen.btnOpenCamera.isEnabled)
        assertNull(shadowOf(screen).peekNextStartedActivityForResult())

        val cancelled = start(granted = false)
        val request = shadowOf(cancelled).nextStartedActivityForResult
        // A cancelled request carries no results, and the button stays disabled.
        shadowOf(cancelled).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertFalse(cancelled.btnOpenCamera.isEnabled)
    }

    @Test
    fun openCameraStartsTheCaptureScreenWhenAProviderIsOn() {
        val screen = start()
        screen.btnOpenCamera.performClick()
        assertEquals(CaptureScreen::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun withNoProviderTheDialogLeadsToTheLocationSettings() {
        // With no location provider on, Open Camera shows a dialog instead of starting the capture
        // screen.
        val screen = start(providerOn = false)
        screen.btnOpenCamera.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("GPS network not enabled..!", shadowOf(dialog).message)
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        assertNull(shadowOf(screen).peekNextStartedActivity())

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestApp.idle()
        val settings = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        assertEquals(102, settings.requestCode)

        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        // Returning from the settings stores GPS Data as OFF while no provider is on and as ON
        // once one is.
        assertEquals("OFF", setting("fGPSData"))
        TestApp.setProviders(true)
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals("ON", setting("fGPSData"))
        // The next recorded intent has no component, so returning from the settings does not open
        // the capture screen.
        assertNull(shadowOf(screen).peekNextStartedActivity().component)
    }

    @Test
    fun openCameraWithGpsDataOffKeepsItOffAndStartsTheCaptureScreen() {
        val screen = start()
        screen.ivGPSData.performClick()
        screen.btnOpenCamera.performClick()
        // With GPS Data off, Open Camera leaves it off and starts the capture screen.
        assertEquals("OFF", setting("fGPSData"))
        assertEquals("OFF", shows(screen.ivGPSData))
        assertEquals(CaptureScreen::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
