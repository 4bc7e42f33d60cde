/*
 * Holds app-wide constants: activity request codes, the preferences file name, the weather URL
 * template and key, two hex colors, and the keys that name timestamp fields.
 */
package com.dranerel.GPSFieldCamera.Global

class StaticDataUtility {

    companion object {

        const val REQUEST_PERMISSION = 101
        const val REQUEST_GPS = 102

        const val REQUEST_START_CAMERA = 102
        const val FINISH_ACTIVITY = "finish_activity"
        const val PREFERENCE_NAME = "TIMESTAMP_GPS_CAMERA_PREFERENCES"
        /**
         * The %s is filled with a place name through String.format, and units=metric asks for
         * Celsius temperatures.
         */
        const val WEATHER_API = "http://api.openweathermap.org/data/2.5/weather?q=%s&units=metric"
        const val WEATHER_API_KEY = "YOUR_OPENWEATHERMAP_API_KEY"
        const val colorBlack = "#000000"
        const val colorWhite = "#ffffff"

        //timestamp format

        const val fLocation = "fLocation"
        const val fDate="fDate"
        const val fTime="fTime"
        const val fTemperature="fTemperature"
        const val fPressure="fPressure"
        const val fGPSData="fGPSData"
        const val fColor="fColor"
    }
}
