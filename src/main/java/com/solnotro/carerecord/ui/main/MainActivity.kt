/*
 * Shows one fragment container under a bottom tab bar, keeping each tab's fragment alive and
 * hiding the others instead of replacing them. The TABS table drives the whole flow: it binds the
 * nav views, supplies the fragment tags for lookups, and creates each fragment on its first visit.
 * The selected tab id is kept across recreation through the saved-state bundle, while the fragment
 * manager restores the fragments themselves. navigateToCheckin and navigateToClass switch to the
 * ledger tab and then pick a segment once the switch has run.
 */
package com.solnotro.carerecord.ui.main

import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.profile.ProfileGuideDialog
import com.solnotro.carerecord.ui.widget.BottomNavTabView
import com.solnotro.carerecord.ui.widget.TabBarUi
import com.solnotro.carerecord.util.ProfileStore
import com.solnotro.carerecord.util.SeedStore

class MainActivity : AppCompatActivity() {

    private data class Tab(
        val id: Int,
        val tag: String,
        @DrawableRes val iconRes: Int,
        val labelRes: Int,
        val factory: () -> Fragment,
    )

    /**
     * Starts on the care sheet. switchTab and the restored state overwrite it.
     */
    private var currentTabId = R.id.tab_care_sheet

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TabBarUi.applyMainWindow(this)
        setContentView(R.layout.activity_main)
        SeedStore.seedAllIfNeeded(applicationContext)
        SeedStore.refreshLessonsIfAssetUpdated(applicationContext)

        if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_OPEN_CHECKIN_TAB, false)) {
            // Posted so it runs after onCreate finishes, including the default care-sheet switch
            // below. Otherwise that switch would land on top of it. A recreated activity keeps
            // its restored tab instead.
            window.decorView.post { navigateToCheckin() }
        }

        TABS.forEach { tab ->
            findViewById<BottomNavTabView>(tab.id).bind(tab.iconRes, getString(tab.labelRes))
            findViewById<BottomNavTabView>(tab.id).setOnClickListener { switchTab(tab.id) }
        }

        // On a fresh start the care sheet is added. On recreation the fragments come back with
        // their hidden or shown state, so only the nav highlight needs restoring.
        if (savedInstanceState == null) {
            switchTab(R.id.tab_care_sheet)
        } else {
            currentTabId = savedInstanceState.getInt(KEY_TAB_ID, R.id.tab_care_sheet)
            updateNavSelection(currentTabId)
        }

        maybeShowProfileGuide()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB_ID, currentTabId)
    }

    private fun maybeShowProfileGuide() {
        // The guide is marked dismissed before it is shown, so it appears at most once, even if
        // the dialog is never answered.
        if (ProfileStore.isGuideDismissed()) return
        ProfileStore.markGuideDismissed()
        window.decorView.post {
            ProfileGuideDialog.show(
                this,
                { },
                { switchTab(R.id.tab_songhe_archive) },
            )
        }
    }

    private fun switchTab(tabId: Int) {
        val tag = tagFor(tabId) ?: return
        val target = supportFragmentManager.findFragmentByTag(tag)
        // Tapping the tab that is already visible only refreshes the highlight, and no transaction
        // is made.
        if (target?.isVisible == true && currentTabId == tabId) {
            updateNavSelection(tabId)
            return
        }

        val transaction = supportFragmentManager.beginTransaction()
        // Hides every other tab fragment that exists, so only the target stays visible.
        ALL_TAGS.forEach { t ->
            val f = supportFragmentManager.findFragmentByTag(t)
            if (f != null && f !== target) transaction.hide(f)
        }
        if (target == null) {
            transaction.add(R.id.fragment_container, createFragment(tabId), tag)
        } else {
            transaction.show(target)
        }
        // commit is asynchronous, so a newly added fragment cannot be found right away. This is
        // why the navigate methods post their follow-up.
        transaction.commit()
        currentTabId = tabId
        updateNavSelection(tabId)
    }

    fun navigateToCheckin() {
        switchTab(R.id.tab_med_ledger)
        // Waits until the ledger fragment, which may have just been added, can be found. If the
        // lookup or the cast fails, nothing happens.
        window.decorView.post {
            val ledger = supportFragmentManager.findFragmentByTag(TAG_MED_LEDGER) as? MedLedgerFragment
            ledger?.selectSegment(MedLedgerFragment.SEG_MED)
        }
    }

    fun navigateToClass() {
        switchTab(R.id.tab_med_ledger)
        window.decorView.post {
            val ledger = supportFragmentManager.findFragmentByTag(TAG_MED_LEDGER) as? MedLedgerFragment
            // Picks the lessons segment, where navigateToCheckin picks the medicine one.
            ledger?.selectSegment(MedLedgerFragment.SEG_LESSONS)
        }
    }

    private fun updateNavSelection(selectedTabId: Int) {
        TABS.forEach { tab ->
            findViewById<BottomNavTabView>(tab.id).isSelected = (tab.id == selectedTabId)
        }
    }

    /**
     * Throws for an id that is not in TABS. switchTab only calls this after tagFor has found the
     * id.
     */
    private fun createFragment(tabId: Int): Fragment =
        TABS.firstOrNull { it.id == tabId }?.factory?.invoke()
            ?: error("Unknown tab id: $tabId")

    /**
     * A null result makes switchTab do nothing for unknown ids.
     */
    private fun tagFor(tabId: Int): String? = TABS.firstOrNull { it.id == tabId }?.tag

    companion object {
        private const val KEY_TAB_ID = "key_tab_id"
        const val EXTRA_OPEN_CHECKIN_TAB = "extra_open_checkin_tab"

        private const val TAG_CARE_SHEET = "tag_care_sheet"
        private const val TAG_MED_LEDGER = "tag_med_ledger"
        private const val TAG_SONGHE_ARCHIVE = "tag_songhe_archive"

        private val TABS = listOf(
            Tab(R.id.tab_care_sheet, TAG_CARE_SHEET, R.drawable.ic_tab_today, R.string.tab_care_sheet) {
                CareSheetFragment()
            },
            Tab(R.id.tab_med_ledger, TAG_MED_LEDGER, R.drawable.ic_tab_medication, R.string.tab_med_ledger) {
                MedLedgerFragment()
            },
            Tab(R.id.tab_songhe_archive, TAG_SONGHE_ARCHIVE, R.drawable.ic_tab_mine, R.string.tab_songhe_archive) {
                SongheArchiveFragment()
            },
        )

        /**
         * Built from TABS, so the hiding in switchTab covers every tab.
         */
        private val ALL_TAGS = TABS.map { it.tag }
    }
}
