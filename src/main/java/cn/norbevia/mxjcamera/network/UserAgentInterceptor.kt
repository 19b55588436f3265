/*
 * OkHttp interceptor that adds a User-Agent of the form MXJAndroid/<version> (<model>; Android
 * <release>) only when the outgoing request has none, so a value set by the caller passes through
 * unchanged.
 */
package cn.norbevia.mxjcamera.network

import android.os.Build
import cn.norbevia.mxjcamera.BuildConfig
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 用户代理拦截器 - 请求未带 User-Agent 时设置客户端标识
 */
class UserAgentInterceptor : Interceptor {

    /**
     * Built once per interceptor instance, on first use; any blank build field becomes "unknown".
     */
    private val userAgent by lazy {
        val version = BuildConfig.VERSION_NAME.takeIf { it.isNotBlank() } ?: "unknown"
        val model = Build.MODEL.takeIf { it.isNotBlank() } ?: "unknown"
        val android = Build.VERSION.RELEASE.takeIf { it.isNotBlank() } ?: "unknown"
        "MXJAndroid/$version (${model}; Android $android)"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        if (original.header("User-Agent") != null) {
            return chain.proceed(original)
        }

        val request = original.newBuilder()
            .header("User-Agent", userAgent)
            .build()

        return chain.proceed(request)
    }
}
