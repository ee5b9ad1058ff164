/*
 * Fills the seeded stores from the JSON files in assets/seed: quotes and tips once, when their
 * store is empty; lessons whenever the lessons file's version differs from the stored one. Also
 * keeps the wrapping "current item" index that EncStore and TipStore rotate through.
 */
package com.solnotro.carerecord.util

import android.content.Context
import com.google.gson.reflect.TypeToken

object SeedStore {

    private const val KEY_LESSON_VERSION = "seed_lesson_version"

    private class LessonSeed(val version: Int = 0, val lessons: List<LessonStore.Lesson> = emptyList())

    private fun read(context: Context, name: String): String =
        context.assets.open("seed/$name").bufferedReader().use { it.readText() }

    fun seedAllIfNeeded(context: Context) {
        if (EncStore.getAll().isEmpty()) {
            EncStore.saveAll(SeedGson.gson.fromJson(read(context, "encouragements.json"),
                object : TypeToken<List<EncStore.Encouragement>>() {}.type))
        }
        if (TipStore.getAll().isEmpty()) {
            TipStore.saveAll(SeedGson.gson.fromJson(read(context, "tips.json"),
                object : TypeToken<List<TipStore.Tip>>() {}.type))
        }
        if (LessonStore.count() == 0) {
            MMKVStore.remove(KEY_LESSON_VERSION)
            refreshLessonsIfAssetUpdated(context)
        }
    }

    fun refreshLessonsIfAssetUpdated(context: Context) {
        val seed = SeedGson.gson.fromJson(read(context, "lessons.json"), LessonSeed::class.java)
        if (MMKVStore.getString(KEY_LESSON_VERSION) == seed.version.toString()) return
        LessonStore.saveAll(seed.lessons)
        MMKVStore.putString(KEY_LESSON_VERSION, seed.version.toString())
    }

    fun indexOf(key: String, size: Int): Int = (MMKVStore.getString(key)?.toIntOrNull() ?: 0) % size

    fun advance(key: String, size: Int) {
        MMKVStore.putString(key, ((indexOf(key, size) + 1) % size).toString())
    }
}
