package cn.norbevia.mxjcamera.network

/**
 * Token 失效全局事件总线单例。
 * fireAuthInvalid 可能在拦截器所在的非主线程中调用，回调在调用线程中直接执行。
 * 防抖：触发一次后直到 reset 前不再触发，@Volatile + synchronized 保证原子性。
 */
object AuthEventBus {
    // 认证失效回调（监听 401）
    private var listener: ((String) -> Unit)? = null

    // 防抖标志：防止并发请求同时触发多次
    @Volatile
    private var fired = false

    /**
     * Only the first call after reset or setOnAuthInvalid reaches the listener.
     */
    fun fireAuthInvalid(reason: String) {
        synchronized(this) {
            if (fired) return
            fired = true
            // Runs under the lock; concurrent callers wait for it to return.
            listener?.invoke(reason)
        }
    }

    // 重置防抖标志，允许下次 token 过期再次触发
    fun reset() {
        fired = false
    }

    fun setOnAuthInvalid(callback: (String) -> Unit) {
        listener = callback
        fired = false
    }
}
