/*
 * Follow-up appointments: pick a date and time, enter the hospital (both required), department
 * and note, and add; the list below is sorted by time, and each row can be deleted.
 */
package com.solnotro.carerecord.ui.main.home

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.AppointmentStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * pickedTime carries the pickers' answer to onAdd, which checks it, saves, and resets the form.
 * refreshList redraws every row from AppointmentStore after each add or delete.
 */
class AppointmentActivity : AppCompatActivity() {

    /**
     * A fixed pattern and Locale.CHINA make the button label and the row times look the same on
     * any device locale.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
    /** The chosen time, null until both pickers have been answered. */
    private var pickedTime: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointment)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<View>(R.id.appt_btn_date).setOnClickListener { pickDateTime() }
        findViewById<View>(R.id.appt_btn_add).setOnClickListener { onAdd() }
        refreshList()
    }

    private fun pickDateTime() {
        // The date picker opens on today, and the time picker that follows opens at 09:00 in
        // 24-hour mode; cancelling either dialog leaves pickedTime as it was.
        val cal = Calendar.getInstance()
        DatePickerDialog(this, { _, y, m, d ->
            TimePickerDialog(this, { _, h, min ->
                cal.set(y, m, d, h, min, 0)
                // Clearing milliseconds as well keeps the stored time on the minute: picking 14:30
                // stores exactly 14:30:00.000.
                cal.set(Calendar.MILLISECOND, 0)
                pickedTime = cal.timeInMillis
                findViewById<TextView>(R.id.appt_btn_date).text = timeFormat.format(cal.time)
            }, 9, 0, true).show()
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun onAdd() {
        // A local copy lets the null check smart-cast the mutable property.
        val time = pickedTime
        val hospital = findViewById<EditText>(R.id.appt_et_hospital).text.toString().trim()
        // Time is checked before hospital, so with both missing only the time toast appears.
        if (time == null) {
            Toast.makeText(this, R.string.appt_need_time, Toast.LENGTH_SHORT).show()
            return
        }
        if (hospital.isEmpty()) {
            Toast.makeText(this, R.string.appt_need_hospital, Toast.LENGTH_SHORT).show()
            return
        }
        val department = findViewById<EditText>(R.id.appt_et_department)
        val note = findViewById<EditText>(R.id.appt_et_note)
        // Department and note may be saved empty; only time and hospital are required.
        AppointmentStore.add(
            AppointmentStore.Appointment(
                dateTime = time, hospital = hospital,
                department = department.text.toString().trim(), note = note.text.toString().trim()
            )
        )
        // The form is reset after saving, so the next appointment needs a fresh time pick and new
        // text.
        pickedTime = null
        findViewById<TextView>(R.id.appt_btn_date).setText(R.string.appt_pick_time)
        listOf(R.id.appt_et_hospital, R.id.appt_et_department, R.id.appt_et_note).forEach { findViewById<EditText>(it).setText("") }
        Toast.makeText(this, R.string.appt_saved, Toast.LENGTH_SHORT).show()
        refreshList()
    }

    private fun refreshList() {
        val list = findViewById<LinearLayout>(R.id.appt_list)
        // Rows are dropped first so each redraw does not pile duplicates onto the list.
        list.removeAllViews()
        val all = AppointmentStore.getAll()
        findViewById<View>(R.id.appt_empty).visibility = if (all.isEmpty()) View.VISIBLE else View.GONE
        all.forEach { appt ->
            val row = layoutInflater.inflate(R.layout.item_appointment, list, false)
            row.findViewById<TextView>(R.id.appt_item_time).text = timeFormat.format(appt.dateTime)
            row.findViewById<TextView>(R.id.appt_item_place).text =
                listOf(appt.hospital, appt.department).filter { it.isNotBlank() }.joinToString(" · ")
            row.findViewById<TextView>(R.id.appt_item_note).apply {
                text = appt.note
                visibility = if (appt.note.isBlank()) View.GONE else View.VISIBLE
            }
            row.findViewById<View>(R.id.appt_item_delete).setOnClickListener {
                // The delete goes to the store by id and the whole list is redrawn from it.
                AppointmentStore.delete(appt.id)
                refreshList()
            }
            list.addView(row)
        }
    }
}
