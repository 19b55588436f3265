package cn.norbevia.mxjcamera.network

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

object ErrorHelper {
    // 网络相关异常对应中文提示
    fun describe(exception: Throwable): String {
        // Subclasses first: UnknownHost, SocketTimeout and SSL exceptions are all IOExceptions, so
        // moving the IOException branch up would hide them.
        return when (exception) {
            // 无法连接：WiFi 断开、DNS 失败、host unreachable
            is UnknownHostException ->
                "网络无法连接，请检查 WiFi 或移动网络"
            // 连接超时 / 读取超时
            is SocketTimeoutException ->
                "网络请求超时，请检查网络后重试"
            // SSL 错误（证书问题等）
            is SSLException ->
                "网络安全连接失败，请检查网络环境"
            // 其他 IO 异常（连接重置、断开等）
            is IOException ->
                "网络连接异常，请检查网络后重试"
            // 非网络异常 → 回退到原始 message
            else -> exception.message ?: "操作失败，请稍后重试"
        }
    }

    // HTTP 状态码对应中文提示，通用兜底
    fun describeByCode(code: Int): String? {
        // Returns null for unlisted codes such as 400 or 3xx, so callers need their own fallback
        // text.
        return when (code) {
            // token 失效 / 未登录，提示重新登录
            401 -> "登录已过期，请重新登录"
            // 账号或密码错误
            403 -> "账号或密码错误，请重新登录"
            // 资源不存在
            404 -> "请求的资源不存在"
            // 服务器内部错误
            in 500..599 -> "服务器暂时无法响应，请稍后重试"
            else -> null
        }
    }
}
