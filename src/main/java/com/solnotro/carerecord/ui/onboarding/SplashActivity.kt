/*
 * The launcher. It counts down AppConfig.SPLASH_COUNTDOWN_SECONDS, then on the first run asks for
 * consent through PrivacyGuideDialog (disagreeing ends the app) and shows the onboarding pages one
 * at a time. Both answers are remembered, so later starts go straight to MainActivity.
 */
package com.solnotro.carerecord.ui.onboarding

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solnotro.carerecord.R
import com.solnotro.carerecord.config.AppConfig
import com.solnotro.carerecord.ui.main.MainActivity
import com.solnotro.carerecord.ui.privacy.PrivacyGuideDialog
import com.solnotro.carerecord.util.MMKVStore

/**
 * The flow runs countdown, then consent, then onboarding, then MainActivity; each of the later
 * steps starts only from the one before it.
 */
class SplashActivity : AppCompatActivity() {

    companion object {
        /**
         * Both flags live in MMKVStore and are only ever set to true here.
         */
        private const val KEY_PRIVACY_AGREED = "privacy_agreed"
        private const val KEY_ONBOARDING_DONE = "onboarding_done"
    }

    /**
     * Ticks run on the main looper so they can touch views.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        countDown(AppConfig.SPLASH_COUNTDOWN_SECONDS)
    }

    override fun onDestroy() {
        // Pending ticks are removed so a destroyed splash does not keep counting or open the next
        // screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Each call shows the number and schedules the next call one second later, so 3 shows 3, 2 and
     * 1 and continues at 0; a start value of 0 or less skips straight on.
     */
    private fun countDown(seconds: Int) {
        if (seconds <= 0) {
            findViewById<View>(R.id.splash_countdown).visibility = View.GONE
            afterCountdown()
            return
        }
        findViewById<TextView>(R.id.splash_countdown).text = getString(R.string.splash_countdown_fmt, seconds)
        handler.postDelayed({ countDown(seconds - 1) }, 1000)
    }

    private fun afterCountdown() {
        if (MMKVStore.getBoolean(KEY_PRIVACY_AGREED)) {
            afterConsent()
            return
        }
        // Only agreeing stores the flag, so after a disagreement the dialog appears again on the
        // next start.
        PrivacyGuideDialog.show(
            this,
            onAgreed = {
                MMKVStore.putBoolean(KEY_PRIVACY_AGREED, true)
                afterConsent()
            },
            onDisagreed = { finish() }
        )
    }

    private fun afterConsent() {
        // Onboarding always starts at page 0; no page position is kept between starts.
        if (MMKVStore.getBoolean(KEY_ONBOARDING_DONE)) openMain() else showPage(0)
    }

    private fun showPage(index: Int) {
        // The supplier is created on every page change, and index must stay within its pages.
        val pages = OnboardingPagesSupplier()
        val page = pages[index]
        findViewById<View>(R.id.onboard_panel).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.onboard_image).setImageResource(page.imageRes)
        findViewById<TextView>(R.id.onboard_title).setText(page.titleRes)
        findViewById<TextView>(R.id.onboard_subtitle).setText(page.subtitleRes)
        val last = index == pages.lastIndex
        findViewById<TextView>(R.id.onboard_next).apply {
            setText(if (last) R.string.onboard_start else R.string.onboard_next)
            setOnClickListener {
                if (last) {
                    // The flag is written only from the last page, so leaving part way through
                    // replays onboarding from the start next time.
                    MMKVStore.putBoolean(KEY_ONBOARDING_DONE, true)
                    openMain()
                } else {
                    showPage(index + 1)
                }
            }
        }
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // The splash is finished so back from MainActivity does not return to it.
        finish()
    }
}
