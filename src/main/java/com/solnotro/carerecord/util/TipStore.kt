/*
 * The seeded care tips and the index of the current one; nextOne moves on, wrapping.
 */
package com.solnotro.carerecord.util

object TipStore {

    private const val KEY_TIP_LIST = "tip_list"
    private const val KEY_TIP_INDEX = "tip_index"

    data class Tip(val icon: String = "", val title: String = "", val desc: String = "")

    fun getAll(): List<Tip> = MMKVStore.getList(KEY_TIP_LIST)

    fun saveAll(list: List<Tip>) = MMKVStore.putList(KEY_TIP_LIST, list)

    fun today(): Tip? = getAll().let { if (it.isEmpty()) null else it[SeedStore.indexOf(KEY_TIP_INDEX, it.size)] }

    fun nextOne(): Tip? {
        val size = getAll().size
        if (size > 0) SeedStore.advance(KEY_TIP_INDEX, size)
        return today()
    }
}
