/*
 * Declares an empty class that has no members, state or behavior.
 */
package com.dranerel.GPSFieldCamera.Global

class Akhataro
