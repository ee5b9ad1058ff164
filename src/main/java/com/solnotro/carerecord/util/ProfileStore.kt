/*
 * The care recipient's profile: one MMKVStore string per field, "" when unset, written together by
 * saveProfile. The profile guide's dismissal is a separate flag.
 */
package com.solnotro.carerecord.util

object ProfileStore {

    private const val KEY_PREFIX = "profile_"
    private const val KEY_GUIDE_DISMISSED = "profile_guide_dismissed"
    private val FIELDS = listOf(
        "name", "age", "gender", "blood_type", "medical_history", "allergies", "hospital",
        "contact1_name", "contact1_phone"
    )

    private fun get(field: String): String = MMKVStore.getString(KEY_PREFIX + field).orEmpty()

    fun getName() = get("name")
    fun getAge() = get("age")
    fun getGender() = get("gender")
    fun getBloodType() = get("blood_type")
    fun getMedicalHistory() = get("medical_history")
    fun getAllergies() = get("allergies")
    fun getHospital() = get("hospital")
    fun getContact1Name() = get("contact1_name")
    fun getContact1Phone() = get("contact1_phone")

    /** Every field, in the order saveProfile takes them. */
    fun getAll(): List<String> = FIELDS.map(::get)

    fun saveProfile(
        name: String, age: String, gender: String, bloodType: String, medicalHistory: String,
        allergies: String, hospital: String, contact1Name: String, contact1Phone: String
    ) {
        listOf(name, age, gender, bloodType, medicalHistory, allergies, hospital, contact1Name, contact1Phone)
            .forEachIndexed { i, value -> MMKVStore.putString(KEY_PREFIX + FIELDS[i], value.trim()) }
    }

    fun isGuideDismissed(): Boolean = MMKVStore.getBoolean(KEY_GUIDE_DISMISSED)

    fun markGuideDismissed() {
        MMKVStore.putBoolean(KEY_GUIDE_DISMISSED, true)
    }
}
