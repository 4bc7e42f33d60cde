/*
 * Gives each activity that extends it a shared lifecycle and a set of helpers. onCreate hides the
 * title bar and registers a local receiver, and onDestroy unregisters it. Any "finish_activity"
 * local broadcast therefore closes every live instance at once. Every launch and back navigation
 * goes through helpers that add a fade transition. There are also toast helpers and two small
 * alert dialogs built in code.
 */
package com.dranerel.GPSFieldCamera.Activity

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.dranerel.GPSFieldCamera.R

/**
 * Base Activity is helper class to provide common functionality using all over the app
 *
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate and released in onDestroy. If onCreate fails before assignment, the
     * lateinit access in onDestroy throws, and that try block catches it.
     */
    private lateinit var commonReceiver: MyEventServiceReceiver

    override fun onCreate(savedInstanceState: Bundle?) {

        // Window features must be requested before any content is added, so this comes ahead of
        // super.onCreate and any setContentView in a subclass.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)
        // Runs on every onCreate of every subclass, including recreation after a configuration
        // change.
        AppRater.app_launched(getActivity())

        // Register broadcast receiver
        val intentFilter = IntentFilter()
        // The receiver compares the action case-insensitively, so "Finish_Activity" also closes
        // the activity.
        intentFilter.addAction("finish_activity")
        commonReceiver = MyEventServiceReceiver()
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commonReceiver, intentFilter)

    }

    /**
     * Needs a theme that supplies an action bar; with none, the !! throws NullPointerException.
     */
    fun initBack() {
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    /**
     * Pops the activity through onBackPressed first, then applies the fade, then returns whatever
     * the framework result is.
     */
    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        return super.onSupportNavigateUp()
    }

    /**
     * Returns this typed as BaseActivity, which the helpers below use as their Context.
     */
    fun getActivity(): BaseActivity {
        return this
    }

    fun startNewActivity(i: Intent) {
        startActivity(i)
        // overridePendingTransition affects only the transition just started, so it must follow
        // startActivity directly.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    fun startNewActivity(i: Intent, bundle: Bundle) {
        startActivity(i, bundle)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    fun startNewActivityForResult(i: Intent, requestCode: Int) {
        startActivityForResult(i, requestCode)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun finishActivity() {
        // A DashBoardScreen instance is never finished by this method; any other subclass is.
        if (getActivity() !is DashBoardScreen) {
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    /**
     * A missing action bar makes the !! throw, and that exception is only printed, so the title
     * silently stays unchanged.
     */
    fun setTitleText(title: String) {
        try {
            getSupportActionBar()!!.setTitle(title)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var handled = super.onKeyDown(keyCode, event)
        // A long press of the menu key is reported as handled, so it is consumed; every other key
        // keeps the framework's result.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress) {
            handled = true
        }
        return handled
    }

    /**
     * An inner class, so that finish() acts on the enclosing activity instance.
     */
    inner class MyEventServiceReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (intent.action.equals("finish_activity", ignoreCase = true)) {
                    finish()
                }


            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    fun showToast(msg: String) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show()

    }
    fun showSnackbar(msg: String) {

    }

    fun showCustomToast(msg: String) {

        val toastLayout = LinearLayout(getActivity())

        // The toast view is built in code: a drawable background, and white 13sp text with 30px
        // padding on every side.
        toastLayout.setBackgroundResource(R.drawable.custom_toast)
        toastLayout.gravity = Gravity.CENTER
        val toastText = TextView(getActivity())
        toastText.setTextColor(Color.WHITE)
        toastText.textSize = 13f
        toastText.setPadding(30, 30, 30, 30)
        toastText.gravity = Gravity.CENTER
        toastText.text = msg
        toastLayout.addView(toastText)

        val toast = Toast(getActivity())
        toast.duration = Toast.LENGTH_SHORT

        toast.view = toastLayout
        // The toast is anchored at the bottom of the screen and lifted 150px.
        toast.setGravity(Gravity.BOTTOM, 0, 150)
        toast.show()

    }

    override fun onDestroy() {
        try {
            // LocalBroadcastManager resolves to one instance per application context, so this
            // reaches the same manager used for registration.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(commonReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onDestroy()

    }

    override fun onBackPressed() {
        try {
            // If the framework call throws, the catch runs it once more; a second failure
            // propagates.
            super.onBackPressed()

            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

        } catch (e: Exception) {
            super.onBackPressed()

            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

    }

    /**
     * Shows an "Enter" dialog holding a single numeric field, 50px side margins and 30px top and
     * bottom.
     */
    fun showEditDialog() {

        val numberField = EditText(this);
        val layout = FrameLayout(this);
        val tlp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        tlp.leftMargin = 50;
        tlp.rightMargin = 50;
        tlp.topMargin = 30;
        tlp.bottomMargin = 30;
        numberField.layoutParams = tlp;
        numberField.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The raw input type replaces the keyboard choice, so the user sees the phone keypad.
        numberField.setRawInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(numberField);

        // Both buttons have empty handlers, so either one simply dismisses the dialog.
        val dialog = AlertDialog.Builder(this)
                .setTitle("Enter")
                .setView(layout)
                .setPositiveButton("Ok") { dialog, which ->
                }
                .setNegativeButton("Cancel", { dialog, which ->

                })
                .create()

        // The Ok button stays disabled while the field is empty
        numberField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                // Typing "5" enables Ok; deleting it again gives length 0 and disables Ok.
                okButton.isEnabled = s.toString().length != 0
            }
        })

        dialog.show()
        // getButton returns the button only once the dialog has been shown, so the initial disable
        // has to come after show().
        val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        okButton.isEnabled = false
    }

    /**
     * Shows a dialog with a single checkbox; each toggle only shows a toast reading "true" or
     * "false", and nothing is stored.
     */
    fun showCheckboxDialog() {

        val neverShowAgain = CheckBox(this);
        val layout = FrameLayout(this);
        val tlp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        tlp.leftMargin = 50;
        tlp.rightMargin = 50;
        tlp.topMargin = 50;
        tlp.bottomMargin = 10;
        neverShowAgain.layoutParams = tlp;
        neverShowAgain.text = "Never show again";
        neverShowAgain.setOnCheckedChangeListener({ buttonView, isChecked ->
            showToast("" + isChecked)

        })
        layout.addView(neverShowAgain);

        val dialog = AlertDialog.Builder(this)
                .setTitle("Enter")
                .setView(layout)
                .setPositiveButton("Ok") { dialog, which ->
                }

                .setNegativeButton("Cancel") { dialog, which -> }.create()
        dialog.show()

    }

    fun confirmLogout() {

    }

}
