/*
 * Wraps a request body so that uploading it reports progress as a percentage. writeTo sends the
 * delegate's bytes through a counting sink, which calls onProgress after each chunk it writes.
 */
package cn.norbevia.mxjcamera.network

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * 带进度的 RequestBody 包装类。
 * 通过 ForwardingSink 拦截 writeTo，累计写入字节数，
 * 计算百分比后回调 onProgress 通知上传进度。
 */
class CountingRequestBody(
    private val delegate: RequestBody,
    private val onProgress: (Int) -> Unit
) : RequestBody() {

    // MIME 类型委托给原始 RequestBody
    override fun contentType(): MediaType? = delegate.contentType()

    // 内容长度，委托给原始 RequestBody（获取失败返回 -1）
    override fun contentLength(): Long {
        return try {
            delegate.contentLength()
        } catch (e: Exception) {
            -1L
        }
    }

    override fun writeTo(sink: BufferedSink) {
        // 包装 sink：每次 write 时累加字节数并计算百分比
        val countingSink = object : ForwardingSink(sink) {
            // 已写入的字节数
            private var bytesWritten = 0L
            // 总字节数，未知时为 -1
            private val totalBytes = contentLength()

            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                bytesWritten += byteCount
                // No progress is reported when the length is unknown (-1) or zero. For example,
                // 512 of 2048 bytes gives 25, and the last chunk gives 99, never 100.
                if (totalBytes > 0) {
                    // 计算百分比，限制在 0-99
                    val progress = (bytesWritten * 100 / totalBytes).toInt().coerceIn(0, 99)
                    onProgress(progress)
                }
            }
        }

        // 用带计数的 sink 写入原始数据
        val bufferedSink = countingSink.buffer()
        delegate.writeTo(bufferedSink)
        // Bytes still held in the buffer reach the counting sink only on this flush.
        bufferedSink.flush()
    }
}
