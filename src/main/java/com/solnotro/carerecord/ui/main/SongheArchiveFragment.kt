/*
 * Shows the archive tab for one cared-for elder: a profile headline and detail card, the latest
 * ADL score with its trend and sync badge, a fall-risk and task-progress status line, and a
 * login/logout entry. onCreateView wraps the inflated layout in a background frame, and
 * onViewCreated takes the content back out as contentRoot, which every later view lookup goes
 * through. Each refresh reads ProfileStore, AdlCarePlanStore, FallAssessmentStore, UserPrefs and
 * the activity-scoped HomeTaskViewModel again and keeps no copy. Refreshes run when the view is
 * created, on resume, when the fragment is unhidden, when the task list changes, and after login
 * or settings results.
 */
package com.solnotro.carerecord.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.login.LoginActivity
import com.solnotro.carerecord.ui.main.adl.AdlAssessmentActivity
import com.solnotro.carerecord.ui.main.home.AppointmentActivity
import com.solnotro.carerecord.ui.main.home.CareFlowActivity
import com.solnotro.carerecord.ui.main.home.EmergencyContactActivity
import com.solnotro.carerecord.ui.main.home.HomeTaskViewModel
import com.solnotro.carerecord.ui.main.mine.JournalExportActivity
import com.solnotro.carerecord.ui.profile.ProfileSetupActivity
import com.solnotro.carerecord.ui.profile.ProfileViewActivity
import com.solnotro.carerecord.ui.settings.SettingsActivity
import com.solnotro.carerecord.ui.widget.TabPageBackground
import com.solnotro.carerecord.ui.widget.TabPromoCard
import com.solnotro.carerecord.util.AdlCarePlanEngine
import com.solnotro.carerecord.util.AdlCarePlanStore
import com.solnotro.carerecord.util.FallAssessmentStore
import com.solnotro.carerecord.util.ProfileStore
import com.solnotro.carerecord.util.UserPrefs

class SongheArchiveFragment : Fragment() {

    /**
     * Assigned only in onViewCreated, so onResume and onHiddenChanged check isInitialized and skip
     * refreshing until it exists.
     */
    private lateinit var contentRoot: View
    /**
     * Scoped to the host activity, so checkedCount and totalCount come from the same instance that
     * other fragments of that activity use.
     */
    private val taskViewModel: HomeTaskViewModel by activityViewModels()

