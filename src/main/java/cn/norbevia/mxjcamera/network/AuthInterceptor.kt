/*
 * Passes each request on unchanged and, when the reply is HTTP 401, signals AuthEventBus before
 * returning that same response.
 */
package cn.norbevia.mxjcamera.network

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // 继续执行请求链
        val response = chain.proceed(request)

        // 401 表示认证失效（未携带/无效/过期），通知全局事件总线
        if (response.code == 401) {
            AuthEventBus.fireAuthInvalid("登录已过期，请重新登录")
        }

        return response
    }
}
