/*
 * The signed-in account: phone number and access token in MMKVStore. A stored token means logged
 * in; clear forgets both.
 */
package com.solnotro.carerecord.util

object UserPrefs {

    private const val KEY_PHONE = "user_phone"
    private const val KEY_TOKEN = "user_access_token"

    val userPhone: String
        get() = MMKVStore.getString(KEY_PHONE).orEmpty()

    fun getAccessToken(): String? = MMKVStore.getString(KEY_TOKEN)

    fun isLoggedIn(): Boolean = !getAccessToken().isNullOrEmpty()

    fun saveLogin(phone: String, token: String) {
        MMKVStore.putString(KEY_PHONE, phone)
        MMKVStore.putString(KEY_TOKEN, token)
    }

    fun clear() {
        MMKVStore.remove(KEY_PHONE)
        MMKVStore.remove(KEY_TOKEN)
    }

    /** 13812345678 -> 138****5678；其他格式原样返回。 */
    fun maskPhone(phone: String): String =
        if (phone.length == 11 && phone.all { it.isDigit() }) phone.take(3) + "****" + phone.takeLast(4) else phone
}
