/*
 * The eight routine care tasks of the day, two per care period in CarePeriod order, with today's
 * checks kept in MMKVStore under the date key. tasks publishes the list again after each toggle.
 */
package com.solnotro.carerecord.ui.main.home

import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.DateUtil
import com.solnotro.carerecord.util.MMKVStore

data class TaskBean(@StringRes val titleRes: Int, val isChecked: Boolean)

class HomeTaskViewModel : ViewModel() {

    private val titles = listOf(
        R.string.home_task_morning_wash, R.string.home_task_morning_breakfast,
        R.string.home_task_daytime_walk, R.string.home_task_daytime_water,
        R.string.home_task_evening_dinner, R.string.home_task_evening_feet,
        R.string.home_task_night_light, R.string.home_task_night_turn
    )

    private val _tasks = MutableLiveData(load())
    val tasks: LiveData<List<TaskBean>> = _tasks

    val checkedCount: Int get() = _tasks.value.orEmpty().count { it.isChecked }
    val totalCount: Int get() = titles.size

    fun toggleTask(index: Int) {
        val checked = MMKVStore.getList<Int>(key())
        MMKVStore.putList(key(), if (index in checked) checked - index else checked + index)
        _tasks.value = load()
    }

    private fun key() = "home_task_checked_" + DateUtil.todayKey()

    private fun load(): List<TaskBean> {
        val checked = MMKVStore.getList<Int>(key())
        return titles.mapIndexed { i, res -> TaskBean(res, i in checked) }
    }
}
