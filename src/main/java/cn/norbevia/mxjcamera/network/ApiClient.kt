/*
 * Wraps the server's HTTP endpoints as suspend functions. Each one switches to the IO dispatcher,
 * builds an OkHttp request, executes it synchronously and maps the JSON body into a response
 * object. Two lazily built clients share the same interceptor pair and differ only in their
 * timeouts; uploads use the longer one. The mutable token is read by the photo, verify and
 * account-deletion calls to set a Bearer header. Nothing in this object assigns it, so a caller
 * must store the token returned by a login before making those calls. No request method throws:
 * each catches exceptions and returns success=false with an error text.
 */
package cn.norbevia.mxjcamera.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import cn.norbevia.mxjcamera.Config
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * API 客户端
 *
 * 提供与服务器通信的 HTTP 客户端功能
 * 使用 AuthInterceptor 和 UserAgentInterceptor 统一处理认证和标识
 */
object ApiClient {
    private const val TAG = "MxjCamera.Api"

    // 当前登录用户的 token
    var token: String? = null

    // 默认客户端（用于普通 API 请求）- 带认证拦截器
    internal val client: OkHttpClient by lazy {
        // Application interceptors run in the order they are added, so UserAgentInterceptor sees
        // each outgoing request before AuthInterceptor. The lazy delegate builds the client once,
        // on first access, and shares it across all calls.
        OkHttpClient.Builder()
            .addInterceptor(UserAgentInterceptor())
            .addInterceptor(AuthInterceptor())
            .connectTimeout(Config.TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(Config.TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(Config.TIMEOUT, TimeUnit.SECONDS)
            .build()
    }

    // 上传客户端（用于图片上传，更长的超时时间）- 带认证拦截器
    private val uploadClient: OkHttpClient by lazy {
        // Built with its own Builder rather than client.newBuilder(), so this client keeps a
        // separate connection pool and dispatcher. Only uploadPhoto uses it.
        OkHttpClient.Builder()
            .addInterceptor(UserAgentInterceptor())
            .addInterceptor(AuthInterceptor())
            .connectTimeout(Config.UPLOAD_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(Config.UPLOAD_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(Config.UPLOAD_TIMEOUT, TimeUnit.SECONDS)
            .build()
    }
    
    /**
     * 获取图形验证码
     */
    suspend fun getCaptcha(): CaptchaResponse = withContext(Dispatchers.IO) {
        // The HTTP status is never checked here. A JSON error body is mapped as usual, while a
        // non-JSON body makes JSONObject throw, and the catch block turns that into a failure.
        try {
            val request = Request.Builder()
                .url("${Config.API_BASE_URL}/captcha/generate")
                .get()
                .build()
            
            // execute() blocks the thread until the response arrives, which is why the whole
            // function runs inside withContext(Dispatchers.IO).
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: return@withContext CaptchaResponse(
                success = false,
                error = "响应为空"
            )
            
            // If the body is not valid JSON, this line throws and the caught exception's message
            // becomes the error text.
            val json = JSONObject(body)
            CaptchaResponse(
                success = json.optBoolean("success", false),
                data = if (json.has("data")) {
                    // getString throws when captchaId is absent, so a data object without it ends
                    // in the catch block rather than in a CaptchaData with an empty id.
                    val data = json.getJSONObject("data")
                    CaptchaData(
                        captchaId = data.getString("captchaId"),
                        captchaSvg = data.optString("captchaSvg")
                    )
                } else null,
                error = json.optString("error")
            )
        } catch (e: Exception) {
            Log.e(TAG, "getCaptcha failed", e)
            CaptchaResponse(
                success = false,
                error = e.message ?: "网络请求失败"
            )
        }
    }
    
    /**
     * 发送短信验证码
     */
    suspend fun sendSMSCode(phone: String, captchaId: String, captchaText: String): ApiResponse = 
        withContext(Dispatchers.IO) {
        try {
            // Sends the captcha id and the user's answer along with the phone, so getCaptcha must
            // have been called first to obtain captchaId.
            val json = JSONObject().apply {
                put("phone", phone)
                put("captchaId", captchaId)
                put("captchaText", captchaText)
            }
            
            val request = Request.Builder()
                .url("${Config.API_BASE_URL}/sms/send-code")
                .post(json.toString().toRequestBody("application/json".toMediaType()))
                .build()
            
            // Any status code is accepted; only the JSON success flag decides the outcome.
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: return@withContext ApiResponse(
                success = false,
                error = "响应为空"
            )
            
            val resultJson = JSONObject(body)
            // A missing message or error key becomes "" here, unlike deleteAccount, which maps
            // empty strings to null.
            ApiResponse(
                success = resultJson.optBoolean("success", false),
                message = resultJson.optString("message"),
                error = resultJson.optString("error")
            )
        } catch (e: Exception) {
            Log.e(TAG, "sendSMSCode failed", e)
            ApiResponse(
                success = false,
                error = e.message ?: "网络请求失败"
            )
        }
    }

    /**
     * 发送注册验证码
     *
     * @param phone 手机号
     * @return API 响应
     */
    suspend fun sendRegisterCode(phone: String): ApiResponse = withContext(Dispatchers.IO) {
        try {
            // Only the phone is sent, with no captcha fields, unlike sendSMSCode.
            val json = JSONObject().apply {
                put("phone", phone)
            }

            val request = Request.Builder()
                .url("${Config.API_BASE_URL}/auth/send-register-code")
                .post(json.toString().toRequestBody("application/json".toMediaType()))
                .build()

            // Same flow as sendSMSCode: the status code is ignored and success comes from the body
            // alone.
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: return@withContext ApiResponse(
                success = false,
                error = "响应为空"
            )

            val resultJson = JSONObject(body)
            ApiResponse(
                success = resultJson.optBoolean("success", false),
                message = resultJson.optString("message"),
                error = resultJson.optString("error")
            )
        } catch (e: Exception) {
            Log.e(TAG, "sendRegisterCode failed", e)
            ApiResponse(
                success = false,
                error = e.message ?: "网络请求失败"
            )
        }
    }

    /**
     * 发送登录验证码（用于短信登录）
     *
     * @param phone 手机号
     * @return API 响应
     */
    suspend fun sendLoginCode(phone: String): ApiResponse = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                put("phone", phone)
            }

            val request = Request.Builder()
                .url("${Config.API_BASE_URL}/auth/send-login-code")
                .post(json.toString().toRequestBody("application/json".toMediaType()))
                .build()

            // Same request and response mapping as sendRegisterCode; only the endpoint path
            // differs.
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: return@withContext ApiResponse(
                success = false,
                error = "响应为空"
            )

            val resultJson = JSONObject(body)
            ApiResponse(
                success = resultJson.optBoolean("success", false),
                message = resultJson.optString("message"),
                error = resultJson.optString("error")
            )
        } catch (e: Exception) {
            Log.e(TAG, "sendLoginCode failed", e)
            ApiResponse(
                success = false,
                error = e.message ?: "网络请求失败"
            )
        }
    }

    /**
     * 密码登录（使用手机号和密码）
     *
     * @param phone 手机号
     * @param password 密码
     * @return 登录响应
     */
    suspend fun loginWithPassword(phone: String, password: String): LoginResponse = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                put("phone", phone)
                put("password", password)
                // Config.PLATFORM is attached to every login and register request body.
                put("platform", Config.PLATFORM)
            }

