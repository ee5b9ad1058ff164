/*
 * Edits the care recipient's profile. With extra_mode_edit the fields start from the stored
 * values. Saving needs a name; all nine fields are then written to ProfileStore and the screen
 * closes.
 */
package com.solnotro.carerecord.ui.profile

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.ProfileStore

class ProfileSetupActivity : AppCompatActivity() {

    /**
     * The order must match ProfileStore.getAll and the saveProfile parameters, because the edit
     * fill zips by position and onSave indexes v[0]..v[8]; reordering one list alone would store
     * values under the wrong field.
     */
    private val fieldIds = listOf(
        R.id.et_name, R.id.et_age, R.id.et_gender, R.id.et_blood_type, R.id.et_medical_history,
        R.id.et_allergies, R.id.et_hospital, R.id.et_contact1_name, R.id.et_contact1_phone
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_setup)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        if (intent.getBooleanExtra("extra_mode_edit", false)) {
            // zip pairs by position and stops at the shorter list; without the extra the fields
            // keep whatever the layout gives them.
            fieldIds.zip(ProfileStore.getAll()).forEach { (id, value) -> findViewById<EditText>(id).setText(value) }
        }
        findViewById<android.view.View>(R.id.btn_save_profile).setOnClickListener { onSave() }
    }

    private fun onSave() {
        // Trimming first means a name of only spaces reads as empty and is rejected below.
        val v = fieldIds.map { findViewById<EditText>(it).text.toString().trim() }
        if (v[0].isEmpty()) {
            Toast.makeText(this, R.string.profile_name_required, Toast.LENGTH_SHORT).show()
            return
        }
        // saveProfile trims again, so stored values never carry outer whitespace whichever way
        // they arrive.
        ProfileStore.saveProfile(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8])
        Toast.makeText(this, R.string.profile_saved, Toast.LENGTH_SHORT).show()
        finish()
    }
}
