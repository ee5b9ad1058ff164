/*
 * Adds one MedicationFragment into host_container only on first creation. After recreation the
 * fragment manager restores the existing fragment, and skipping the transaction avoids a
 * duplicate.
 */
package com.solnotro.carerecord.ui.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.solnotro.carerecord.R

/**
 * Standalone host for [MedicationFragment].
 */
class MedicationHostActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_medication_host)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.host_container, MedicationFragment())
                .commit()
        }
    }
}
