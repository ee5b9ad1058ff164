package com.solnotro.carerecord.config

/**
 * 应用全局配置（仅展示用的文案与链接）。
 *
 * [PUBLISHER_NAME] 为公司名。
 */
object AppConfig {

    /** 运营主体公司名。 */
    const val PUBLISHER_NAME: String = "示例健康科技有限公司"

    /** 应用商店页面链接。 */
    const val APP_STORE_URL: String = "https://app.service-b.example/app"

    /** 业务合作链接。 */
    const val BUSINESS_COOPERATION_URL: String = "https://api.service-a.example/business"

    /** 隐私协议地址。 */
    const val PRIVACY_POLICY_URL: String = "https://api.service-a.example/agreement/lH02pXNiszI/privacy"

    /** 用户服务协议地址。 */
    const val USER_AGREEMENT_URL: String = "https://api.service-a.example/agreement/lH02pXNiszI/user"

    /** 关于我们页面地址。 */
    const val ABOUT_US_URL: String = "https://api.service-a.example/about"

    /** 联系邮箱（当前为空）。 */
    const val CONTACT_EMAIL: String = ""

    /** 备案号（当前为空）。 */
    const val ICP_NUMBER: String = ""

    /**
     * 开屏倒计时秒数。
     */
    const val SPLASH_COUNTDOWN_SECONDS: Int = 3
}
