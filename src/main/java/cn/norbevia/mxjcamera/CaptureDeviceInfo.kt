package cn.norbevia.mxjcamera

/**
 * 设备拍摄信息。
 * @property deviceLabel 设备标签
 * @property deviceType 摄像头类型
 * @property deviceResolution 设备分辨率
 */
data class CaptureDeviceInfo(
    val deviceLabel: String,
    val deviceType: String,
    val deviceResolution: String,
)
