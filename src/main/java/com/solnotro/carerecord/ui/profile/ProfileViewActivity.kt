/*
 * Shows every field of the care recipient's profile as a label and value row, read from
 * ProfileStore on each resume so that edits show at once; an empty field reads "未填写".
 */
package com.solnotro.carerecord.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.ProfileStore

class ProfileViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_view)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        val rows = findViewById<LinearLayout>(R.id.profile_rows)
        // onResume runs every time the screen comes back, so the old rows must go first; without
        // this each return would append another full set of nine rows.
        rows.removeAllViews()
        // Labels pair with ProfileStore.getAll by position, so this order must match that store's
        // field order or values show under the wrong labels.
        listOf(
            R.string.profile_field_name, R.string.profile_field_age, R.string.profile_field_gender,
            R.string.profile_field_blood_type, R.string.profile_field_medical_history,
            R.string.profile_field_allergies, R.string.profile_field_hospital,
            R.string.profile_field_contact1_name, R.string.profile_field_contact1_phone,
        ).zip(ProfileStore.getAll()).forEach { (label, value) ->
            val row = LayoutInflater.from(this).inflate(R.layout.item_profile_row, rows, false)
            // label is a string resource id, so the Int overload of setText looks the text up.
            row.findViewById<TextView>(R.id.tv_profile_label).setText(label)
            row.findViewById<TextView>(R.id.tv_profile_value).text =
                value.ifBlank { getString(R.string.profile_value_empty) }
            rows.addView(row)
        }
    }
}
