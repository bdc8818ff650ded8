/*
 * Stand-in for the parent's server, which is not to be had here: a small in-JVM HTTP server
 * (com.sun.net.httpserver) for the tests and the start. The parent's side is plain Kotlin calls:
 * issue pair codes, approve or deny devices, set call rules, read screen-time stats. The child's
 * side is the HTTP API that ApiClient calls, answered in the server's envelope
 * {success, message, data}.
 */
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI

class ParentServer(serverUrl: String) {

    class Device {
        var approvalStatus = "pending"
        var callRestrictions: List<Map<String, Any>> = emptyList()
        var contactRules: List<Map<String, Any>> = emptyList()
        /** The latest stats the device sent, by date. */
        val screenTime = mutableMapOf<String, Map<*, *>>()
    }

    private val gson = Gson()
    private val issuedCodes = mutableSetOf<String>()
    private val devices = mutableMapOf<Int, Device>()
    private var nextDeviceId = 1
    private val url = URI(serverUrl)
    private val server = HttpServer.create(InetSocketAddress(url.host, url.port), 0)

    init {
        server.createContext(url.path) { exchange ->
            val path = exchange.requestURI.path.removePrefix(url.path)
            val body = exchange.requestBody.bufferedReader().readText()
            val (status, answer) = synchronized(this) { answer(exchange.requestMethod, path, body) }
            val bytes = gson.toJson(answer).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    fun issuePairCode(): String {
        var code: String
        do code = (100000..999999).random().toString() while (!issuedCodes.add(code))
        return code
    }

    @Synchronized
    fun device(id: Int): Device = devices.getValue(id)

    @Synchronized
    fun setApproval(deviceId: Int, status: String) {
        device(deviceId).approvalStatus = status
    }

    private fun answer(method: String, path: String, body: String): Pair<Int, Map<String, Any?>> {
        if (method == "POST" && path == "devices/verify-pair-code") {
            val code = gson.fromJson(body, Map::class.java)["pair_code"]
            // A code is good for one device
            if (!issuedCodes.remove(code)) return 404 to fail("Invalid or expired pair code.")
            devices[nextDeviceId] = Device()
            return 200 to ok(mapOf("device_id" to nextDeviceId++))
        }
        val parts = path.split("/")
        val device = parts.getOrNull(1)?.toIntOrNull()?.let { devices[it] }
        if (parts.size != 3 || parts[0] != "devices" || device == null) return 404 to fail("Unknown device.")
        return when ("$method ${parts[2]}") {
            "GET approval" -> 200 to ok(
                mapOf("is_approved" to (device.approvalStatus == "approved"), "approval_status" to device.approvalStatus)
            )
            "GET call-restrictions" -> 200 to ok(device.callRestrictions)
            "GET contact-rules" -> 200 to ok(device.contactRules)
            "POST screen-time" -> {
                val stats = gson.fromJson(body, Map::class.java)
                device.screenTime[stats["date"] as String] = stats
                200 to ok(null)
            }
            else -> 404 to fail("Not found.")
        }
    }

    private fun ok(data: Any?) = mapOf("success" to true, "data" to data)

    private fun fail(message: String) = mapOf("success" to false, "message" to message)
}