            val request = Request.Builder()
                .url("${Config.API_BASE_URL}/auth/login")
                .post(json.toString().toRequestBody("application/json".toMediaType()))
                .build()

            val response = client.newCall(request).execute()
            // The status code is read before the body is consumed so that parseLoginResponse can
            // tell an HTTP error from a 200 response carrying success=false.
            val statusCode = response.code
            val body = response.body?.string() ?: return@withContext LoginResponse(
                success = false,
                error = "响应为空"
            )

            // Shares the parsing path with loginWithSMS and register, so all three produce
            // identical error texts for the same server reply.
            parseLoginResponse(statusCode, body)
        } catch (e: Exception) {
            Log.e(TAG, "loginWithPassword failed", e)
            LoginResponse(
                success = false,
                error = e.message ?: "网络请求失败"
            )
        }
    }

    /**
     * 验证码登录（使用手机号和验证码）
     *
     * @param phone 手机号
     * @param code 验证码
     * @return 登录响应
     */
    suspend fun loginWithSMS(phone: String, code: String): LoginResponse = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                put("phone", phone)
                put("code", code)
                put("platform", Config.PLATFORM)
            }

            val request = Request.Builder()
                .url("${Config.API_BASE_URL}/auth/login-with-code")
                .post(json.toString().toRequestBody("application/json".toMediaType()))
                .build()

            // Mirrors loginWithPassword, sending code in place of password.
            val response = client.newCall(request).execute()
            val statusCode = response.code
            val body = response.body?.string() ?: return@withContext LoginResponse(
                success = false,
                error = "响应为空"
            )

            parseLoginResponse(statusCode, body)
        } catch (e: Exception) {
            Log.e(TAG, "loginWithSMS failed", e)
            LoginResponse(
                success = false,
                error = e.message ?: "网络请求失败"
            )
        }
    }

    /**
     * 注册新用户
     *
     * @param phone 手机号
     * @param code 验证码
     * @param password 密码
     * @param nickname 昵称
     * @return 注册响应
     */
    suspend fun register(phone: String, code: String, password: String, nickname: String): LoginResponse =
        withContext(Dispatchers.IO) {
            try {
                val json = JSONObject().apply {
                    put("phone", phone)
                    put("code", code)
                    put("password", password)
                    put("nickname", nickname)
                    // Registration returns a LoginResponse, so a successful sign-up yields a user
                    // and a token just as a login does.
                    put("platform", Config.PLATFORM)
                }

                val request = Request.Builder()
                    .url("${Config.API_BASE_URL}/auth/register")
                    .post(json.toString().toRequestBody("application/json".toMediaType()))
                    .build()

                val response = client.newCall(request).execute()
                val statusCode = response.code
                val body = response.body?.string() ?: return@withContext LoginResponse(
                    success = false,
                    error = "响应为空"
                )

                parseLoginResponse(statusCode, body)
            } catch (e: Exception) {
                Log.e(TAG, "register failed", e)
                LoginResponse(
                    success = false,
                    error = e.message ?: "网络请求失败"
                )
            }
        }

    /**
     * 解析登录/注册响应
     */
    private fun parseLoginResponse(statusCode: Int, body: String): LoginResponse {
        // The body is parsed before the status check. A non-JSON error page therefore throws
        // JSONException out of this function, and the calling method's catch block reports the
        // exception message instead of the status-based text.
        val json = JSONObject(body)

        // HTTP 错误状态码检查
        if (statusCode != 200) {
            // The error key is preferred and message is the fallback. For example, status 401 with
            // {"message":"bad"} gives error "bad", while status 401 with {} gives "登录失败 (401)".
            val errorMsg = json.optString("error").ifEmpty { json.optString("message") }
            return LoginResponse(
                success = false,
                error = errorMsg.ifEmpty { "登录失败 ($statusCode)" }
            )
        }

        // 检查成功标志（服务端可能返回 success: false 但 HTTP 200）
        val success = json.optBoolean("success", false)
        // A missing success key counts as false, so a 200 response without the flag is treated as
        // a failure.
        if (!success) {
            val errorMsg = json.optString("error").ifEmpty { json.optString("message") }
            return LoginResponse(
                success = false,
                error = errorMsg.ifEmpty { "登录失败" }
            )
        }

        // 提取 data 字段（格式：{ success, data: {...}, error? }）
        val data = json.optJSONObject("data") ?: return LoginResponse(
            success = false,
            error = "响应数据格式错误"
        )

        // 提取 user（检查是否存在）
        val userObj = data.optJSONObject("user") ?: return LoginResponse(
            success = false,
            error = "用户数据缺失"
        )

        // 提取 token（检查是否存在）
        val token = data.optString("token").takeIf { it.isNotEmpty() }
            ?: return LoginResponse(
                success = false,
                error = "token缺失"
            )

        // getInt and getString throw when id or phone is missing. That exception propagates to the
        // caller's catch, whereas a missing nickname becomes "".
        val user = UserData(
            id = userObj.getInt("id"),
            phone = userObj.getString("phone"),
            nickname = userObj.optString("nickname")
        )

        // The token is only returned here; it is not written to ApiClient.token.
        return LoginResponse(
            success = true,
            data = LoginData(user = user, token = token)
        )
    }
    
    /**
     * 上传照片
     *
     * @param bitmap 要上传的图片
     * @param timestamp 照片时间戳
     * @param deviceLabel 设备标签
     * @param deviceType 设备类型
     * @param deviceResolution 分辨率
     */
    suspend fun uploadPhoto(
        context: Context,
        bitmap: Bitmap,
        timestamp: Long,
        deviceLabel: String? = null,
        deviceType: String? = null,
        deviceResolution: String? = null,
        onProgress: ((progress: Int) -> Unit)? = null
    ): UploadResponse = withContext(Dispatchers.IO) {
        try {
            // 将 Bitmap 转换为字节数组
            val stream = java.io.ByteArrayOutputStream()
            // The image is compressed to JPEG at quality 95 and held entirely in memory. Its size
            // is logged before the multipart body is built.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)
            val imageBytes = stream.toByteArray()
            Log.d(TAG, "uploadPhoto: image size = ${imageBytes.size} bytes")

            // 构建 multipart 请求体
            val multipartBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "image",
                    "photo_${timestamp}.jpg",
                    imageBytes.toRequestBody("image/jpeg".toMediaType())
                )
                .addFormDataPart("timestamp", timestamp.toString())

            // 添加设备信息（如果有）
            deviceLabel?.let { multipartBuilder.addFormDataPart("deviceLabel", it) }
            // Optional device fields are added only when non-null, so the server sees absent parts
            // rather than empty ones.
            deviceType?.let { multipartBuilder.addFormDataPart("deviceType", it) }
            deviceResolution?.let { multipartBuilder.addFormDataPart("deviceResolution", it) }

            val multipartBody = multipartBuilder.build()

            // 包装请求体以支持进度跟踪
            val trackedBody = if (onProgress != null) {
                // The body is wrapped only when a progress callback is supplied, so uploads
                // without a listener skip the counting layer.
                CountingRequestBody(multipartBody, onProgress)
            } else {
                multipartBody
            }

            // The Authorization header is set explicitly from token. When token is null the header
            // value is "Bearer " with nothing after it.
            val request = Request.Builder()
                .url("${Config.API_BASE_URL}/photos/user-upload-file")
                .addHeader("Authorization", "Bearer ${token ?: ""}")
                .post(trackedBody)
                .build()
            
            // Uses uploadClient, so the longer Config.UPLOAD_TIMEOUT applies to connecting,
            // writing the image and reading the reply.
            val response = uploadClient.newCall(request).execute()
            // 上传完成，设置进度为 100%
            onProgress?.invoke(100)
            val body = response.body?.string() ?: return@withContext UploadResponse(
                success = false,
                error = "服务器响应为空"
            )

            // HTTP 状态码错误处理
            val errorMsg = ErrorHelper.describeByCode(response.code)
            // A non-null description from ErrorHelper.describeByCode ends the call with that text
            // before the body is parsed as JSON. A null result lets the body decide.
            if (errorMsg != null) {
                return@withContext UploadResponse(success = false, error = errorMsg)
            }

            // A body that is not JSON throws here and is reported through ErrorHelper.describe in
            // the catch block.
            val json = JSONObject(body)
            val rawError = json.optString("error")
            // An empty error is replaced with the default retry text even when success is true, so
            // callers must check success before showing the error. A missing id becomes 0 through
            // optLong.
            UploadResponse(
                success = json.optBoolean("success", false),
                error = if (rawError.isEmpty()) "上传失败，请稍后重试" else rawError,
                filename = json.optString("filename"),
                url = json.optString("url"),
                thumbnailUrl = json.optString("thumbnailUrl"),
                id = json.optLong("id"),
                timestamp = json.optString("timestamp")
            )
        } catch (e: Exception) {
            Log.e(TAG, "uploadPhoto failed", e)
            // Unlike the other methods, exceptions here are turned into text by
            // ErrorHelper.describe rather than by taking e.message directly.
            UploadResponse(
                success = false,
                error = ErrorHelper.describe(e)
            )
        }
    }

    /**
     * 删除照片（用户端）
     * 调用 DELETE /photos/by-id/:id
     *
     * @param photoId 照片 ID
     * @return 删除响应
     */
    suspend fun deletePhoto(photoId: Long): DeletePhotoResponse = withContext(Dispatchers.IO) {
        try {
            // The numeric photoId is placed directly into the path, so 42 produces
            // /photos/by-id/42.
            val request = Request.Builder()
                .url("${Config.API_BASE_URL}/photos/by-id/$photoId")
                .addHeader("Authorization", "Bearer ${token ?: ""}")
                .delete()
                .build()

            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: return@withContext DeletePhotoResponse(
                success = false,
                error = "响应为空"
            )

            // The 401 check runs only after the body is read. A 401 response with no body is
            // therefore reported as "响应为空", not as an expired login.
            if (response.code == 401) {
                return@withContext DeletePhotoResponse(success = false, error = "登录已过期")
            }

            // Status codes other than 401 are not inspected; the JSON success flag decides the
            // result.
            val json = JSONObject(body)
            DeletePhotoResponse(
                success = json.optBoolean("success", false),
                message = json.optString("message"),
                error = json.optString("error")
            )
        } catch (e: Exception) {
            Log.e(TAG, "deletePhoto failed", e)
            DeletePhotoResponse(
                success = false,
                error = e.message ?: "删除失败"
            )
        }
    }

    /**
     * 解析 Base64 图片
     */
    fun parseBase64Image(base64: String): Bitmap? {
        return try {
            // Base64.DEFAULT decoding throws IllegalArgumentException on malformed input, and the
            // catch block turns that into null. decodeByteArray returns null without throwing when
            // the bytes are not an image. This function is not suspend and runs on the caller's
            // thread.
            val imageBytes = Base64.decode(base64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        } catch (e: Exception) {
            Log.e(TAG, "parseBase64Image failed", e)
            null
        }
    }

    /**
     * 验证 Token 是否有效
     *
     * @return ApiResponse
     */
    suspend fun verifyToken(): ApiResponse = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("${Config.API_BASE_URL}/auth/verify")
                .addHeader("Authorization", "Bearer ${token ?: ""}")
                .get()
                .build()

            // Only the JSON success flag matters. A rejected token yields success=false only if
            // the server returns a JSON body saying so; otherwise the parse failure lands in the
            // catch block.
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: return@withContext ApiResponse(
                success = false,
                error = "响应为空"
            )

            val json = JSONObject(body)
            ApiResponse(
                success = json.optBoolean("success", false),
                message = json.optString("message"),
                error = json.optString("error")
            )
        } catch (e: Exception) {
            Log.e(TAG, "verifyToken failed", e)
            ApiResponse(
                success = false,
                error = e.message ?: "验证失败"
            )
        }
    }

    /**
     * 注销当前账户。
     *
     * @return 注销结果
     */
    suspend fun deleteAccount(password: String, confirmation: String): DeleteAccountResponse = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                put("password", password)
                // The password and the confirmation text are sent as given, with no local
                // validation.
                put("confirmation", confirmation)
            }
            val request = Request.Builder()
                .url("${Config.API_BASE_URL}/users/account/delete")
                .addHeader("Authorization", "Bearer ${token ?: ""}")
                .post(json.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: return@withContext DeleteAccountResponse(
                success = false,
                error = "响应为空"
            )
            val resultJson = JSONObject(body)
            // Empty strings are mapped to null here, so callers can test message, code and error
            // for absence. The code field exists only on this response type.
            DeleteAccountResponse(
                success = resultJson.optBoolean("success", false),
                message = resultJson.optString("message").ifEmpty { null },
                code = resultJson.optString("code").ifEmpty { null },
                error = resultJson.optString("error").ifEmpty { null }
            )
        } catch (e: Exception) {
            // Network or parse failures fall back to "注销失败" only when the exception carries no
            // message.
            Log.e(TAG, "deleteAccount failed", e)
            DeleteAccountResponse(
                success = false,
                error = e.message ?: "注销失败"
            )
        }
    }
}
