/*
 * Stand-in for the app's backend (Config.API_BASE_URL and WEB_BASE_URL), which can't be had here:
 * a small HTTP server on loopback that serves what the app calls, with real state (users, tokens,
 * captchas, SMS codes, photos, the published app version). The SMS gateway is outside: each code it
 * would send is written to standard output and kept in [sentCodes].
 */
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import org.json.JSONObject

class BackendServer {

    class User(val id: Int, val phone: String, var nickname: String, var password: String, val createdAt: Long) {
        var wechatOpenid: String? = null
    }

    class StoredPhoto(val id: Long, val ownerId: Int, val filename: String, val bytes: ByteArray, val fields: Map<String, String>)

    data class Release(val versionCode: Int, val versionName: String, val updateLog: String, val forceUpdate: Boolean, val packageSize: Int)

    private val random = SecureRandom()
    private val users = mutableMapOf<String, User>()          // by phone
    private val tokens = mutableMapOf<String, Int>()          // token -> user id
    private val captchas = mutableMapOf<String, String>()     // captcha id -> text
    private val codes = mutableMapOf<String, String>()        // phone -> SMS code
    val photos = mutableMapOf<Long, StoredPhoto>()
    /** Every SMS code sent, in order, as phone to code. */
    val sentCodes = mutableListOf<Pair<String, String>>()
    private var nextUserId = 1
    private var nextPhotoId = 1000L

    /** The version the server publishes; read from version.properties beside this class. */
    @Volatile
    var release: Release = javaClass.getResourceAsStream("version.properties")!!.use { input ->
        val p = Properties().apply { load(input.reader(Charsets.UTF_8)) }
        Release(p.getProperty("versionCode").toInt(), p.getProperty("versionName"), p.getProperty("updateLog"),
            p.getProperty("forceUpdate").toBoolean(), p.getProperty("packageSize").toInt())
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): BackendServer {
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                respond(ex, 500, JSONObject().put("success", false).put("error", e.toString()))
            } finally {
                ex.close()
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    @Synchronized
    fun captchaText(captchaId: String): String? = captchas[captchaId]

    @Synchronized
    fun userByPhone(phone: String): User? = users[phone]

    @Synchronized
    fun lastCodeFor(phone: String): String? = sentCodes.lastOrNull { it.first == phone }?.second

    /** The mini program's part: binds a WeChat account to the user of this phone. */
    @Synchronized
    fun bindWechat(phone: String, openid: String) {
        users.getValue(phone).wechatOpenid = openid
    }

    /** Registers a user directly, as an earlier sign-up would have. */
    @Synchronized
    fun addUser(phone: String, password: String, nickname: String, createdAt: Long = System.currentTimeMillis()): User =
        User(nextUserId++, phone, nickname, password, createdAt).also { users[phone] = it }

    @Synchronized
    fun photosOf(phone: String): List<StoredPhoto> {
        val id = users[phone]?.id ?: return emptyList()
        return photos.values.filter { it.ownerId == id }
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestMethod
        when {
            method == "GET" && path == "/api/captcha/generate" -> {
                val id = UUID.randomUUID().toString()
                val text = (1..4).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
                captchas[id] = text
                val svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"120\" height=\"40\">" +
                    "<text x=\"12\" y=\"30\" font-size=\"26\" fill=\"#333\">$text</text></svg>"
                ok(ex, JSONObject().put("data", JSONObject().put("captchaId", id).put("captchaSvg", svg)))
            }
            method == "POST" && path == "/api/sms/send-code" -> {
                val body = jsonBody(ex)
                val expected = captchas.remove(body.optString("captchaId"))
                if (expected == null || !expected.equals(body.optString("captchaText").trim(), ignoreCase = true)) {
                    fail(ex, "图形验证码错误")
                } else sendCode(ex, body.getString("phone"))
            }
            method == "POST" && path == "/api/auth/send-register-code" -> {
                val phone = jsonBody(ex).getString("phone")
                if (users.containsKey(phone)) fail(ex, "该手机号已注册") else sendCode(ex, phone)
            }
            method == "POST" && path == "/api/auth/send-login-code" -> {
                val phone = jsonBody(ex).getString("phone")
                if (!users.containsKey(phone)) fail(ex, "该手机号未注册") else sendCode(ex, phone)
            }
            method == "POST" && path == "/api/auth/register" -> {
                val body = jsonBody(ex)
                val phone = body.getString("phone")
                when {
                    users.containsKey(phone) -> fail(ex, "该手机号已注册")
                    !takeCode(phone, body.optString("code")) -> fail(ex, "验证码错误或已过期")
                    body.optString("password").length < 6 -> fail(ex, "密码至少6位")
                    body.optString("nickname").length < 2 -> fail(ex, "昵称至少2个字符")
                    else -> signedIn(ex, addUser(phone, body.getString("password"), body.getString("nickname")))
                }
            }
            method == "POST" && path == "/api/auth/login" -> {
                val body = jsonBody(ex)
                val user = users[body.optString("phone")]
                if (user == null || user.password != body.optString("password")) fail(ex, "手机号或密码错误")
                else signedIn(ex, user)
            }
            method == "POST" && path == "/api/auth/login-with-code" -> {
                val body = jsonBody(ex)
                val user = users[body.optString("phone")]
                when {
                    user == null -> fail(ex, "该手机号未注册")
                    !takeCode(user.phone, body.optString("code")) -> fail(ex, "验证码错误或已过期")
                    else -> signedIn(ex, user)
                }
            }
            method == "GET" && path == "/api/auth/verify" -> authed(ex) { ok(ex, JSONObject().put("message", "token 有效")) }
            method == "GET" && path == "/api/users/profile" -> authed(ex) { user ->
                val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                ok(ex, JSONObject().put("data", JSONObject()
                    .put("id", user.id).put("phone", user.phone).put("nickname", user.nickname)
                    .put("createdAt", iso.format(Date(user.createdAt)))
                    .put("wechatOpenid", user.wechatOpenid ?: "")))
            }
            method == "POST" && path == "/api/users/account/delete" -> authed(ex) { user ->
                val body = jsonBody(ex)
                when {
                    body.optString("confirmation") != "DELETE" ->
                        respond(ex, 400, JSONObject().put("success", false).put("code", "INVALID_CONFIRMATION").put("error", "确认词错误"))
                    body.optString("password") != user.password ->
                        respond(ex, 400, JSONObject().put("success", false).put("code", "INVALID_PASSWORD").put("error", "密码错误"))
                    else -> {
                        users.remove(user.phone)
                        tokens.values.removeAll { it == user.id }
                        photos.values.removeAll { it.ownerId == user.id }
                        ok(ex, JSONObject().put("message", "账号已注销"))
                    }
                }
            }
            method == "POST" && path == "/api/photos/user-upload-file" -> authed(ex) { user -> upload(ex, user) }
            method == "DELETE" && path.startsWith("/api/photos/by-id/") -> authed(ex) { user ->
                val photo = path.removePrefix("/api/photos/by-id/").toLongOrNull()?.let { photos[it] }
                if (photo == null || photo.ownerId != user.id) {
                    respond(ex, 404, JSONObject().put("success", false).put("error", "照片不存在"))
                } else {
                    photos.remove(photo.id)
                    ok(ex, JSONObject().put("message", "删除成功"))
                }
            }
            method == "GET" && path == "/api/app/version/check" -> {
                val r = release
                ok(ex, JSONObject().put("data", JSONObject()
                    .put("versionCode", r.versionCode).put("versionName", r.versionName)
                    .put("updateLog", r.updateLog).put("forceUpdate", r.forceUpdate)
                    .put("downloadUrl", "$baseUrl/api/app/download/mxjcamera-${r.versionName}.apk")))
            }
            method == "GET" && path == "/api/app/download/mxjcamera-${release.versionName}.apk" ->
                send(ex, 200, "application/vnd.android.package-archive", packageBytes(release))
            method == "GET" && path == "/images/mxjicon.jpg" -> send(ex, 200, "image/jpeg", placeholderJpeg())
            else -> respond(ex, 404, JSONObject().put("success", false).put("error", "not found"))
        }
    }

    private fun upload(ex: HttpExchange, user: User) {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        if (boundary.isNullOrEmpty()) return fail(ex, "缺少图片")
        val fields = mutableMapOf<String, String>()
        var image: ByteArray? = null
        MultipartReader(ex.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = part.headers["Content-Disposition"]?.substringAfter("name=\"")?.substringBefore('"') ?: continue
                if (name == "image") image = part.body.readByteArray() else fields[name] = part.body.readUtf8()
            }
        }
        val bytes = image ?: return fail(ex, "缺少图片")
        val id = nextPhotoId++
        val filename = "u${user.id}_$id.jpg"
        photos[id] = StoredPhoto(id, user.id, filename, bytes, fields)
        ok(ex, JSONObject().put("id", id).put("filename", filename)
            .put("url", "$baseUrl/uploads/$filename").put("thumbnailUrl", "$baseUrl/uploads/thumb_$filename")
            .put("timestamp", fields["timestamp"] ?: ""))
    }

