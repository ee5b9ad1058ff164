/*
 * The emergency card: the first contact's name and phone with a button that dials it, and the
 * usual hospital, all from ProfileStore. Without a contact phone it shows a hint and a button to
 * fill in the profile. Read again on each resume.
 */
package com.solnotro.carerecord.ui.main.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.profile.ProfileSetupActivity
import com.solnotro.carerecord.util.ProfileStore

class EmergencyContactActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency_contact)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_call).setOnClickListener {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ProfileStore.getContact1Phone())))
        }
        findViewById<View>(R.id.btn_fill_profile).setOnClickListener {
            startActivity(Intent(this, ProfileSetupActivity::class.java).putExtra("extra_mode_edit", true))
        }
    }

    override fun onResume() {
        super.onResume()
        val phone = ProfileStore.getContact1Phone()
        findViewById<View>(R.id.emergency_contact_card).visibility = if (phone.isBlank()) View.GONE else View.VISIBLE
        findViewById<View>(R.id.emergency_empty).visibility = if (phone.isBlank()) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_contact_name).text = ProfileStore.getContact1Name()
        findViewById<TextView>(R.id.tv_contact_phone).text = phone
        findViewById<TextView>(R.id.tv_hospital).text =
            getString(R.string.emergency_hospital_fmt, ProfileStore.getHospital().ifBlank { getString(R.string.profile_value_empty) })
    }
}
