/*
 * One Gson instance that SeedStore uses to parse every seed JSON file.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson

/** 种子数据共用的 Gson。 */
object SeedGson {
    val gson: Gson = Gson()
}
