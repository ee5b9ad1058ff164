/*
 * Window looks shared by the tab screens: the main window gets the page colour in its status bar,
 * with dark status icons.
 */
package com.solnotro.carerecord.ui.widget

import android.app.Activity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.solnotro.carerecord.R

object TabBarUi {

    fun applyMainWindow(activity: Activity) {
        val window = activity.window
        window.statusBarColor = ContextCompat.getColor(activity, R.color.page_background)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
    }
}
