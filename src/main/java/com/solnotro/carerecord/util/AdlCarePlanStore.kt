/*
 * Persists ADL assessment history, the current care prescription list and today's completed item
 * IDs as Gson-encoded JSON strings in MMKVStore under fixed keys. Each read decodes a whole list
 * and each write re-encodes it, so every mutating call reads, modifies and rewrites one key.
 * History is kept newest-first, and the latest and previous getters depend on that order.
 * saveAssessmentAndPlan is the one call that touches both history and prescriptions: it swaps in
 * generated items and carries user-added ones forward. Completion IDs are tied to a stored day key
 * and read as empty once that key is not today's.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

object AdlCarePlanStore {

    private val gson = Gson()

    // 保存键名
    private const val KEY_ADL_HISTORY = "adl_assessment_history"
    private const val KEY_PRESCRIPTION_ITEMS = "adl_prescription_items"
    /**
     * Completion IDs and the day they belong to live under separate keys, so they have to be
     * written together, as toggleCareItem does.
     */
    private const val KEY_COMPLETED_IDS = "adl_completed_ids"
    private const val KEY_COMPLETED_DATE = "adl_completed_date"

    /** 获取完整的 ADL 测评历史记录列表 */
    fun getHistory(): List<AdlCarePlanEngine.AdlAssessmentRecord> {
        val json = MMKVStore.getString(KEY_ADL_HISTORY, "[]")
        // Malformed JSON gives an empty list rather than an exception, and the elvis covers Gson
        // returning null for an empty or literal null document.
        return try {
            val type = object : TypeToken<List<AdlCarePlanEngine.AdlAssessmentRecord>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveHistory(list: List<AdlCarePlanEngine.AdlAssessmentRecord>) {
        MMKVStore.putString(KEY_ADL_HISTORY, gson.toJson(list))
    }

    /** 获取最新的测评记录 */
    fun getLatestAssessment(): AdlCarePlanEngine.AdlAssessmentRecord? {
        // Index 0 is the newest because saveAssessmentAndPlan inserts at the front; an empty
        // history gives null.
        return getHistory().firstOrNull()
    }

    /** 获取上一次的测评记录 */
    fun getPreviousAssessment(): AdlCarePlanEngine.AdlAssessmentRecord? {
        val history = getHistory()
        // With history [C, B, A] (newest first) this returns B; fewer than two records gives null.
        return if (history.size >= 2) history[1] else null
    }

    /** 获取当前的护理处方项目 */
    fun getPrescriptionItems(): List<AdlCarePlanEngine.CustomCareItem> {
        val json = MMKVStore.getString(KEY_PRESCRIPTION_ITEMS, "[]")
        return try {
            val type = object : TypeToken<List<AdlCarePlanEngine.CustomCareItem>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun savePrescriptionItems(items: List<AdlCarePlanEngine.CustomCareItem>) {
        MMKVStore.putString(KEY_PRESCRIPTION_ITEMS, gson.toJson(items))
    }

    /**
     * 保存测评记录，并用新生成的护理处方替换原处方（保留用户手动添加的项目），不做同步。
     */
    fun saveAssessmentAndPlan(
        record: AdlCarePlanEngine.AdlAssessmentRecord,
        generatedItems: List<AdlCarePlanEngine.CustomCareItem>
    ) {
        // 1. 保存测评历史
        val history = getHistory().toMutableList()
        history.add(0, record) // 最新记录放置在队首
        saveHistory(history)

        // 2. 保留原有的用户手动添加的项目
        val existingItems = getPrescriptionItems()
        // Only items flagged isCustomAdded survive, so every earlier generated item is dropped and
        // regeneration replaces rather than appends.
        val userCustomItems = existingItems.filter { it.isCustomAdded }

        // 3. 新生成的护理项目在前，用户项目在后
        val updatedItems = generatedItems + userCustomItems
        // For example, generated [g1, g2] with existing [old1, u1(custom)] is stored as [g1, g2,
        // u1].
        savePrescriptionItems(updatedItems)
    }

    /**
     * 用户手动向计划中添加一项个性化护理动作
     */
    fun addUserCareItem(period: AdlCarePlanEngine.CarePeriod, title: String, detail: String = ""): AdlCarePlanEngine.CustomCareItem {
        // The ID is "custom_" followed by the first 8 characters of a random UUID string. Title
        // and detail are trimmed but not checked for emptiness.
        val newItem = AdlCarePlanEngine.CustomCareItem(
            id = "custom_" + UUID.randomUUID().toString().take(8),
            period = period,
            title = title.trim(),
            detail = detail.trim(),
            sourceItemId = "user_custom",
            isCustomAdded = true
        )
        val items = getPrescriptionItems().toMutableList()
        // Appended last, so the item sits after generated items and is flagged to survive the next
        // saveAssessmentAndPlan.
        items.add(newItem)
        savePrescriptionItems(items)
        return newItem
    }

    /**
     * 更新指定测评记录的同步状态、回执 ID 与同步时间
     */
    fun updateSyncStatus(recordId: String, syncState: String, receiptId: String, syncTime: Long) {
        // Matching records are replaced by updated copies and all others pass through unchanged.
        // An unknown recordId still rewrites the history, with nothing changed.
        val history = getHistory().map {
            if (it.id == recordId) {
                it.copy(
                    syncState = syncState,
                    syncReceiptId = receiptId,
                    syncTime = syncTime
                )
            } else {
                it
            }
        }
        saveHistory(history)
    }

    /** 获取今日已完成护理项目 ID 集合 */
    fun getTodayCompletedIds(): Set<String> {
        val today = DateUtil.todayKey()
        // Any stored day other than today's key marks the saved IDs as stale. They are ignored
        // here, not deleted, until the next toggle overwrites them.
        val savedDate = MMKVStore.getString(KEY_COMPLETED_DATE)
        // 如果不是今天的记录，返回空集合（自动重置）
        if (savedDate != today) return emptySet()

        val json = MMKVStore.getString(KEY_COMPLETED_IDS, "[]")
        return try {
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson<List<String>>(json, type)?.toSet() ?: emptySet()
        } catch (e: Exception) {
            emptySet()
        }
    }

    /** 检查任务在今日是否已完成 */
    fun isCompletedToday(itemId: String): Boolean {
        return getTodayCompletedIds().contains(itemId)
    }

    /** 切换或标记今日护理项目的完成状态 */
    fun toggleCareItem(itemId: String): Boolean {
        val today = DateUtil.todayKey()
        // Starts from the empty set when the stored day is stale, so the first toggle of a new day
        // drops earlier IDs.
        val ids = getTodayCompletedIds().toMutableSet()
        val isNowCompleted = if (ids.contains(itemId)) {
            ids.remove(itemId)
            false
        } else {
            ids.add(itemId)
            true
        }
        // 存储最新完成日期与项目 ID
        MMKVStore.putString(KEY_COMPLETED_DATE, today)
        MMKVStore.putString(KEY_COMPLETED_IDS, gson.toJson(ids.toList()))
        return isNowCompleted
    }
}
