/*
 * Builds one shared Gson, OkHttp client and Retrofit instance on the first init call and creates
 * service proxies from them. The initialized flag guards createService and gson(), which throw
 * IllegalStateException until init has run. Later init calls return early and keep the first
 * baseUrl and log setting, while resetForTest clears only the flag so that the next init rebuilds
 * everything.
 */
package com.solnotro.carerecord.net.http

import android.content.Context

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.solnotro.carerecord.net.api.ApiConfig

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 基于 Retrofit 的网络管理。
 *
 * - 统一超时、拦截器（通用请求头、日志等）、Gson 解析。
 * - 使用前必须在 Application.onCreate 中调用 [init] 初始化，否则调用会抛出 IllegalStateException。
 * - 通过 createService(XxxService::class.java) 或 createService<XxxService>() 创建接口代理。
 */
object NetworkManager {

    /**
     * Volatile so a thread calling createService sees the flag that init set on another thread;
     * init writes it last, after all lateinit fields are assigned.
     */
    @Volatile
    private var initialized = false

    private lateinit var okHttpClient: OkHttpClient
    private lateinit var retrofit: Retrofit
    private lateinit var gson: Gson

    /**
     * 初始化网络框架（必须在 Application.onCreate 中调用）。
     *
     * @param baseUrl API 根地址（默认 [ApiConfig.BASE_URL]）
     * @param enableLog 是否添加请求/响应日志拦截器
     */
    @Synchronized
    fun init(
        context: Context,
        baseUrl: String = ApiConfig.BASE_URL,
        enableLog: Boolean = true
    ) {
        if (initialized) return

        // Lenient parsing accepts slightly malformed JSON, and this same instance feeds the
        // Retrofit converter and is returned by gson().
        gson = GsonBuilder().setLenient().create()

        // The logger is added first, so as an application interceptor it sees each request before
        // the User-Agent and Authorization headers are added.
        val interceptors = buildList<Interceptor> {
            if (enableLog) add(HttpLogger())
            add(CommonHeaderInterceptor())
        }
        okHttpClient = OkHttpClient.Builder().apply {
            connectTimeout(ApiConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            readTimeout(ApiConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            writeTimeout(ApiConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            callTimeout(ApiConfig.CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            interceptors.forEach { addInterceptor(it) }
        }.build()

        // Retrofit rejects a baseUrl whose path does not end in a slash, so this throws during
        // init for such a value.
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        initialized = true
    }

    /**
     * 创建 Retrofit 接口实例（统一代理创建入口）。
     * 必须在 [init] 之后调用，否则抛出 IllegalStateException。
     */
    fun <T> createService(serviceClass: Class<T>): T {
        if (!initialized) {
            throw IllegalStateException("NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化")
        }
        return retrofit.create(serviceClass)
    }

    /**
     * 按泛型类型创建接口实例。
     */
    inline fun <reified T> createService(): T = createService(T::class.java)

    /**
     * 仅供单元测试使用：重置初始化状态。
     * @suppress
     */
    @Synchronized
    fun resetForTest() {
        // Only the flag is cleared; the old client and Retrofit remain until the next init
        // overwrites them.
        initialized = false
    }

    /**
     * 返回 [init] 中创建的 Gson 实例；未初始化时抛出 IllegalStateException。
     */
    fun gson(): Gson {
        if (!initialized) {
            throw IllegalStateException("NetworkManager 必须先 init() 后才能使用 gson()")
        }
        return gson
    }
}
