package cn.norbevia.mxjcamera

object Config {

    /** true = 测试服
     *  false = 正式服 */
    val USE_TEST_SERVER: Boolean
        get() = BuildConfig.USE_TEST_SERVER

    /**
     * A server on this machine, e.g. "http://127.0.0.1:8080" (JVM system property mxj.server); when
     * set, both base URLs point at it.
     */
    private val LOCAL_SERVER: String?
        get() = System.getProperty("mxj.server")

    /**
     * Unless LOCAL_SERVER is set: USE_TEST_SERVER is fixed at false, so both base URLs resolve to
     * production hosts. MINIPROGRAM_QRCODE_URL follows WEB_BASE_URL.
     */
    val API_BASE_URL: String
        get() = LOCAL_SERVER?.let { "$it/api" } ?: if (USE_TEST_SERVER) "https://test.app-server.example/api" else "https://www.app-server.example/api"

    val WEB_BASE_URL: String
        get() = LOCAL_SERVER ?: if (USE_TEST_SERVER) "https://test.app-server.example" else "https://www.app-server.example"

    /** 获取 APP 版本检查路径 */
    const val VERSION_CHECK_PATH = "/app/version/check"

    /** 小程序二维码图片完整 URL */
    val MINIPROGRAM_QRCODE_URL: String
        get() = "$WEB_BASE_URL/images/mxjicon.jpg"

    const val PLATFORM = "android"

    /** 通用请求超时 */
    const val TIMEOUT = 30L

    /** 上传请求超时 */
    const val UPLOAD_TIMEOUT = 120L
    const val TOKEN_KEY = "mxjcamera_token"
    const val USER_INFO_KEY = "mxjcamera_userInfo"
    const val SETTINGS_KEY = "mxj_settings"
}
