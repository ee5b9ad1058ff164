/*
 * Settings screen whose rows open the about screen, the privacy policy and user agreement pages,
 * and the feedback dialog; it also shows the app version. Logging out goes through a confirmation
 * dialog. Confirming clears UserPrefs, shows a toast, sets RESULT_OK and finishes, so a caller
 * that started this screen for a result can tell a logout apart from leaving with the back arrow.
 */
package com.solnotro.carerecord.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.webview.WebViewActivity
import com.solnotro.carerecord.util.UserPrefs

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // 返回按钮
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // 关于应用
        findViewById<View>(R.id.row_about_app).setOnClickListener {
            startActivity(Intent(this, AboutAppActivity::class.java))
        }

        // 隐私政策
        findViewById<View>(R.id.row_privacy).setOnClickListener {
            WebViewActivity.start(
                this,
                "https://agreements.example/agreement/YOUR_APP_ID/privacy",
                getString(R.string.privacy_policy_title)
            )
        }

        // 用户协议
        findViewById<View>(R.id.row_agreement).setOnClickListener {
            WebViewActivity.start(
                this,
                "https://agreements.example/agreement/YOUR_APP_ID/user",
                getString(R.string.user_agreement_title)
            )
        }

        // 帮助与反馈
        findViewById<View>(R.id.row_feedback).setOnClickListener {
            FeedbackDialogHelper.show(this)
        }

        // 版本号
        findViewById<TextView>(R.id.tv_version).text = getString(R.string.settings_version_format, getAppVersion())

        // 退出登录
        findViewById<Button>(R.id.btn_logout).setOnClickListener {
            showLogoutConfirmDialog()
        }
    }

    private fun showLogoutConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.logout_confirm_title)
            .setMessage(R.string.logout_confirm_message)
            .setPositiveButton(R.string.login_exit_account) { _, _ ->
                UserPrefs.clear()
                Toast.makeText(this, R.string.login_logout_toast, Toast.LENGTH_SHORT).show()
                // RESULT_OK is set only on this path. Finishing through the back arrow returns
                // without setting a result.
                setResult(RESULT_OK)
                finish()
            }
            .setNegativeButton(R.string.logout_cancel, null)
            .show()
    }

    /**
     * Any exception, or a null versionName, gives an empty string.
     */
    private fun getAppVersion(): String {
        return try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }
    }
}
