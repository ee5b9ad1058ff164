/*
 * Simulates syncing an ADL assessment. After a 450 ms suspend, it builds a receipt id from the
 * record id and the current time, marks the record SYNCED in AdlCarePlanStore, and returns the
 * receipt and time.
 */
package com.solnotro.carerecord.util

import kotlinx.coroutines.delay

/**
 * ADL 评估记录同步的 Mock 实现
 * 调用 syncAssessment() 时保存 syncStatus="SYNCED" + 生成 receiptId + syncTime
 */
object MockAdlSyncRepository {

    data class SyncResult(
        val receiptId: String,
        val syncTime: Long
    )

    /**
     * 模拟同步 ADL 评估记录
     * @param record ADL 评估完整记录
     * @return SyncResult 包含回执号和同步时间
     */
    suspend fun syncAssessment(record: AdlCarePlanEngine.AdlAssessmentRecord): SyncResult {
        // 模拟网络延迟
        delay(450)

        val syncTime = System.currentTimeMillis()
        /**
         * Masking makes the hash non-negative, so seq stays in 0..9999; for example, hash 12345
         * with 678 ms gives 13023 % 10000 = 3023.
         */
        val seq = ((record.id.hashCode() and 0x7FFFFFFF) + (syncTime % 1000).toInt()) % 10000
        val receiptId = AdlCarePlanEngine.generateReceiptId(syncTime, seq)

        AdlCarePlanStore.updateSyncStatus(
            record.id,
            AdlCarePlanEngine.SYNC_SYNCED,
            receiptId,
            syncTime
        )

        return SyncResult(receiptId, syncTime)
    }
}
