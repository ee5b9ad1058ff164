/*
 * Follow-up appointments (date-time, hospital, department, note) as one Gson list in MMKVStore,
 * read back sorted by time, soonest first.
 */
package com.solnotro.carerecord.util

import java.util.UUID

object AppointmentStore {

    private const val KEY_APPOINTMENT_LIST = "appointment_list"

    data class Appointment(
        val id: String = UUID.randomUUID().toString(),
        val dateTime: Long,
        val hospital: String,
        val department: String = "",
        val note: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAll(): List<Appointment> =
        MMKVStore.getList<Appointment>(KEY_APPOINTMENT_LIST).sortedBy { it.dateTime }

    fun add(appointment: Appointment) {
        MMKVStore.putList(KEY_APPOINTMENT_LIST, getAll() + appointment)
    }

    fun delete(id: String) {
        MMKVStore.putList(KEY_APPOINTMENT_LIST, getAll().filter { it.id != id })
    }
}
