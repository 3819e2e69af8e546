/*
 * Stand-in for the clinic's backend: a small HTTP server on 127.0.0.1 that answers every ApiInterface
 * call from an in-memory store seeded from stubs/server/data/seed.json, stores S3 uploads (path-style
 * PUT /<bucket>/<key>) and serves them back, and answers Cognito identity calls with dummy credentials. Payment is a
 * service not rebuilt: its link answers with a plain page that takes no payment. Run alone: see the README (port from
 * -Dstub.port / STUB_PORT, default 8765).
 */
package com.soldarel.connect.stub.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

fun main() {
    val port = (System.getProperty("stub.port") ?: System.getenv("STUB_PORT") ?: "8765").toInt()
    StubServer(port).start()
    println("Stub server listening on http://127.0.0.1:$port/")
}

/** An error answer: {"status": status, "message": message}. */
class ApiException(val status: Int, message: String) : Exception(message)

/** One API request: path parameters, query, form fields, JSON body and the signed-in account. */
class Req(
    val params: Map<String, String>,
    val query: Map<String, String>,
    val form: Map<String, String>,
    val body: JsonObject,
    val headers: Map<String, String>
) {
    var user: Account? = null

    fun p(name: String): String = params.getValue(name)

    fun me(): Account = user!!
}

class StubServer(val port: Int = 8765, seedFile: File = defaultSeed()) {

