/*
 * Subclasses the AppCompat button with the borderless button style as default, and gives it the
 * bold face from Typefaces at runtime.
 */
package com.common.view

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

import com.dranerel.GPSFieldCamera.Global.Typefaces

class CBButtonView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.borderlessButtonStyle):
        AppCompatButton(context, attrs, defStyleAttr) {


    init {

        // The layout preview, where isInEditMode is true, keeps the default face and never calls
        // Typefaces.
        if (!isInEditMode) {
            typeface = Typefaces.Bold(context)
        }
    }



}
