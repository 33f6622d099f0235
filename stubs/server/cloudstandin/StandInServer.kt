/*
 * STAND-IN for the QuameRia cloud API (not the real one): an HTTPS server on this machine with
 * in-memory state, answering in the shapes the app reads. Tests call StandIn.start(); the start
 * command runs main(), which prints the base URL and the JVM settings the app needs.
 *
 * Extension API (one file per area):
 *  - Write `object FooRoutes : Area { override fun routes(r: Router) { ... } }` and add FooRoutes to AREAS below.
 *  - r.get(path) { call -> ... }, r.post(...), r.on(method, path) { }; a path ending in "*" is a prefix
 *    (call.rest holds what follows it; "*" as method takes any). Exact routes win, then the longest prefix.
 *  - A handler returns a JSONObject (200) or a Reply; fail(status, code, message) answers {"error","message"}.
 *  - call.body (JSONObject, {} when none), call.query(name), call.header(name), call.path, call.method.
 *  - call.account(): the caller's Account from the bearer token (401 session_invalid otherwise).
 *    call.workspace(): the Workspace named by the X-Workspace-Id header, else the workspaceId/workspace_id
 *    query or body field, else the account's own (404 / 403 access_denied if not an active member).
 *  - State: Cloud.accounts / Cloud.workspaces / Cloud.sessions; per-area state on an account or a
 *    workspace with `x.area("food") { FoodState() }`; revision counters with ws.revision(key) / ws.bump(key).
 *    Every request runs under synchronized(Cloud), so handlers need no locking of their own.
 */
package cloudstandin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.json.JSONObject

/** Every area the server answers. Registering a new area is one line here. */
val AREAS: List<Area> = listOf(
    AuthRoutes,
    FoodRoutes,
    BillingLegalOrgRoutes,
    FinanceRoutes,
    NotificationRoutes,
    VenderRoutes,
    OperationsRoutes, InventoryRoutes,
    CustomerRoutes,
)

interface Area {
    fun routes(r: Router)
}

typealias Handler = (Call) -> Any

class Reply(val status: Int, val json: JSONObject? = null, val text: String? = null, val headers: Map<String, String> = emptyMap())

class ApiError(val status: Int, val code: String, message: String) : RuntimeException(message)

fun fail(status: Int, code: String, message: String): Nothing = throw ApiError(status, code, message)

class Router {
    private val exact = HashMap<String, Handler>()
    private val prefixes = ArrayList<Triple<String, String, Handler>>()

    fun get(path: String, handler: Handler) = on("GET", path, handler)
    fun post(path: String, handler: Handler) = on("POST", path, handler)
    fun on(method: String, path: String, handler: Handler) {
        if (path.endsWith("*")) prefixes += Triple(method, path.dropLast(1), handler) else exact["$method $path"] = handler
    }

    internal fun find(method: String, path: String): Pair<Handler, String>? =
        exact["$method $path"]?.let { it to "" }
            ?: prefixes.filter { (m, p) -> (m == method || m == "*") && path.startsWith(p) }
                .maxByOrNull { it.second.length }?.let { it.third to path.removePrefix(it.second) }
}

/** Per-area state hung on an account or a workspace. */
open class Scoped {
    private val areas = HashMap<String, Any>()
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> area(key: String, init: () -> T): T = areas.getOrPut(key, init) as T
}

class Account(val id: String, var email: String, var name: String) : Scoped() {
    private var passwordHash = ""
    var workspaceId: String? = null
    var mfaEnrolled = false
    fun setPassword(password: String) { passwordHash = hash(id + password) }
    val hasPassword get() = passwordHash.isNotEmpty()
    fun checkPassword(password: String) = passwordHash.isNotEmpty() && passwordHash == hash(id + password)
}

class Member(val accountId: String, var role: String, var active: Boolean = true, val info: JSONObject = JSONObject())

class Workspace(val id: String, var name: String, val ownerId: String) : Scoped() {
    val info = JSONObject()
    var planCode = "FREE"
    var planName = "Gratis"
    var maxUsers = 3
    var maxAdmins = 1
    val members = LinkedHashMap<String, Member>()
    private val revisions = HashMap<String, Long>()
    fun revision(key: String = "main") = revisions[key] ?: 0L
    fun bump(key: String = "main"): Long = (revision(key) + 1).also { revisions[key] = it }
    fun activeMember(accountId: String) = members[accountId]?.takeIf { it.active }
}

class Session(val token: String, val accountId: String, var expiresAt: Long) {
    var mfaVerified = false
}

object Cloud {
    val accounts = LinkedHashMap<String, Account>()
    val workspaces = LinkedHashMap<String, Workspace>()
    val sessions = HashMap<String, Session>()
    private val random = SecureRandom()

    fun id(prefix: String) = prefix + "_" + token(9)
    fun token(bytes: Int = 24): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    fun accountByEmail(email: String) = accounts.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
    fun openSession(account: Account, lifetimeMillis: Long) =
        Session(token(), account.id, System.currentTimeMillis() + lifetimeMillis).also { sessions[it.token] = it }
}

