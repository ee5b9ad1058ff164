/*
 * Screen tests for login, settings, profile, emergency contact and journal export. Each test opens
 * a real activity through Robolectric and asserts on views, toasts, dialogs, started intents and
 * the stores behind them. Small extension helpers read, tap and fill views by id. idle drains the
 * main looper so that work posted by dialog buttons runs before the assertions.
 */
package com.solnotro.carerecord.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.login.LoginActivity
import com.solnotro.carerecord.ui.main.home.EmergencyContactActivity
import com.solnotro.carerecord.ui.main.mine.JournalExportActivity
import com.solnotro.carerecord.ui.main.mine.JournalPreviewView
import com.solnotro.carerecord.ui.profile.ProfileSetupActivity
import com.solnotro.carerecord.ui.profile.ProfileViewActivity
import com.solnotro.carerecord.ui.settings.AboutAppActivity
import com.solnotro.carerecord.ui.settings.SettingsActivity
import com.solnotro.carerecord.ui.webview.WebViewActivity
import com.solnotro.carerecord.util.DateUtil
import com.solnotro.carerecord.util.MedicalSummaryBuilder
import com.solnotro.carerecord.util.MedicineStore
import com.solnotro.carerecord.util.ProfileStore
import com.solnotro.carerecord.util.UserPrefs
import com.solnotro.carerecord.util.VitalsStore
import com.solnotro.carerecord.util.WeeklyReportBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountProfileExportTest {

    /**
     * Builds the activity through create, start and resume, then makes it visible; a given intent
     * becomes its launch intent, which is how a started intent is followed to the next screen.
     */
    private inline fun <reified A : Activity> open(intent: Intent? = null): A =
        Robolectric.buildActivity(A::class.java, intent).setup().visible().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.fill(id: Int, value: String) = findViewById<EditText>(id).setText(value)
    /**
     * Returns the most recent toast's text, so each check sees only the last message shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun signInTakesAWellFormedNumberOnly() {
        val screen = open<LoginActivity>()
        // Ten digits starting with 2 fail the phone check, giving a toast and no login, and the
        // screen stays open.
        screen.fill(R.id.et_phone, "2381234567")
        screen.tap(R.id.btn_login)
        assertEquals(screen.getString(R.string.login_phone_invalid), toast())
        assertFalse(UserPrefs.isLoggedIn() || screen.isFinishing)

        screen.fill(R.id.et_phone, "13812345678")
        screen.tap(R.id.btn_login)
        // An 11-digit number starting with 1 logs in, stores the phone and finishes with RESULT_OK
        // and the extra_login_success flag.
        assertTrue(screen.isFinishing && UserPrefs.isLoggedIn())
        assertEquals("13812345678", UserPrefs.userPhone)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(shadowOf(screen).resultIntent.getBooleanExtra("extra_login_success", false))
    }

    @Test
    fun settingsOpenPagesAndLogOutAfterConfirmation() {
        UserPrefs.saveLogin("13812345678", "t")
        val screen = open<SettingsActivity>()
        assertEquals("当前版本 1.0", screen.text(R.id.tv_version))

        screen.tap(R.id.row_privacy)
        val page = open<WebViewActivity>(shadowOf(screen).nextStartedActivity)
        assertEquals(screen.getString(R.string.privacy_policy_title), page.text(R.id.tv_title))
        // The privacy row opens WebViewActivity, whose WebView loads the privacy agreement URL.
        assertEquals("https://agreements.example/agreement/YOUR_APP_ID/privacy",
            shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        screen.tap(R.id.row_about_app)
        val about = open<AboutAppActivity>(shadowOf(screen).nextStartedActivity)
        assertEquals("版本 1.0", about.text(R.id.tv_version))
        screen.tap(R.id.row_feedback)
        val feedback = ShadowDialog.getLatestDialog()
        // The feedback dialog hides its email row, and its dismiss button closes it.
        assertEquals(View.GONE, feedback.findViewById<View>(R.id.feedback_email_row).visibility)
        feedback.findViewById<View>(R.id.btn_feedback_dismiss).performClick()
        assertFalse(feedback.isShowing)

        screen.tap(R.id.btn_logout)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // Cancelling the logout confirmation keeps the login and leaves the screen open.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        assertTrue(UserPrefs.isLoggedIn() && !screen.isFinishing)
        screen.tap(R.id.btn_logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        // Only the positive button logs out; the screen then finishes with RESULT_OK and shows the
        // logout toast.
        assertFalse(UserPrefs.isLoggedIn())
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(screen.getString(R.string.login_logout_toast), toast())
    }

    @Test
    fun profileNeedsANameAndReadsBackOnTheViewScreen() {
        val setup = open<ProfileSetupActivity>()
        setup.fill(R.id.et_age, "82")
        // Saving with an age but no name is refused and writes nothing, so the stored age is still
        // empty.
        setup.tap(R.id.btn_save_profile)
        assertEquals(setup.getString(R.string.profile_name_required), toast())
        assertEquals("", ProfileStore.getAge())

        setup.fill(R.id.et_name, "王秀兰")
        setup.fill(R.id.et_contact1_phone, "13900001111")
        setup.tap(R.id.btn_save_profile)
        assertTrue(setup.isFinishing)

        val rows = open<ProfileViewActivity>().findViewById<ViewGroup>(R.id.profile_rows)
        val values = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tv_profile_value).text.toString() }
        // The first three rows read back name, age and a blank third field shown as 未填写; the last
        // row is the contact phone.
        assertEquals(listOf("王秀兰", "82", "未填写"), values.take(3))
        assertEquals("13900001111", values.last())

        // With extra_mode_edit set, the setup screen is prefilled from the stored profile.
        val edit = open<ProfileSetupActivity>(Intent().putExtra("extra_mode_edit", true))
        assertEquals("王秀兰", edit.text(R.id.et_name))
    }

    @Test
    fun emergencyScreenDialsTheContactOrAsksForOne() {
        val empty = open<EmergencyContactActivity>()
        // With no saved profile, the contact card is hidden and the fill button opens setup in
        // edit mode.
        assertEquals(View.GONE, empty.findViewById<View>(R.id.emergency_contact_card).visibility)
        empty.tap(R.id.btn_fill_profile)
        val next = shadowOf(empty).nextStartedActivity
        assertEquals(ProfileSetupActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("extra_mode_edit", false))

        // The hospital and the last two arguments are what the screen shows as the contact's name,
        // phone and usual hospital.
        ProfileStore.saveProfile("王秀兰", "82", "女", "A", "", "", "市一院", "王强", "13900001111")
        val screen = open<EmergencyContactActivity>()
        assertEquals("王强", screen.text(R.id.tv_contact_name))
        assertEquals("常去医院：市一院", screen.text(R.id.tv_hospital))
        screen.tap(R.id.btn_call)
        val dial = shadowOf(screen).nextStartedActivity
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:13900001111"), dial.data)
    }

    @Test
    fun journalStickerKeepsTheDateBaselineFromDrawToDraw() {
        val view = JournalPreviewView(RuntimeEnvironment.getApplication())
        view.data = JournalPreviewView.Data(dateText = "12月25日")
        // Laid out by hand without a parent so that draw has a size.
        view.layout(0, 0, 1000, 1400)
        val baselines = mutableListOf<Float>()
        // Records the y of every drawText call for the date text; two draws must give the same
        // baseline of 165, so nothing in draw shifts it from one draw to the next.
        val canvas = object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                if (text == "12月25日") baselines += y
            }
        }
        view.draw(canvas)
        view.draw(canvas)
        assertEquals(listOf(165f, 165f), baselines)
    }

    @Test
    fun journalExportSharesTheStickerAndTheReports() {
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 128, diastolic = 80))
        MedicineStore.addMedicine(MedicineStore.MedicineItem(name = "阿司匹林", periodMorning = true))
        val sticker = open<JournalExportActivity>()
        assertEquals(View.VISIBLE, sticker.findViewById<View>(R.id.export_preview_frame).visibility)
        assertEquals(sticker.getString(R.string.my_export_save), sticker.text(R.id.export_save_btn))
        sticker.tap(R.id.export_share_btn)
        // Share goes through a chooser, and the real share intent is its EXTRA_INTENT.
        val shared = shadowOf(sticker).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // The PNG is served through the app's FileProvider from cacheDir/journal_share and named
        // after today's date key.
        assertEquals("com.solnotro.carerecord.fileprovider", uri.authority)
        assertTrue(uri.path!!.endsWith("/songhe_${DateUtil.todayKey()}.png"))
        assertTrue(File(sticker.cacheDir, "journal_share/songhe_${DateUtil.todayKey()}.png").length() > 0)
        val gallery = shadowOf(sticker.contentResolver)
        val png = ByteArrayOutputStream()
        // Registers a byte stream for the MediaStore image URI with id 1, the id the test expects
        // the save to insert under, so the written bytes can be inspected.
        gallery.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), png)
        sticker.tap(R.id.export_save_btn)
        assertEquals(sticker.getString(R.string.my_export_saved), toast())
        // Bytes 1 to 3 of any PNG file spell PNG, after the leading signature byte.
        assertEquals("PNG", String(png.toByteArray(), 1, 3))
        assertEquals("songhe_${DateUtil.todayKey()}.png", gallery.insertStatements.single().contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))

        // Opening on TAB_WEEKLY hides the image preview and shows WeeklyReportBuilder's text,
        // which save copies to the clipboard.
        val weekly = open<JournalExportActivity>(Intent().putExtra(JournalExportActivity.EXTRA_INITIAL_TAB, JournalExportActivity.TAB_WEEKLY))
        assertEquals(View.GONE, weekly.findViewById<View>(R.id.export_preview_frame).visibility)
        assertEquals(WeeklyReportBuilder.build(), weekly.text(R.id.export_text_content))
        weekly.tap(R.id.export_save_btn)
        val clip = (weekly.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(WeeklyReportBuilder.build(), clip.getItemAt(0).text.toString())

        // Switching to the medical tab selects it and swaps in MedicalSummaryBuilder's text, which
        // share then sends as EXTRA_TEXT.
        weekly.tap(R.id.export_tab_medical)
        assertTrue(weekly.findViewById<View>(R.id.export_tab_medical).isSelected)
        assertEquals(MedicalSummaryBuilder.build(), weekly.text(R.id.export_text_content))
        weekly.tap(R.id.export_share_btn)
        val text = shadowOf(weekly).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(MedicalSummaryBuilder.build(), text.getStringExtra(Intent.EXTRA_TEXT))
    }
}
