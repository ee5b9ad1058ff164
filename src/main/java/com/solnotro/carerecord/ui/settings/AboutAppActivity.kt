/*
 * Static about screen that fills in the app name, version, publisher, intro and highlights from
 * string resources. The ICP line is shown only when its value has non-blank text. The back arrow
 * finishes the activity.
 */
package com.solnotro.carerecord.ui.settings

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.solnotro.carerecord.R
import com.solnotro.carerecord.config.AppConfig

class AboutAppActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_app)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        findViewById<TextView>(R.id.tv_app_name).text = getString(R.string.app_name)
        // If the version cannot be read, getAppVersion returns an empty string, so the format
        // still renders.
        findViewById<TextView>(R.id.tv_version).text = getString(R.string.about_app_version_fmt, getAppVersion())
        findViewById<TextView>(R.id.tv_publisher).text = getString(R.string.about_app_publisher_fmt, "Example Publisher")
        findViewById<TextView>(R.id.tv_intro).text = getString(R.string.about_app_intro)
        findViewById<TextView>(R.id.tv_highlights).text = getString(R.string.about_app_highlights)

        val icp = AppConfig.ICP_NUMBER
        // Visibility is only ever set to VISIBLE here. Otherwise the row keeps whatever visibility
        // the layout declares.
        findViewById<TextView>(R.id.tv_icp).run {
            if (icp.isNotBlank()) {
                visibility = View.VISIBLE
                text = getString(R.string.about_app_icp_fmt, icp)
            }
        }
    }

    private fun getAppVersion(): String {
        // Any lookup exception, or a null versionName, gives an empty string instead of an error.
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName ?: ""
        } catch (_: Exception) {
            ""
        }
    }
}