class Call(
    val method: String,
    val path: String,
    val rest: String,
    private val queryMap: Map<String, String>,
    private val exchange: HttpExchange,
    val body: JSONObject,
) {
    fun query(name: String): String? = queryMap[name]
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun token(): String? = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")

    fun session(): Session {
        val session = token()?.let { Cloud.sessions[it] }
        if (session == null || session.expiresAt < System.currentTimeMillis() || Cloud.accounts[session.accountId] == null) {
            token()?.let { Cloud.sessions.remove(it) }
            fail(401, "session_invalid", "La sesión ya no es válida. Inicia sesión de nuevo.")
        }
        return session
    }

    /** Outside /v1/auth/, /v1/security/ and /v1/legal/, an account with an authenticator must have verified it in this session. */
    fun account(): Account {
        val session = session()
        val account = Cloud.accounts.getValue(session.accountId)
        if (account.mfaEnrolled && !session.mfaVerified && !path.startsWith("/v1/auth/") && !path.startsWith("/v1/security/") &&
            !path.startsWith("/v1/legal/")) {
            fail(403, "IAM_MFA_REQUIRED", "Verifica tu identidad con tu autenticador.")
        }
        return account
    }

    fun workspace(): Workspace {
        val account = account()
        val id = header("X-Workspace-Id")?.takeIf { it.isNotBlank() }
            ?: query("workspaceId") ?: query("workspace_id")
            ?: body.optString("workspaceId").ifBlank { body.optString("workspace_id") }.ifBlank { account.workspaceId }
            ?: fail(404, "not_found", "No hay un negocio activo.")
        val workspace = Cloud.workspaces[id] ?: fail(404, "not_found", "El negocio no existe.")
        workspace.activeMember(account.id) ?: fail(403, "access_denied", "No tienes acceso a este negocio.")
        return workspace
    }
}

fun hash(text: String): String = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** A real PDF of text lines in Helvetica, from ([left], [top]) down, [perPage] lines a page. */
fun linesPdf(lines: List<String>, size: Float, leading: Float, left: Float, top: Float, perPage: Int = Int.MAX_VALUE): ByteArray =
    PDDocument().use { pdf ->
        lines.chunked(perPage).forEach { page ->
            PDPageContentStream(pdf, PDPage().also(pdf::addPage)).use { out ->
                out.beginText()
                out.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), size)
                out.setLeading(leading)
                out.newLineAtOffset(left, top)
                page.forEach { out.showText(it); out.newLine() }
                out.endText()
            }
        }
        ByteArrayOutputStream().also(pdf::save).toByteArray()
    }

object StandIn {
    private const val PASSWORD = "standin"
    private var base: String? = null

    /** Starts the server once (port 0 = a free port), trusts its certificate and points the app at it. */
    @Synchronized
    fun start(port: Int = 0): String = base ?: run {
        val keyStore = File(trustFiles())
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
        val router = Router().also { r -> AREAS.forEach { it.routes(r) } }
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newCachedThreadPool { Thread(it, "cloud-stand-in").apply { isDaemon = true } }
        server.createContext("/api/bs") { exchange -> serve(router, exchange) }
        server.start()
        "https://localhost:${server.address.port}/api/bs".also {
            base = it
            System.setProperty("bs.api.base", it)
        }
    }

    /** Drops every open session of [email], as the real service does when it revokes them. */
    fun revokeSessions(email: String) = synchronized(Cloud) {
        val id = Cloud.accountByEmail(email)?.id
        Cloud.sessions.values.removeIf { it.accountId == id }
    }

    /**
     * Makes a key pair and a self-signed certificate for localhost once per JVM (keytool), and sets the JVM's
     * trust-store settings to it before any client connects. Later starts in the same JVM reuse it.
     */
    private fun trustFiles(): String {
        System.getProperty("cloudstandin.keystore")?.takeIf { File(it).exists() }?.let { return it }
        val dir = File(System.getProperty("java.io.tmpdir"), "cloudstandin-" + Cloud.token(6)).apply { mkdirs(); deleteOnExit() }
        val file = File(dir, "localhost.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-groupname", "secp256r1",
            "-validity", "2", "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1",
            "-keystore", file.path, "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0 && file.exists()) { "keytool failed: $output" }
        file.deleteOnExit()
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("cloudstandin.keystore", file.path)
        return file.path
    }

    private fun serve(router: Router, exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.rawPath.removePrefix("/api/bs")
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (raw.isBlank()) JSONObject() else runCatching { JSONObject(raw) }.getOrElse { fail(400, "invalid_json", "El cuerpo no es JSON válido.") }
            // A POST may carry the method HttpURLConnection cannot send (PATCH) in X-HTTP-Method-Override.
            val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override")?.takeIf { exchange.requestMethod == "POST" } ?: exchange.requestMethod
            val (handler, rest) = router.find(method, path) ?: fail(404, "not_found", "No existe $path")
            val result = synchronized(Cloud) { handler(Call(method, path, rest, query, exchange, body)) }
            result as? Reply ?: Reply(200, result as JSONObject)
        } catch (error: ApiError) {
            Reply(error.status, JSONObject().put("error", error.code).put("message", error.message))
        } catch (error: Exception) {
            Reply(500, JSONObject().put("error", "internal").put("message", error.toString()))
        }
        val bytes = (reply.json?.toString() ?: reply.text.orEmpty()).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (reply.json != null) "application/json; charset=utf-8" else "text/html; charset=utf-8")
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }
}

fun main(args: Array<String>) {
    val base = StandIn.start(args.firstOrNull()?.toInt() ?: 0)
    println(base)
    println(
        "-Dbs.api.base=$base -Djavax.net.ssl.trustStore=${System.getProperty("javax.net.ssl.trustStore")}" +
            " -Djavax.net.ssl.trustStorePassword=${System.getProperty("javax.net.ssl.trustStorePassword")} -Djavax.net.ssl.trustStoreType=PKCS12",
    )
    Thread.currentThread().join()
}
