/*
 * Checks the app's shared helpers under Robolectric with native graphics: Global's permission
 * check, toast, clock formats, device id and signing-key hash, then SharedPreference's file
 * handling, then the regular and bold custom controls. Each test changes shadow state, such as
 * granted permissions, a secure setting, package signatures or the default time zone, before
 * calling the helper, and the time-zone change is undone in a finally block so later code sees the
 * zone it started with.
 */
package com.dranerel.GPSFieldCamera

import android.content.pm.Signature
import android.provider.Settings
import android.util.Base64
import com.common.view.CBButtonView
import com.common.view.CBEditTextView
import com.common.view.CBTextView
import com.common.view.CButtonView
import com.common.view.CEditTextView
import com.common.view.CTextView
import com.dranerel.GPSFieldCamera.Global.Global
import com.dranerel.GPSFieldCamera.Global.SharedPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SharedHelpersTest {

    /**
     * A getter rather than a stored value, so each access fetches the application Robolectric made
     * for the running test.
     */
    private val app get() = TestApp.app

    @Test
    fun globalChecksPermissionsToastsAndFormatsTime() {
        assertFalse(Global.hasPermissions(app, TestApp.PERMISSIONS))
        // copyOf(4) grants only the first four permissions and leaves coarse location out, so
        // hasPermissions must fail while even one of the five is missing.
        shadowOf(app).grantPermissions(*TestApp.PERMISSIONS.copyOf(4))
        assertFalse(Global.hasPermissions(app, TestApp.PERMISSIONS))
        shadowOf(app).grantPermissions(*TestApp.PERMISSIONS)
        assertTrue(Global.hasPermissions(app, TestApp.PERMISSIONS))

        Global.showShortToast(app, "Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())

        // The pattern asks for three-digit milliseconds and a literal Z, so the helper must write
        // UTC, not local time.
        assertTrue(Global.getCurrentDateTimeInTimeFormat().matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z")))
        val zone = TimeZone.getDefault()
        try {
            // Kolkata is five and a half hours ahead of UTC, so local time written behind a Z
            // would parse 330 minutes off and fail the one-minute bound.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
            // X reads the trailing Z as a zero offset, so parse gives the true instant.
            val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.ENGLISH)
            assertTrue(Math.abs(utc.parse(Global.getCurrentDateTimeInTimeFormat())!!.time - System.currentTimeMillis()) < 60000)
        } finally {
            TimeZone.setDefault(zone)
        }
        assertTrue(Global.getCurrentDateTime("dd/MM/yyyy").matches(Regex("\\d\\d/\\d\\d/\\d{4}")))
        // Only hours 00 to 23 and no seconds pass, so the helper must use a 24-hour clock in HH:mm
        // form.
        assertTrue(Global.getCurrentTime().matches(Regex("([01]\\d|2[0-3]):[0-5]\\d")))
    }

    @Test
    fun globalGivesTheDeviceIdAndKeyHash() {
        // An empty ANDROID_ID must make getDeviceId give the fallback text instead of the empty
        // value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "")
        assertEquals("No DeviceId", Global.getDeviceId(app))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        assertEquals("9774d56d682e549c", Global.getDeviceId(app))

        // This is the shadow package manager's own record, edited in place, so the signatures set
        // below are what getKeyHash reads.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.signatures = arrayOf(Signature("0a0b0c"), Signature("ffff"))
        // Signature reads its text as hex, so 0a0b0c is the bytes 10, 11, 12, and "SHA" is SHA-1;
        // the expected value hashes only the first of the two signatures.
        val sha = MessageDigest.getInstance("SHA").digest(byteArrayOf(10, 11, 12))
        assertEquals(Base64.encodeToString(sha, Base64.DEFAULT), Global.getKeyHash(app))
        // With no signatures the helper must return null rather than throw.
        info.signatures = arrayOf()
        assertNull(Global.getKeyHash(app))
    }

    @Test
    fun sharedPreferenceSavesGetsRemovesAndClears() {
        // SavePreferences takes no context or file name and writes into the file opened here, so
        // this call must come first.
        SharedPreference.CreatePreferences(app, "A")
        SharedPreference.SavePreferences("k", "1")
        SharedPreference.SavePreferences("j", "2")
        assertEquals("1", SharedPreference.GetPreferences(app, "A", "k"))
        // A key read from another file name gives null.
        assertNull(SharedPreference.GetPreferences(app, "B", "k"))
        // Removing k must leave j in place, as the next two checks confirm.
        SharedPreference.RemovePreferences(app, "A", "k")
        assertNull(SharedPreference.GetPreferences(app, "A", "k"))
        assertEquals("2", SharedPreference.GetPreferences(app, "A", "j"))
        SharedPreference.ClearPreferences(app, "A")
        assertNull(SharedPreference.GetPreferences(app, "A", "j"))
    }

    @Test
    fun controlsSetTheRegularOrBoldFaceFromTheAssets() {
        // The simple class name is the assertion message, so a failure names the control that got
        // the wrong face.
        for (view in listOf(CTextView(app), CEditTextView(app), CButtonView(app))) {
            assertFalse(view.javaClass.simpleName, view.typeface.isBold)
        }
        for (view in listOf(CBTextView(app), CBEditTextView(app), CBButtonView(app))) {
            assertTrue(view.javaClass.simpleName, view.typeface.isBold)
        }
    }
}
