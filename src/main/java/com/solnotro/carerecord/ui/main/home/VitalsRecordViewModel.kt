/*
 * Holds the vitals screen's state: the chosen type ("bp" or "glucose") and that type's history,
 * newest first, reloaded from VitalsStore after every change. buildChartDataJson gives the chart
 * page its seven days of points.
 */
package com.solnotro.carerecord.ui.main.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solnotro.carerecord.util.SeedGson
import com.solnotro.carerecord.util.VitalsStore

class VitalsRecordViewModel : ViewModel() {

    private val _currentType = MutableLiveData("bp")
    val currentType: LiveData<String> = _currentType

    private val _history = MutableLiveData<List<VitalsStore.VitalItem>>()
    val history: LiveData<List<VitalsStore.VitalItem>> = _history

    fun loadAll() {
        _history.value = VitalsStore.getHistoryByType(_currentType.value ?: "bp")
    }

    fun setType(type: String) {
        _currentType.value = type
        loadAll()
    }

    fun addVital(item: VitalsStore.VitalItem) {
        VitalsStore.addVital(item)
        loadAll()
    }

    fun deleteVital(id: String) {
        VitalsStore.deleteVital(id)
        loadAll()
    }

    /** 近 7 日每天一点：[{"label":"12-24","values":[收缩压, 舒张压]}]，血糖为 [血糖]，无记录为 null。 */
    fun buildChartDataJson(type: String): String =
        SeedGson.gson.toJson(VitalsStore.getLast7DaysByType(type).map { (day, item) ->
            mapOf(
                "label" to day.substring(5),
                "values" to if (type == "bp") listOf(item?.systolic, item?.diastolic) else listOf(item?.glucose)
            )
        })
}