    private fun sendCode(ex: HttpExchange, phone: String) {
        val code = String.format("%06d", random.nextInt(1_000_000))
        codes[phone] = code
        sentCodes += phone to code
        println("[stand-in backend] SMS to $phone: $code")
        ok(ex, JSONObject().put("message", "验证码已发送"))
    }

    private fun takeCode(phone: String, code: String): Boolean =
        code.isNotEmpty() && codes[phone] == code && codes.remove(phone) != null

    private fun signedIn(ex: HttpExchange, user: User) {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user.id
        ok(ex, JSONObject().put("data", JSONObject()
            .put("user", JSONObject().put("id", user.id).put("phone", user.phone).put("nickname", user.nickname))
            .put("token", token)))
    }

    private inline fun authed(ex: HttpExchange, block: (User) -> Unit) {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val userId = token?.let { tokens[it] }
        val user = users.values.firstOrNull { it.id == userId }
        if (user == null) respond(ex, 401, JSONObject().put("success", false).put("error", "未登录或登录已过期"))
        else block(user)
    }

    private fun jsonBody(ex: HttpExchange) = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))

    private fun ok(ex: HttpExchange, json: JSONObject) = respond(ex, 200, json.put("success", true))

    private fun fail(ex: HttpExchange, error: String) = respond(ex, 200, JSONObject().put("success", false).put("error", error))

    private fun respond(ex: HttpExchange, status: Int, json: JSONObject) =
        send(ex, status, "application/json; charset=utf-8", json.toString().toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun packageBytes(r: Release): ByteArray {
        val line = "MXJ camera update package ${r.versionName} (${r.versionCode})\n".toByteArray()
        return ByteArray(r.packageSize) { line[it % line.size] }
    }

    private fun placeholderJpeg(): ByteArray {
        val img = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(0x6A, 0x3D, 0xE8)
        g.fillRect(0, 0, 240, 240)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }
}
