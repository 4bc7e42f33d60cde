/*
 * Checks the shared screen helpers through the dashboard and the capture screen under Robolectric.
 * The areas covered are a local broadcast that closes open screens, plain and custom toasts, an
 * edit dialog whose OK button follows its field, a checkbox dialog, and small helpers for starting
 * activities, setting the title, the menu key and up navigation. Each test starts the dashboard
 * with TestApp.start and inspects the results through Robolectric shadows.
 */
package com.dranerel.GPSFieldCamera

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.ActionBar
import android.view.KeyEvent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.dranerel.GPSFieldCamera.Activity.CaptureScreen
import kotlinx.android.synthetic.main.activity_dash_board_screen.btnOpenCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    @Test
    fun finishActivityBroadcastClosesEveryOpenScreen() {
        val dashboard = TestApp.start()
        dashboard.btnOpenCamera.performClick()
        // Builds the capture screen from the intent the dashboard recorded, so two screens are
        // open when the broadcasts arrive.
        val capture = Robolectric.buildActivity(CaptureScreen::class.java, shadowOf(dashboard).nextStartedActivity).setup().get()
        LocalBroadcastManager.getInstance(TestApp.app).sendBroadcast(Intent("other"))
        // Local broadcasts are delivered through the main looper, so idle runs them before the
        // screens are checked.
        TestApp.idle()
        // An action other than "finish_activity" must leave both screens open.
        assertFalse(dashboard.isFinishing || capture.isFinishing)

        LocalBroadcastManager.getInstance(TestApp.app).sendBroadcast(Intent("finish_activity"))
        TestApp.idle()
        assertTrue(dashboard.isFinishing && capture.isFinishing)
    }

    @Test
    fun toastsShowTheirText() {
        val screen = TestApp.start()
        screen.showToast("Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())

        screen.showCustomToast("Photo saved")
        // The custom toast's view is a LinearLayout that uses the custom_toast drawable as its
        // background. Its first child is a white TextView with the message.
        val view = ShadowToast.getLatestToast().view as LinearLayout
        assertEquals(R.drawable.custom_toast, shadowOf(view.background).createdFromResId)
        val text = view.getChildAt(0) as TextView
        assertEquals("Photo saved", text.text)
        assertEquals(Color.WHITE, text.currentTextColor)
    }

    @Test
    fun editDialogKeepsOkDisabledWhileTheFieldIsEmpty() {
        val screen = TestApp.start()
        screen.showEditDialog()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // OK starts disabled because the field starts empty. It is re-enabled on each text change
        // that leaves the field non-empty and disabled again when the field is cleared.
        assertFalse(ok.isEnabled)
        val field = (shadowOf(dialog).view as FrameLayout).getChildAt(0) as EditText
        field.setText("42")
        assertTrue(ok.isEnabled)
        field.setText("")
        assertFalse(ok.isEnabled)

        screen.showCheckboxDialog()
        val box = (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as FrameLayout).getChildAt(0) as CheckBox
        box.performClick()
        // Checking the box shows a toast with the box's new state.
        assertEquals("true", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun navigationHelpers() {
        val screen = TestApp.start()
        screen.startNewActivityForResult(Intent("pick"), 7)
        // The request code passed in is the one recorded for the result.
        assertEquals(7, shadowOf(screen).nextStartedActivityForResult.requestCode)
        screen.startNewActivity(Intent("view"))
        assertEquals("view", shadowOf(screen).nextStartedActivity.action)

        screen.setTitleText("Stamps")
        assertEquals("Stamps", screen.supportActionBar!!.title)

        // The arguments are down time, event time, action, key code, repeat count 1, meta state,
        // device id, scan code and FLAG_LONG_PRESS.
        val menuLongPress = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS)
        // A long press of the menu key is consumed by the screen.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_MENU, menuLongPress))

        screen.initBack()
        // initBack turns on the up arrow, and navigating up then finishes the screen.
        assertTrue(screen.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        screen.onSupportNavigateUp()
        assertTrue(screen.isFinishing)
    }
}
