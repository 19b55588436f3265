/*
 * Retries deletion of the cloud photos queued in the local pending table, working through the
 * records one by one on the IO dispatcher. Each queued cloudPhotoId is sent to
 * ApiClient.deletePhoto. A queue row is removed only when the server reports success or returns
 * error text that reads as already gone. Otherwise the row stays for the next sync call.
 */
package cn.norbevia.mxjcamera.storage

import android.content.Context
import android.util.Log
import cn.norbevia.mxjcamera.network.ApiClient
import cn.norbevia.mxjcamera.network.NetworkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 延迟删除同步器：在网络可用时重试删除对应的云端照片
 *
 * - 网络不可用：直接 return，队列留待下一次
 * - 单条删除成功，或错误表明云端已不存在：删除队列记录
 * - 单条删除其他失败或请求异常：留队列等下次
 * - 其他异常：捕获后记录日志，不抛出
 */
object CloudDeleteSync {
    private const val TAG = "MxjCamera.CloudDeleteSync"

    /** 同步待删除队列 */
    suspend fun sync(context: Context): Unit = withContext(Dispatchers.IO) {
        try {
            if (!NetworkUtil.isOnline(context)) return@withContext

            val dao = PhotoDatabase.getDatabase(context).pendingCloudDeleteDao()
            val pending = dao.getAll()
            if (pending.isEmpty()) return@withContext

            Log.d(TAG, "待删云端照片 ${pending.size} 条，开始重试")

            for (record in pending) {
                val shouldRemove = try {
                    val response = ApiClient.deletePhoto(record.cloudPhotoId)
                    if (response.success) {
                        Log.d(TAG, "云端照片 ${record.cloudPhotoId} 删除成功")
                        true
                    } else {
                        // 云端返回失败：404 视为已不存在 → 清理本地记录；其他情况保留重试
                        val error = response.error.orEmpty()
                        // The match is a plain substring test on the error text, so an error such
                        // as "HTTP 404" counts as gone and its row is dropped.
                        if (error.contains("不存在") || error.contains("已删") || error.contains("not found") || error.contains("404")) {
                            Log.d(TAG, "云端照片 ${record.cloudPhotoId} 不存在，视为已删除")
                            true
                        } else {
                            Log.w(TAG, "云端照片 ${record.cloudPhotoId} 删除暂失败：$error，保留重试")
                            false
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "重试删除 ${record.cloudPhotoId} 网络异常，留待下次", e)
                    // 继续处理下一条
                    false
                }
                // Rows are deleted by local id, not by cloudPhotoId, so each row queued for the
                // same photo is handled by its own iteration.
                if (shouldRemove) {
                    dao.deleteById(record.id)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "sync failed", e)
        }
    }
}