    /**
     * The label refreshes and the toast appears only when the result is RESULT_OK and the
     * extra_login_success flag is true; a cancelled login changes nothing.
     */
    private val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK &&
            result.data?.getBooleanExtra("extra_login_success", false) == true
        ) {
            refreshLogin()
            Toast.makeText(requireContext(), R.string.login_success_toast, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only RESULT_OK from settings re-reads the login label; other result codes are ignored.
     */
    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) refreshLogin()
    }

    /**
     * The returned wrapper is later cast to FrameLayout and its child at index 1 is read, so wrap
     * must keep the inflated layout in that position.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = TabPageBackground.wrap(
        inflater.inflate(R.layout.fragment_songhe_archive, container, false),
        R.drawable.bg_tab_mine
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The inflated content sits above the background layer of the wrapper
        contentRoot = (view as FrameLayout).getChildAt(1)
        // The promo card is attached into the scroll root on every view creation, after the layout
        // exists and before actions are bound.
        val scrollRoot = contentRoot.findViewById<LinearLayout>(R.id.archive_scroll_root)
        TabPromoCard.attach(
            scrollRoot,
            R.drawable.img_tab_promo_mine,
            R.string.tab_promo_archive_title,
            R.string.tab_promo_archive_subtitle
        )
        bindActions()
        // Bound to viewLifecycleOwner so the observer goes away with the view; a task change
        // redraws only the ADL and status block, because the profile card and login label don't
        // depend on tasks.
        taskViewModel.tasks.observe(viewLifecycleOwner) { refreshAdlAndStatus() }
        refreshAll()
    }

    override fun onResume() {
        super.onResume()
        if (::contentRoot.isInitialized) refreshAll()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && ::contentRoot.isInitialized) refreshAll()
    }

    private fun bindActions() {
        contentRoot.findViewById<View>(R.id.archive_btn_profile_view).setOnClickListener {
            startActivity(Intent(requireContext(), ProfileViewActivity::class.java))
        }
        contentRoot.findViewById<View>(R.id.archive_btn_profile_edit).setOnClickListener {
            startActivity(
                Intent(requireContext(), ProfileSetupActivity::class.java)
                    .putExtra("extra_mode_edit", true)
            )
        }
        contentRoot.findViewById<View>(R.id.archive_btn_adl_jump).setOnClickListener {
            startActivity(Intent(requireContext(), AdlAssessmentActivity::class.java))
        }
        contentRoot.findViewById<View>(R.id.archive_btn_export_hub).setOnClickListener {
            startActivity(Intent(requireContext(), JournalExportActivity::class.java))
        }
        contentRoot.findViewById<View>(R.id.archive_chip_weekly).setOnClickListener {
            startActivity(Intent(requireContext(), JournalExportActivity::class.java).putExtra(JournalExportActivity.EXTRA_INITIAL_TAB, JournalExportActivity.TAB_WEEKLY))
        }
        contentRoot.findViewById<View>(R.id.archive_chip_medical).setOnClickListener {
            startActivity(Intent(requireContext(), JournalExportActivity::class.java).putExtra(JournalExportActivity.EXTRA_INITIAL_TAB, JournalExportActivity.TAB_MEDICAL))
        }
        contentRoot.findViewById<View>(R.id.archive_chip_appointment).setOnClickListener {
            startActivity(Intent(requireContext(), AppointmentActivity::class.java))
        }
        contentRoot.findViewById<View>(R.id.archive_chip_care_flow).setOnClickListener {
            startActivity(Intent(requireContext(), CareFlowActivity::class.java))
        }
        contentRoot.findViewById<View>(R.id.archive_chip_care_plan).setOnClickListener {
            startActivity(Intent(requireContext(), AdlAssessmentActivity::class.java).putExtra(AdlAssessmentActivity.EXTRA_SHOW_RESULT, true))
        }
        contentRoot.findViewById<View>(R.id.archive_card_sos).setOnClickListener {
            startActivity(Intent(requireContext(), EmergencyContactActivity::class.java))
        }
        contentRoot.findViewById<View>(R.id.archive_row_settings).setOnClickListener {
            settingsLauncher.launch(Intent(requireContext(), SettingsActivity::class.java))
        }
        // Acts as a toggle: when logged in, a tap clears UserPrefs at once with no confirmation
        // and relabels; otherwise it opens login through loginLauncher.
        contentRoot.findViewById<View>(R.id.archive_login_state).setOnClickListener {
            if (UserPrefs.isLoggedIn()) {
                UserPrefs.clear()
                refreshLogin()
            } else {
                loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
            }
        }
    }

    /**
     * Draws every section; refreshProfileCard, refreshAdlAndStatus and refreshLogin read separate
     * sources, so the order among them doesn't matter.
     */
    private fun refreshAll() {
        refreshProfileCard()
        refreshAdlAndStatus()
        refreshLogin()
    }

    /**
     * Blank fields are dropped before joining, so no separator is doubled; for example name "王",
     * age "80", gender "", blood "A" gives "王 · 80岁 · A型血". A blank name uses the placeholder
     * string instead.
     */
    private fun refreshProfileCard() {
        val name = ProfileStore.getName().ifBlank { getString(R.string.duty_elder_placeholder) }
        val age = ProfileStore.getAge().let { if (it.isBlank()) "" else "${it}岁" }
        val gender = ProfileStore.getGender()
        val blood = ProfileStore.getBloodType().let { if (it.isBlank()) "" else "${it}型血" }
        val headline = listOf(name, age, gender, blood).filter { it.isNotBlank() }.joinToString(" · ")
        contentRoot.findViewById<TextView>(R.id.archive_elder_headline).text = headline

        // Blank history and allergies show "无", and a blank contact name shows "未设置"; the phone is
        // appended whenever the name is set, even if the phone itself is blank.
        val history = ProfileStore.getMedicalHistory().ifBlank { "无" }
        val allergies = ProfileStore.getAllergies().ifBlank { "无" }
        val contact1 = ProfileStore.getContact1Name()
            .let { if (it.isBlank()) "未设置" else "$it ${ProfileStore.getContact1Phone()}" }
        contentRoot.findViewById<TextView>(R.id.archive_elder_detail).text =
            "既往史：$history\n过敏史：$allergies\n紧急联系人：$contact1"
    }

    /**
     * With no latest assessment, the score shows the empty text, the trend is cleared and the
     * badge is hidden; the status line below is updated in either case.
     */
    private fun refreshAdlAndStatus() {
        val latest = AdlCarePlanStore.getLatestAssessment()
        val previous = AdlCarePlanStore.getPreviousAssessment()
        val scoreView = contentRoot.findViewById<TextView>(R.id.archive_adl_score)
        val trendView = contentRoot.findViewById<TextView>(R.id.archive_adl_trend)
        val syncBadge = contentRoot.findViewById<TextView>(R.id.archive_adl_sync_badge)

        if (latest == null) {
            scoreView.setText(R.string.archive_adl_empty)
            trendView.text = ""
            syncBadge.visibility = View.GONE
        } else {
            scoreView.text = getString(
                R.string.care_sheet_adl_score_fmt,
                latest.totalScore,
                latest.level.label
            )
            // compareAssessments decides the trend: no previous score gives the first-assessment
            // text, a delta of 5 gives the up text with 5, and a delta of -3 gives the down text
            // with 3, because the negation passes a positive magnitude.
            val trend = AdlCarePlanEngine.compareAssessments(latest, previous)
            trendView.text = when {
                trend.previousScore == null -> getString(R.string.archive_adl_trend_first)
                trend.delta > 0 -> getString(R.string.archive_adl_trend_up, trend.delta)
                trend.delta < 0 -> getString(R.string.archive_adl_trend_down, -trend.delta)
                else -> getString(R.string.archive_adl_trend_flat)
            }
            // The synced text with the receipt id appears only when the state is exactly "SYNCED"
            // and a receipt exists; any other state, including SYNCED with a blank receipt, shows
            // pending. The badge is visible in both cases.
            if (latest.syncState == AdlCarePlanEngine.SYNC_SYNCED && latest.syncReceiptId.isNotBlank()) {
                syncBadge.text = getString(R.string.adl_sync_synced_fmt, latest.syncReceiptId)
                syncBadge.visibility = View.VISIBLE
            } else {
                syncBadge.setText(R.string.adl_sync_pending)
                syncBadge.visibility = View.VISIBLE
            }
        }

        // Uses the risk level of the latest fall assessment, or the not-assessed string when there
        // is none.
        val fallRisk = FallAssessmentStore.getLatestAssessment()?.riskLevel
            ?: getString(R.string.my_fall_not_assessed)
        contentRoot.findViewById<TextView>(R.id.archive_status_line).text =
            getString(
                R.string.my_status_text,
                fallRisk,
                taskViewModel.checkedCount,
                taskViewModel.totalCount
            )
    }

    /**
     * When logged in, the label shows the stored phone as masked by UserPrefs.maskPhone inside the
     * logout format; when logged out, it shows the login prompt.
     */
    private fun refreshLogin() {
        contentRoot.findViewById<TextView>(R.id.archive_login_state).text =
            if (UserPrefs.isLoggedIn()) {
                getString(R.string.mine_hub_logout_fmt, UserPrefs.maskPhone(UserPrefs.userPhone))
            } else {
                getString(R.string.mine_hub_login_prompt)
            }
    }
}
