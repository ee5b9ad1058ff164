/*
 * The seeded encouragement quotes and the index of the current one; nextOne moves on, wrapping.
 */
package com.solnotro.carerecord.util

object EncStore {

    private const val KEY_ENC_LIST = "enc_list"
    private const val KEY_ENC_INDEX = "enc_index"

    data class Encouragement(val text: String = "")

    fun getAll(): List<Encouragement> = MMKVStore.getList(KEY_ENC_LIST)

    fun saveAll(list: List<Encouragement>) = MMKVStore.putList(KEY_ENC_LIST, list)

    fun today(): Encouragement? = getAll().let { if (it.isEmpty()) null else it[SeedStore.indexOf(KEY_ENC_INDEX, it.size)] }

    fun nextOne(): Encouragement? {
        val size = getAll().size
        if (size > 0) SeedStore.advance(KEY_ENC_INDEX, size)
        return today()
    }
}
