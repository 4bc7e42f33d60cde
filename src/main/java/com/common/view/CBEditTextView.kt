/*
 * Subclasses the AppCompat edit text so it takes the bold face from Typefaces whenever it runs
 * outside the layout preview.
 */
package com.common.view

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet

import com.dranerel.GPSFieldCamera.Global.Typefaces

class CBEditTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle):AppCompatEditText(context, attrs, defStyleAttr) {

    init {

        // The bold face is set only at runtime, so the editor preview falls back to the style's
        // default face.
        if (!isInEditMode) {
            typeface = Typefaces.Bold(context)
        }
    }
}
