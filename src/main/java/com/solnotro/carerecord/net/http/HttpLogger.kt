/*
 * An OkHttp interceptor that logs each request before passing it down the chain, then logs the
 * response code and elapsed time.
 */
package com.solnotro.carerecord.net.http

import android.util.Log

import okhttp3.Interceptor
import okhttp3.Response

/** 记录每条请求的方法、地址，以及响应码与耗时。 */
class HttpLogger : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Log.d(TAG, "--> ${request.method} ${request.url}")
        val start = System.nanoTime()
        val response = chain.proceed(request)
        // The time covers the whole downstream chain and is cut from nanoseconds to whole
        // milliseconds; if proceed throws, no response line is logged.
        Log.d(TAG, "<-- ${response.code} ${request.url} (${(System.nanoTime() - start) / 1_000_000} ms)")
        return response
    }

    private companion object {
        const val TAG = "HttpLogger"
    }
}
