/*
 * Loads the Roboto regular and bold fonts from the app's assets, creating a new Typeface on every
 * call instead of caching one.
 */
package com.dranerel.GPSFieldCamera.Global

import android.content.Context
import android.graphics.Typeface

//: All static font
object Typefaces {

    fun Regular(context: Context): Typeface {
        return Typeface.createFromAsset(context.assets, "Fonts/Roboto-Regular.ttf")
    }

    fun Bold(context: Context): Typeface {
        return Typeface.createFromAsset(context.assets, "Fonts/Roboto-Bold.ttf")
    }
}