    val backend = Backend(JsonParser().parse(seedFile.readText()).asJsonObject, "http://127.0.0.1:$port/")
    private val objects = HashMap<String, Pair<String, ByteArray>>()
    private val gson = GsonBuilder().serializeNulls().create()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        // The files the seed names (clinic pictures, the demo family's papers) exist from the start: a plain page each.
        Regex("\\{base}(connect-media/[^\"]+)").findAll(seedFile.readText()).forEach {
            val key = it.groupValues[1]
            objects[key] = if (key.endsWith(".pdf")) "application/pdf" to pdfPage(key.substringAfterLast('/'))
            else "image/png" to pngPage(key.hashCode())
        }
    }

    private fun pngPage(seed: Int): ByteArray {
        val image = BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color(0x808080 or (seed and 0x7F7F7F))
        g.fillRect(0, 0, 320, 240)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** A one-page PDF that shows [title]. */
    private fun pdfPage(title: String): ByteArray {
        val text = "BT /F1 18 Tf 72 720 Td (${title.replace(Regex("[()\\\\]"), "")}) Tj ET"
        val bodies = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${text.length} >>\nstream\n$text\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        )
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = bodies.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${bodies.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        out.append("trailer\n<< /Size ${bodies.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }

    fun start(): StubServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                send(exchange, 500, "application/json", errorJson(500, "Internal error: ${e.message}"))
            } finally {
                exchange.close()
            }
        }
        executor = Executors.newCachedThreadPool()
        s.executor = executor
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.trim('/')
        val first = path.substringBefore('/')
        val target = exchange.requestHeaders.getFirst("X-Amz-Target")
        when {
            target != null -> cognito(exchange, target)
            first == "api" -> api(exchange, path)
            first == "files" -> file(exchange, path.removePrefix("files/"))
            first == "pay" -> send(exchange, 200, "text/html; charset=utf-8", ("<html><body><h1>Consultation payment</h1>" +
                "<p>Payment cannot be taken here. The consultation stays unpaid.</p></body></html>").toByteArray())
            else -> s3(exchange, path)
        }
    }

    private fun api(exchange: HttpExchange, path: String) {
        val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
        val isForm = headers["content-type"]?.startsWith("application/x-www-form-urlencoded") == true
        val body = if (isForm || raw.isBlank()) JsonObject() else try {
            JsonParser().parse(raw).asJsonObject
        } catch (e: Exception) {
            return send(exchange, 400, "application/json", errorJson(400, "Malformed JSON body"))
        }
        val query = decodeForm(exchange.requestURI.rawQuery)
        val form = if (isForm) decodeForm(raw) else emptyMap()
        val (status, answer) = synchronized(backend) {
            try {
                200 to backend.dispatch(exchange.requestMethod, path.split('/').map { decode(it) }, query, form, body, headers)
            } catch (e: ApiException) {
                e.status to errorJson(e.status, e.message ?: "")
            }
        }
        send(exchange, status, "application/json", answer)
    }

    /** Handout pages (the in-app viewer opens their file URL). */
    private fun file(exchange: HttpExchange, name: String) {
        val page = synchronized(backend) { backend.handoutPage(decode(name)) }
        if (page == null) send(exchange, 404, "text/plain", "Not found".toByteArray())
        else send(exchange, 200, "text/html; charset=utf-8", page.toByteArray())
    }

    /** S3, path style: PUT stores the object, GET/HEAD serve it, DELETE removes it. */
    private fun s3(exchange: HttpExchange, path: String) {
        // The whole path, bucket name included, is used as the object key, and no bucket is
        // checked. A PUT to any bucket succeeds, and a GET from a bucket that does not exist gives
        // NoSuchKey, where S3 answers NoSuchBucket.
        val key = decode(path)
        val h = exchange.requestHeaders
        // The Authorization header and request signatures are not checked, so unsigned or wrongly
        // signed requests are served; S3 rejects them with 403.
        when (exchange.requestMethod) {
            "PUT" -> {
                // A multipart part upload (a PUT carrying an uploadId query) gets 501 here, while
                // S3 stores the part. The POST requests that start and complete such an upload
                // fall through to the 405 branch.
                if (exchange.requestURI.rawQuery?.contains("uploadId") == true) {
                    return send(exchange, 501, "application/xml", s3Error("NotImplemented", "Multipart upload is not supported"))
                }
                var bytes = exchange.requestBody.readBytes()
                val sha = h.getFirst("x-amz-content-sha256") ?: ""
                if (sha.startsWith("STREAMING-") || h.getFirst("Content-Encoding")?.contains("aws-chunked") == true) {
                    // Chunk signatures are dropped without being checked, where S3 verifies each
                    // one against the previous signature.
                    bytes = decodeAwsChunked(bytes)
                }
                val type = h.getFirst("Content-Type") ?: "application/octet-stream"
                synchronized(objects) { objects[key] = type to bytes }
                val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
                exchange.responseHeaders.add("ETag", "\"$md5\"")
                send(exchange, 200, null, ByteArray(0))
            }
            "GET", "HEAD" -> {
                val obj = synchronized(objects) { objects[key] }
                    ?: return send(exchange, 404, "application/xml", s3Error("NoSuchKey", "The specified key does not exist."))
                if (exchange.requestMethod == "HEAD") {
                    exchange.responseHeaders.add("Content-Type", obj.first)
                    exchange.sendResponseHeaders(200, -1)
                } else send(exchange, 200, obj.first, obj.second)
            }
            "DELETE" -> {
                synchronized(objects) { objects.remove(key) }
                exchange.sendResponseHeaders(204, -1)
            }
            else -> send(exchange, 405, "application/xml", s3Error("MethodNotAllowed", "Not allowed"))
        }
    }

    /** Cognito identity (JSON 1.1): an identity id and dummy temporary credentials. */
    private fun cognito(exchange: HttpExchange, target: String) {
        val request = JsonParser().parse(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }).asJsonObject
        // Any IdentityId sent in is echoed back, even one never issued, and the identity pool and
        // logins are ignored. Cognito answers ResourceNotFoundException for an unknown identity,
        // while here the same fixed credentials come back for all callers.
        val identity = request.get("IdentityId")?.asString ?: "us-east-1:" + UUID.randomUUID()
        val answer = JsonObject()
        answer.addProperty("IdentityId", identity)
        when (target.substringAfter('.')) {
            "GetId" -> Unit
            "GetCredentialsForIdentity" -> {
                val credentials = JsonObject()
                credentials.addProperty("AccessKeyId", "STUBACCESSKEY")
                credentials.addProperty("SecretKey", "stub-secret-key")
                credentials.addProperty("SessionToken", "stub-session-token")
                credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600)
                answer.add("Credentials", credentials)
            }
            "GetOpenIdToken" -> answer.addProperty("Token", "stub-token")
            else -> return send(exchange, 400, "application/x-amz-json-1.1",
                "{\"__type\":\"UnknownOperationException\",\"message\":\"$target\"}".toByteArray())
        }
        send(exchange, 200, "application/x-amz-json-1.1", gson.toJson(answer).toByteArray())
    }

    private fun errorJson(status: Int, message: String): JsonElement {
        val json = JsonObject()
        json.addProperty("status", status)
        json.addProperty("message", message)
        return json
    }

    private fun send(exchange: HttpExchange, status: Int, type: String?, body: ByteArray) {
        if (type != null) exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, answer: JsonElement) {
        send(exchange, status, type, gson.toJson(answer).toByteArray())
    }

    private fun s3Error(code: String, message: String): ByteArray =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>$code</Code><Message>$message</Message></Error>".toByteArray()

    companion object {
        fun defaultSeed(): File = File(System.getProperty("stub.seed") ?: "stubs/server/data/seed.json")

        private fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

        private fun decodeForm(s: String?): Map<String, String> {
            if (s.isNullOrEmpty()) return emptyMap()
            return s.split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
        }

        /** aws-chunked: "<hex size>;chunk-signature=...\r\n<data>\r\n" ... ending with a 0-size chunk. */
        fun decodeAwsChunked(bytes: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            var i = 0
            while (i < bytes.size) {
                var end = i
                while (end + 1 < bytes.size && !(bytes[end] == '\r'.code.toByte() && bytes[end + 1] == '\n'.code.toByte())) end++
                val size = String(bytes, i, end - i).substringBefore(';').trim().toInt(16)
                if (size == 0) break
                out.write(bytes, end + 2, size)
                i = end + 2 + size + 2
            }
            return out.toByteArray()
        }
    }
}
