/*
 * Holds the network constants: base URLs chosen by build type, OkHttp timeouts in seconds, header
 * names and values, and the business codes that count as success. currentBaseUrl returns the debug
 * URL for true and the release URL for false, and isSuccessV2 tests a response code against the
 * three success constants.
 */
package com.solnotro.carerecord.net.api

/**
 * API 基础地址与网络相关常量。
 */
object ApiConfig {
    /** 默认 baseUrl，供 NetworkManager.init 的默认参数使用。 */
    const val BASE_URL = "https://api.service-a.example/api/"
    /** Release 构建使用的 baseUrl。 */
    const val RELEASE_BASE_URL = "https://app.service-b.example/api/"
    /** Debug 构建使用的 baseUrl。 */
    const val DEBUG_BASE_URL = "https://app.service-b.example/api/"

    /**
     * 以下超时单位均为秒。
     * 连接超时：建立 TCP 连接的最长等待时间（秒）。
     */
    const val CONNECT_TIMEOUT_SECONDS = 10L
    /**
     * 调用超时：一次完整 [okhttp3.Call] 的上限（秒）。
     */
    const val CALL_TIMEOUT_SECONDS = 30L
    /**
     * 读取超时：建立连接后、读取响应体时两次读操作之间的最大间隔（秒）。
     */
    const val READ_TIMEOUT_SECONDS = 15L
    /**
     * 写入超时：发送请求体时两次写操作之间的最大间隔（秒）。
     */
    const val WRITE_TIMEOUT_SECONDS = 15L

    /** 按构建类型返回 baseUrl（Debug 与 Release 当前指向同一地址）。 */
    fun currentBaseUrl(isDebug: Boolean): String =
        if (isDebug) DEBUG_BASE_URL else RELEASE_BASE_URL

    // 以下三种业务码均视为成功。
    const val CODE_SUCCESS = 0
    const val CODE_SUCCESS_V2 = 1
    /** HTTP 语义成功码，业务 code=200 亦视为成功。 */
    const val CODE_HTTP_OK = 200

    const val HEADER_AUTHORIZATION = "Authorization"
    const val HEADER_USER_AGENT = "User-Agent"
    /**
     * The trailing space separates the prefix from the token, so a token abc becomes the header
     * value "Bearer abc".
     */
    const val BEARER_PREFIX = "Bearer "
    const val USER_AGENT_DEFAULT = "CareRecord/1.0 (com.songhe.carelist; Android)"

    /**
     * A null code equals none of the constants and counts as failure; for example 1 returns true
     * and 2 returns false.
     */
    fun isSuccessV2(code: Int?): Boolean =
        code == CODE_SUCCESS || code == CODE_SUCCESS_V2 || code == CODE_HTTP_OK
}
