/*
 * Counts app launches in a preferences file of its own and, once there have been at least seven
 * launches and three days have passed since the first, shows a dialog asking for a rating. Each
 * call to app_launched reads the stored count and first-launch time, saves the new count and then
 * decides whether to prompt. The dialog's buttons write back to the same file: rating or declining
 * sets a flag that ends all counting, and "Remind Me Later" clears the file so both thresholds
 * start again.
 */
package com.dranerel.GPSFieldCamera.Activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.dranerel.GPSFieldCamera.Global.SharedPreference

/**
 * Counts launches in preferences of its own and, once the app has been launched often enough over
 * enough days, asks the user to rate it.
 */
object AppRater {

    const val PREFERENCE_NAME = "APP_RATER_PREFERENCES"
    const val DAYS_UNTIL_PROMPT = 3
    const val LAUNCHES_UNTIL_PROMPT = 7

    fun app_launched(context: Context) {

        // Once the flag is set, the method returns before counting, so the stored launch count
        // stops changing.
        if (SharedPreference.GetPreferences(context, PREFERENCE_NAME, "dontShowAgain") == "true") {
            return
        }

        // A missing count reads as "0", so the first launch stores 1. The count is saved before
        // the threshold check, so the launch that shows the prompt is counted too.
        val launchCount = (SharedPreference.GetPreferences(context, PREFERENCE_NAME, "launchCount") ?: "0").toLong() + 1
        var firstLaunch = (SharedPreference.GetPreferences(context, PREFERENCE_NAME, "firstLaunchDate") ?: "0").toLong()

        // SavePreferences is given no file name, so every save here comes right after
        // CreatePreferences on the rater's file.
        SharedPreference.CreatePreferences(context, PREFERENCE_NAME)
        SharedPreference.SavePreferences("launchCount", launchCount.toString())
        // Zero means no first launch is stored, either on a fresh install or after "Remind Me
        // Later" cleared the file, so this launch starts the day count.
        if (firstLaunch == 0L) {
            firstLaunch = System.currentTimeMillis()
            SharedPreference.SavePreferences("firstLaunchDate", firstLaunch.toString())
        }

        // For example, on the 7th launch with the first launch 259,200,000 ms (3 days) ago, both
        // tests pass. The 24L keeps the product in Long arithmetic.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT &&
                System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context)
        }
    }

    private fun showRateDialog(context: Context) {
        AlertDialog.Builder(context)
                .setTitle("Rate GPS Field Camera")
                .setMessage("If you enjoy using GPS Field Camera, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate Now") { dialog, which ->
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
                    // Rating once also stops any later prompt.
                    neverAskAgain(context)
                }
                .setNeutralButton("Remind Me Later") { dialog, which ->
                    // Counting starts over, so the prompt comes back after as many launches and days.
                    SharedPreference.ClearPreferences(context, PREFERENCE_NAME)
                }
                .setNegativeButton("No, Thanks") { dialog, which ->
                    neverAskAgain(context)
                }
                .show()
    }

    private fun neverAskAgain(context: Context) {
        SharedPreference.CreatePreferences(context, PREFERENCE_NAME)
        SharedPreference.SavePreferences("dontShowAgain", "true")
    }
}
