/*
 * Stand-in for the virtual-key server (the SDK's key-server API), which can't be had here: a JDK
 * HttpServer on a free loopback port, started by Host.install(). It records the logs posted to it,
 * and issues virtual keys for rights: the request must be signed by the phone's key that its
 * spInfoToken carries, and the key is made from it (the car that the backend granted the right for,
 * the right, the phone's key id and encryption key), with a token signed by this server, a key pair
 * per car and the car's identity keys of each hour, which it shares with the car (VirtualKeyCar).
 */
package io.glide.fieldagent.host

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.crypto.ECDSAVerifier
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.jwk.JWKSet
import com.nimbusds.jose.jwk.KeyUse
import com.nimbusds.jose.jwk.RSAKey
import com.nimbusds.jose.jwk.gen.ECKeyGenerator
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import net.minidev.json.JSONObject
import net.minidev.json.JSONValue
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object KeyServer {
    /** One log as received: the Authorization header (the key's log token) and the JSON body. */
    class PostedLog(val logToken: String?, val body: JSONObject)

    val logs = CopyOnWriteArrayList<PostedLog>()

    private const val IDENTITY_KEY_PERIOD = 3600L
    private const val KEY_LIFETIME = 24 * 3600L
    // LOCK, UNLOCK, UNLOCK_NO_START_ENGINE / AUTHORIZE_START_ENGINE in VirtualKey.Command's flags
    private const val FLAGS = 0x00630000

    private val random = SecureRandom()
    private val issuer: ECKey = ECKeyGenerator(Curve.P_256).generate()
    private val carKeys = ConcurrentHashMap<String, RSAKey>()
    private val identityKeys = ConcurrentHashMap<Pair<String, Long>, String>()

    /** The key that signs the virtual keys' tokens, as the cars know it. */
    val issuerPublicKey: ECKey get() = issuer.toPublicJWK()

    /** The car's own key pair. */
    fun carKey(vin: String): RSAKey = carKeys.getOrPut(vin) { RSAKeyGenerator(2048).generate() }

    /** The car's identity key of an hour (hours since the epoch), base64. */
    fun identityKey(vin: String, hour: Long): String = identityKeys.getOrPut(vin to hour) { randomKey() }
    private val jobs = ConcurrentHashMap<String, JSONObject>()

    /** Starts the server and gives its base URL. */
    fun start(): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/v1/") { handle(it) }
        server.start()
        return "http://${server.address.hostString}:${server.address.port}/api/v1/"
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/v1/")
        val body = exchange.requestBody.readBytes().decodeToString()
        val (status, answer) = try {
            when {
                exchange.requestMethod == "POST" && path == "logs" -> {
                    logs += PostedLog(exchange.requestHeaders.getFirst("Authorization"), JSONValue.parse(body) as JSONObject)
                    201 to JSONObject()
                }
                exchange.requestMethod == "POST" && path == "virtual-keys" -> requestVirtualKey(JSONValue.parse(body) as JSONObject)
                exchange.requestMethod == "GET" && path.startsWith("jobs/") ->
                    jobs.remove(path.removePrefix("jobs/"))?.let { 200 to it } ?: (404 to error("404", "No such job"))
                else -> 404 to error("404", "Not found: $path")
            }
        } catch (e: Exception) {
            400 to error("400", e.toString())
        }
        val bytes = answer.toJSONString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/vnd.api+json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Answers a job; the key is its result. */
    private fun requestVirtualKey(request: JSONObject): Pair<Int, JSONObject> {
        val spInfo = JWSObject.parse(request.getAsString("spInfoToken"))
        val phoneKeys = JWKSet.parse(spInfo.payload.toString())
        val verifier = ECDSAVerifier(phoneKeys.keys.first { it.keyUse == KeyUse.SIGNATURE } as ECKey)
        val signed = JWSObject.parse(request.getAsString("signedRequest"))
        if (!spInfo.verify(verifier) || !signed.verify(verifier)) {
            return 401 to error("401", "Request not signed by the phone's key")
        }
        val params = signed.payload.toJSONObject()
        val rightId = params.getAsString("rightId") ?: return 400 to error("400", "No rightId")
        // the car is the one that the backend granted the right for
        val vin = Host.backend.getVinOfRight(rightId) ?: return 404 to error("404", "No such right")
        val jobId = UUID.randomUUID().toString()
        jobs[jobId] = issue(vin, rightId, spInfo.header.keyID.toInt(), phoneKeys)
        return 202 to document("job", jobId, mapOf("state" to "RUNNING"))
    }

    private fun issue(vin: String, rightId: String, userKeyId: Int, phoneKeys: JWKSet): JSONObject {
        val now = System.currentTimeMillis() / 1000
        val nbf = now - 60
        val exp = now + KEY_LIFETIME
        val jti = UUID.randomUUID().toString()
        val encryptionKey = phoneKeys.keys.first { it is RSAKey && it.keyUse == KeyUse.ENCRYPTION }
        val claims = JWTClaimsSet.Builder().jwtID(jti).subject(vin).claim("rid", rightId)
            .notBeforeTime(Date(nbf * 1000)).expirationTime(Date(exp * 1000))
            .claim("spk", encryptionKey.toJSONObject()).build()
        val token = SignedJWT(JWSHeader(JWSAlgorithm.ES256), claims).apply { sign(ECDSASigner(issuer)) }
        // from the hour before this one, so both advertisement periods around now have a key
        val start = now / IDENTITY_KEY_PERIOD * IDENTITY_KEY_PERIOD - IDENTITY_KEY_PERIOD
        val identityKeys = List(((exp - start) / IDENTITY_KEY_PERIOD + 2).toInt()) { identityKey(vin, start / IDENTITY_KEY_PERIOD + it) }
        val carKey = carKey(vin)
        return document("virtualKey", jti, mapOf(
            "token" to token.serialize(), "jti" to jti, "nbf" to nbf, "exp" to exp,
            "carPublicKey" to carKey.toPublicJWK().toJSONString(), "userKeyId" to userKeyId,
            "identityKeyStartTime" to start, "identityKeyPeriod" to IDENTITY_KEY_PERIOD,
            "identityKeys" to identityKeys, "identityKeyFirst" to randomKey(),
            "logToken" to UUID.randomUUID().toString(), "flags" to FLAGS))
    }

    private fun randomKey(): String = Base64.getEncoder().encodeToString(ByteArray(16).also { random.nextBytes(it) })

    private fun document(type: String, id: String, attributes: Map<String, Any>) =
        JSONObject(mapOf("data" to mapOf("type" to type, "id" to id, "attributes" to attributes)))

    private fun error(status: String, detail: String) =
        JSONObject(mapOf("errors" to listOf(mapOf("status" to status, "code" to status, "detail" to detail))))
}
