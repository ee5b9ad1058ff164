/*
 * Keeps the lesson list as one JSON string in MMKVStore, encoded and decoded with SeedGson. Each
 * lesson's favorite flag is a separate boolean key made from a prefix plus the lesson id. Every
 * query goes through getAll, so it decodes the full list and filters in memory, and saveAll
 * replaces the list whole. Categories are derived from the lessons rather than stored, and
 * ALL_CATEGORY acts as a no-filter value.
 */
package com.solnotro.carerecord.util

import com.google.gson.reflect.TypeToken

/** 课程存储 */
object LessonStore {

    private const val KEY_LESSON_LIST = "lesson_list"
    private const val KEY_FAV_PREFIX = "lesson_fav_"

    const val ALL_CATEGORY = "全部"

    data class Lesson(
        val id: String,
        val category: String = "",
        val coverIcon: String = "ico_lesson_chronic",
        val coverColor: String = "#F3E8FB",
        val readTime: Int = 5,
        val title: String = "",
        val summary: String = "",
        val blocks: List<Block> = emptyList()
    )

    data class Block(
        val type: String = "paragraph",
        val text: String = "",
        val image: String = ""
    ) {
        /**
         * Uppercases before matching, so "tip" or "Quote" resolve to TIP or QUOTE. Any string with
         * no enum constant falls back to PARAGRAPH.
         */
        fun blockType(): BlockType =
            try {
                BlockType.valueOf(type.uppercase())
            } catch (e: Exception) {
                BlockType.PARAGRAPH
            }
    }

    enum class BlockType { PARAGRAPH, QUOTE, TIP, IMAGE }

    fun getAll(): List<Lesson> {
        val json = MMKVStore.getString(KEY_LESSON_LIST, "[]")
        return try {
            val type = object : TypeToken<List<Lesson>>() {}.type
            SeedGson.gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveAll(list: List<Lesson>) {
        MMKVStore.putString(KEY_LESSON_LIST, SeedGson.gson.toJson(list))
    }

    fun count(): Int = getAll().size

    fun byId(id: String?): Lesson? {
        if (id.isNullOrEmpty()) return null
        return getAll().find { it.id == id }
    }

    fun categories(): List<String> {
        val all = getAll()
        // Keeps first-seen order and skips empty categories. ALL_CATEGORY is not inserted here.
        return all.map { it.category }
            .filter { it.isNotEmpty() }
            .distinct()
    }

    fun byCategory(category: String?): List<Lesson> {
        val all = getAll()
        // Null, empty or ALL_CATEGORY returns every lesson unfiltered.
        if (category.isNullOrEmpty() || category == ALL_CATEGORY) return all
        return all.filter { it.category == category }
    }

    fun isFavorite(lessonId: String): Boolean =
        MMKVStore.getBoolean(KEY_FAV_PREFIX + lessonId, false)

    fun setFavorite(lessonId: String, fav: Boolean) {
        MMKVStore.putBoolean(KEY_FAV_PREFIX + lessonId, fav)
    }

    fun toggleFavorite(lessonId: String): Boolean {
        // Flips the stored flag and returns the new value, so true means the lesson is now a
        // favorite.
        val fav = !isFavorite(lessonId)
        setFavorite(lessonId, fav)
        return fav
    }

    /**
     * Checks one favorite key per listed lesson, so flags for ids no longer in the list are never
     * visited.
     */
    fun favorites(): List<Lesson> =
        getAll().filter { isFavorite(it.id) }
}
