/*
 * Starts the app under Robolectric, its host on this machine: SplashActivity, the first run
 * (countdown, consent, onboarding), then MainActivity and each bottom tab. It prints each tab's
 * visible texts and saves a PNG of it under target/screens/. Not part of the test suite; run it
 * with: mvn -B -q test -Dtest=StartApp
 */
package com.solnotro.carerecord

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solnotro.carerecord.ui.main.MainActivity
import com.solnotro.carerecord.ui.onboarding.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    /**
     * Advances Robolectric's paused main looper by the given time, running posted tasks and any
     * delayed ones that come due; with no argument it runs only what is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Collects the non-blank texts of shown TextViews depth first; isShown is false under any
     * hidden parent, so hidden subtrees are skipped whole.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().visible().get()
        // Lets the splash countdown run on looper time before the consent dialog is fetched.
        idle(4000)
        val consent = ShadowDialog.getLatestDialog()
        consent.findViewById<View>(R.id.cb_agree).performClick()
        consent.findViewById<View>(R.id.btn_agree).performClick()
        // Taps the onboarding next button until the splash activity finishes, however many pages
        // there are.
        while (!splash.isFinishing) splash.findViewById<View>(R.id.onboard_next).performClick()

        // Replays the intent the splash activity started to launch MainActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().visible().get()
        // Runs MainActivity's posted startup work so its dialog exists; the dialog's negative
        // button is pressed next.
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        val out = File("target/screens").apply { mkdirs() }
        // Each tab is clicked in turn, idled, printed and drawn.
        listOf(R.id.tab_care_sheet to "care_sheet", R.id.tab_med_ledger to "med_ledger", R.id.tab_songhe_archive to "archive")
            .forEach { (tab, name) ->
                main.findViewById<View>(tab).performClick()
                idle()
                val root = main.window.decorView
                println("== $name\n" + texts(root).joinToString("\n"))
                // The bitmap takes the decor view's laid-out size; drawing real pixels relies on
                // the native graphics mode set on the class.
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
    }
}
