package cn.norbevia.mxjcamera.update

/**
 * 服务端返回的最新版本信息
 */
data class AppUpdateInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val updateLog: String,
    val downloadUrl: String,
    val forceUpdate: Boolean
)
