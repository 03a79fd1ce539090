package uk.quaritec.accord.ui.fragments

import android.content.Context
import android.content.SharedPreferences

/** The app's default settings file, the same one [uk.quaritec.accord.Accord] hands to the catalogue client. */
fun Context.getDefaultSharedPreferences(): SharedPreferences =
    getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE)
