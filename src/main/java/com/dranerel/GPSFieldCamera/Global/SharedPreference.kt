/*
 * Wraps SharedPreferences. Writes go through a single editor held by the object, while reads,
 * clears and removals open the named file anew on each call. CreatePreferences must run before
 * SavePreferences, because the save call dereferences the editor with !! and throws while it is
 * null. Saves commit synchronously, whereas clear and remove use apply.
 */
package com.dranerel.GPSFieldCamera.Global

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

object SharedPreference{

    /**
     * Bound to the file name last passed to CreatePreferences, so saves go to that file regardless
     * of the names used elsewhere.
     */
    private var editor: SharedPreferences.Editor? = null

    @SuppressLint("CommitPrefEdits")
    fun CreatePreferences(context: Context, PreferenceName: String){

        editor = context.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE).edit()
    }


    //: Save preference value
    fun SavePreferences(preferenceKey : String, preferenceVal : String){

        editor!!.putString(preferenceKey, preferenceVal)
        editor!!.commit()
    }


    //: Get preference values
    fun GetPreferences(context: Context, preferenceName: String, preferenceKey: String): String? {

        val sharedPreferences: SharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        // Returns null when the key is absent.
        return sharedPreferences.getString(preferenceKey, null)
    }


    //: Clear Preference
    fun ClearPreferences(context: Context, preferenceName: String) {

        val prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        prefs.edit().clear().apply()
    }

    //: remove values
    fun RemovePreferences(context: Context, preferenceName: String, preferenceKey: String) {

        val prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        prefs.edit().remove(preferenceKey).apply()
    }

}
