package cn.norbevia.mxjcamera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * 声控拍照: 监听麦克风, 音量峰值超过 [THRESHOLD] 时回调 [onTrigger];
 * 两次触发至少间隔 [PAUSE_MS]. [stop] 释放麦克风.
 */
class SoundTrigger(
    private val onTrigger: () -> Unit,
    private val onStatus: (String) -> Unit,
) {
    companion object {
        private const val TAG = "MxjCamera.Sound"
        private const val SAMPLE_RATE = 16000
        // 16 位 PCM 峰值 (满幅 32767)
        private const val THRESHOLD = 12000
        private const val PAUSE_MS = 1500L
    }

    @Volatile
    private var running = false
    private var record: AudioRecord? = null
    private var thread: Thread? = null

    fun start(context: Context?) {
        if (running) return
        if (context == null ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            onStatus("声控拍照：没有麦克风权限")
            return
        }
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val bufSize = maxOf(minBuf, SAMPLE_RATE / 10 * 2)
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize)
        } catch (e: Exception) {
            Log.w(TAG, "AudioRecord failed", e)
            null
        }
        if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
            rec?.release()
            onStatus("声控拍照：麦克风不可用")
            return
        }
        record = rec
        running = true
        rec.startRecording()
        thread = Thread({ listen(rec, bufSize / 2) }, "SoundTrigger").apply { start() }
        onStatus("声控拍照：监听中")
    }

    fun stop() {
        if (!running) return
        running = false
        thread?.join(500)
        thread = null
        record?.let { runCatching { it.stop() }; it.release() }
        record = null
    }

    private fun listen(rec: AudioRecord, samples: Int) {
        val buf = ShortArray(samples)
        var last = 0L
        while (running) {
            val n = rec.read(buf, 0, buf.size)
            if (n <= 0) {
                if (n < 0) break
                continue
            }
            var peak = 0
            for (i in 0 until n) peak = maxOf(peak, kotlin.math.abs(buf[i].toInt()))
            val now = SystemClock.elapsedRealtime()
            if (peak >= THRESHOLD && (last == 0L || now - last >= PAUSE_MS)) {
                last = now
                onStatus("声控拍照：检测到声音，拍照")
                onTrigger()
            }
        }
    }
}
