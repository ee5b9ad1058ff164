/*
 * Adds a fixed User-Agent to every request and, when a token is stored, a Bearer Authorization
 * header, then passes the rebuilt request down the chain.
 */
package com.solnotro.carerecord.net.http

import com.solnotro.carerecord.net.api.ApiConfig
import com.solnotro.carerecord.util.UserPrefs

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 为每条请求统一添加 User-Agent，已登录时携带 Authorization。
 */
class CommonHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header(ApiConfig.HEADER_USER_AGENT, ApiConfig.USER_AGENT_DEFAULT)
        // A null or empty token adds no Authorization header; header() replaces any existing value
        // instead of appending.
        UserPrefs.getAccessToken()?.takeIf { it.isNotEmpty() }?.let { token ->
            request.header(ApiConfig.HEADER_AUTHORIZATION, "${ApiConfig.BEARER_PREFIX}$token")
        }
        return chain.proceed(request.build())
    }
}
