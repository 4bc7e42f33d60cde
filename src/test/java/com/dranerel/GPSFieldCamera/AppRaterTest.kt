/*
 * Drives AppRater through app starts in Robolectric, checking the stored launch count and the
 * rating dialog. Each TestApp.start counts one launch, as the first test confirms. launchedBefore
 * rewrites the rater's file to fake a history of launches and a first launch some days back. The
 * tests then check which starts prompt, what each dialog button stores, and that declining stops
 * both prompting and counting.
 */
package com.dranerel.GPSFieldCamera

import android.content.DialogInterface
import com.dranerel.GPSFieldCamera.Activity.AppRater
import com.dranerel.GPSFieldCamera.Global.SharedPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AppRaterTest {

    /**
     * Reads one key from the rater's own preferences file.
     */
    private fun rater(key: String) = SharedPreference.GetPreferences(TestApp.app, AppRater.PREFERENCE_NAME, key)

    private fun launchedBefore(times: Int, daysAgo: Int) {
        // Overwrites the count and backdates the first launch by whole days, so the next start is
        // launch times + 1.
        SharedPreference.CreatePreferences(TestApp.app, AppRater.PREFERENCE_NAME)
        SharedPreference.SavePreferences("launchCount", times.toString())
        SharedPreference.SavePreferences("firstLaunchDate", (System.currentTimeMillis() - daysAgo * 24L * 60 * 60 * 1000).toString())
    }

    /**
     * The last dialog shown, or null if none has been shown in this test.
     */
    private fun prompt(): DialogInterface? = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun asksForARatingAfterEnoughLaunchesOverEnoughDays() {
        repeat(6) { TestApp.start() }
        assertEquals("6", rater("launchCount"))
        // Six launches over four days, so the seventh start meets both thresholds (7 ≥ 7 and 4 ≥
        // 3).
        launchedBefore(6, 4)
        TestApp.start()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Rate GPS Field Camera", shadowOf(dialog).title)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the posted click handling before the started activity and the stored flag are
        // checked.
        TestApp.idle()
        assertEquals("market://details?id=com.dranerel.GPSFieldCamera", shadowOf(TestApp.app).nextStartedActivity.dataString)
        assertEquals("true", rater("dontShowAgain"))
    }

    @Test
    fun waitsForTheDaysAsWellAsTheLaunches() {
        // Twenty launches but only two days, so the 21st start is counted without a prompt.
        launchedBefore(20, 2)
        TestApp.start()
        assertNull(prompt())
        assertEquals("21", rater("launchCount"))
    }

    @Test
    fun noThanksNeverAsksAgainAndLaterStartsOver() {
        launchedBefore(6, 4)
        TestApp.start()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        TestApp.idle()
        // "Remind Me Later" cleared the whole file, so the next start counts 1 again and records a
        // new first launch.
        assertNull(rater("launchCount"))
        TestApp.start()
        assertEquals("1", rater("launchCount"))

        launchedBefore(6, 4)
        TestApp.start()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestApp.idle()
        // Thirty launches over thirty days would prompt, but after "No, Thanks" the latest dialog
        // is still the old one and the count stays at 30, not 31.
        launchedBefore(30, 30)
        TestApp.start()
        assertSame(dialog, prompt())
        assertEquals("30", rater("launchCount"))
    }
}
