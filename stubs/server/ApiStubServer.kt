// Stand-in for the app's API server, for tests and local runs only: NOT the real service.
// It answers the app's wire contract from in-memory state, on 127.0.0.1 (port 8090 by default).
package stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ApiStubServer(port: Int = 8090) {
    /** One JSON answer, sent as {"code","message","data"} with HTTP status 200. */
    private class Reply(val code: Int, val message: String, val data: Any? = null)

    /** A route's method and handler; a handler returns null when it has written the response itself. */
    private class Route(val method: String, val handler: (HttpExchange) -> Reply?)

    private val requestedPort = port
    @Volatile private var server: HttpServer? = null

    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val smsCodes = ConcurrentHashMap<String, String>()
    private val feedbackLog = Collections.synchronizedList(mutableListOf<Map<String, Any?>>())
    private val statusLog = Collections.synchronizedList(mutableListOf<Map<String, Any?>>())

    /** The bound port once started (useful with port 0), else the requested one. */
    val port: Int get() = server?.address?.port ?: requestedPort
    val feedbacks: List<Map<String, Any?>> get() = synchronized(feedbackLog) { feedbackLog.toList() }
    val statuses: List<Map<String, Any?>> get() = synchronized(statusLog) { statusLog.toList() }
    fun smsCode(phone: String): String? = smsCodes[phone]
    fun isIssued(token: String): Boolean = token in tokens

    private val routes: Map<String, Route> = mapOf(
        "/api/agreement/all" to Route("GET", ::agreements),
        "/api/login/token" to Route("POST", ::loginToken),
        "/api/sms/send" to Route("POST", ::sendSms),
        "/api/login" to Route("POST", ::login),
        "/api/feedback" to Route("POST", ::feedback),
        "/api/status/update" to Route("POST", ::updateStatus),
    ) + PAGES.map { (name, title) -> "/agreement/$name.html" to Route("GET") { sendHtml(it, title); null } }

    @Synchronized
    fun start(): ApiStubServer {
        check(server == null) { "already started" }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0)
        http.createContext("/", ::handle)
        http.executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
        // Started from a daemon thread so its dispatcher thread is a daemon too: a test JVM can exit
        // without stop(). main() blocks by itself.
        Thread(http::start).apply { isDaemon = true; start(); join() }
        server = http
        return this
    }

    @Synchronized
    fun stop() {
        val http = server ?: return
        server = null
        http.stop(0)
        (http.executor as ExecutorService).shutdownNow()
    }

    private fun handle(ex: HttpExchange) = ex.use {
        val route = routes[ex.requestURI.path]
        val reply = when {
            route == null -> Reply(404, "not found")
            ex.requestMethod != route.method -> Reply(405, "method not allowed")
            else -> try {
                route.handler(ex) ?: return@use
            } catch (e: IllegalArgumentException) { // e.g. a malformed %-escape in a form body
                Reply(400, "bad request: ${e.message}")
            } catch (e: Exception) {
                Reply(500, "stub error: $e")
            }
        }
        val json = mapOf("code" to reply.code, "message" to reply.message, "data" to reply.data)
        send(ex, "application/json", gson.toJson(json))
    }

    private fun agreements(ex: HttpExchange): Reply {
        val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"
        val types = listOf(1 to "privacy", 2 to "user", 7 to "sdk", 8 to "detailed")
        return Reply(200, "success", types.map { (type, name) ->
            mapOf("protocolType" to type, "protocolUrl" to "http://$host/agreement/$name.html")
        })
    }

    private fun loginToken(ex: HttpExchange): Reply {
        val form = form(ex)
        val imeiField = form["reqimei"]
        val imeiHeader = ex.requestHeaders.getFirst("reqimei")
        if (form["appSource"].isNullOrBlank() || (imeiField.isNullOrBlank() && imeiHeader.isNullOrBlank())) {
            return Reply(400, "appSource 或 reqimei 为空")
        }
        val token = form["token"]?.takeIf { it in tokens } ?: newToken()
        return Reply(200, "success", mapOf("token" to token))
    }

    private fun sendSms(ex: HttpExchange): Reply {
        val phone = form(ex)["phone"].orEmpty()
        if (!PHONE.matches(phone)) return Reply(400, "手机号格式错误")
        val code = "%06d".format(random.nextInt(1_000_000))
        smsCodes[phone] = code
        println("[stub-server] SMS code for $phone: $code")
        return Reply(200, "success")
    }

    private fun login(ex: HttpExchange): Reply {
        val form = form(ex)
        val phone = form["phone"]
        val code = form["code"]
        // remove(key, value) checks and uses up the code in one step
        if (phone == null || code == null || !smsCodes.remove(phone, code)) return Reply(401, "验证码错误")
        return Reply(200, "success", mapOf("token" to newToken(), "phone" to phone))
    }

    private fun feedback(ex: HttpExchange): Reply {
        val body = jsonBody(ex)
        if (body == null || text(body, "content").isNullOrBlank() || text(body, "contactInformation").isNullOrBlank()) {
            return Reply(400, "反馈内容或联系方式为空")
        }
        feedbackLog += fields(body)
        return Reply(200, "success", "反馈成功")
    }

    private fun updateStatus(ex: HttpExchange): Reply {
        val body = jsonBody(ex)
        val deviceId = body?.let { text(it, "deviceId") }
        if (body == null || deviceId.isNullOrBlank()) return Reply(400, "deviceId 为空")
        val record = fields(body)
        statusLog += record
        val data = mapOf("deviceId" to deviceId, "status" to record["status"], "updateTime" to System.currentTimeMillis())
        return Reply(200, "success", data)
    }

    private fun newToken(): String = UUID.randomUUID().toString().replace("-", "").also { tokens += it }

    private fun form(ex: HttpExchange): Map<String, String> =
        body(ex).split('&').filter { it.isNotEmpty() }.associate { pair ->
            val parts = pair.split('=', limit = 2)
            URLDecoder.decode(parts[0], Charsets.UTF_8) to URLDecoder.decode(parts.getOrElse(1) { "" }, Charsets.UTF_8)
        }

    /** The body as a JSON object, or null when it is not one. */
    private fun jsonBody(ex: HttpExchange): JsonObject? =
        runCatching { JsonParser.parseString(body(ex)) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject

    private fun text(obj: JsonObject, key: String): String? =
        obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /** A JSON object as plain Kotlin values, in the order sent; whole numbers that fit become Int. */
    private fun fields(obj: JsonObject): Map<String, Any?> = obj.entrySet().associate { it.key to plain(it.value) }

    private fun plain(e: JsonElement): Any? = when {
        e.isJsonNull -> null
        e.isJsonObject -> fields(e.asJsonObject)
        e.isJsonArray -> e.asJsonArray.map(::plain)
        e.asJsonPrimitive.isNumber -> e.asBigDecimal.let { runCatching { it.intValueExact() }.getOrDefault(it.toDouble()) }
        e.asJsonPrimitive.isBoolean -> e.asBoolean
        else -> e.asString
    }

    private fun body(ex: HttpExchange): String = ex.requestBody.readBytes().toString(Charsets.UTF_8)

    private fun sendHtml(ex: HttpExchange, title: String) = send(ex, "text/html",
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head>" +
            "<body><h1>$title</h1><p>Stand-in page from the stub API server.</p></body></html>")

    private fun send(ex: HttpExchange, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
        private val random = SecureRandom()
        private val PHONE = Regex("[0-9]{11}")
        private val PAGES = mapOf(
            "privacy" to "隐私政策", "user" to "用户协议", "sdk" to "第三方SDK清单", "detailed" to "个人信息收集清单",
        )
        private val sharedServer by lazy { ApiStubServer(8090).start() }

        /** One server on port 8090 (the app's configured address), started once per JVM on first use. */
        fun shared(): ApiStubServer = sharedServer
    }
}

fun main(args: Array<String>) {
    val server = ApiStubServer(args.firstOrNull()?.toInt() ?: 8090).start()
    println("[stub-server] listening on http://127.0.0.1:${server.port}/")
    Thread.currentThread().join()
}
