/*
 * Runs a minimal HTTP server that serves app metadata as JSON to browsers holding a valid session
 * code or cookie. start() binds the first free port in the range, issues a session code for the
 * resulting URL, and starts a daemon thread that accepts one connection at a time. answer() reads
 * the request line and headers, admits the caller through SessionAuthority, and writes a single
 * response before the connection closes. stop() closes the socket, which ends the accept loop.
 */
package io.devconsole.server

import io.devconsole.logcatInfo
import io.devconsole.server.api.BindingMode
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.devconsole.server.api.SessionCodeInfo
import io.devconsole.server.api.StartRequest
import io.devconsole.toJson
import io.devconsole.withoutCredentials
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

private const val LOOPBACK_HOST = "127.0.0.1"
private const val SESSION_COOKIE = "devconsole"

internal sealed class ServerStartResult {
    data class Started(val host: String, val port: Int, val bindingMode: BindingMode, val sessionCode: SessionCodeInfo) :
        ServerStartResult()

    data class Failed(val message: String) : ServerStartResult()
}

internal class ServerEngine(
    private val authority: SessionAuthority,
    private val metadata: () -> ServerMetadata,
) {
    @Volatile private var socket: ServerSocket? = null

    @Synchronized fun start(request: StartRequest): ServerStartResult {
        // Closes any previous socket first, so a restart never leaves two servers listening.
        stop()
        val lan = request.bindingMode == BindingMode.LAN
        // A null bind address listens on all interfaces; LOOPBACK binds only 127.0.0.1.
        val bindAddress = if (lan) null else InetAddress.getByName(LOOPBACK_HOST)
        // Ports are tried in range order and the first that binds wins: with 8080..8082 and 8080
        // taken, 8081 is used. A backlog of 0 means the platform default.
        val server = request.portRange.firstNotNullOfOrNull { port ->
            runCatching { ServerSocket(port, 0, bindAddress) }.getOrNull()
        } ?: return ServerStartResult.Failed("No free port in ${request.portRange}")
        socket = server
        // In LAN mode the URL host is the first non-loopback IPv4 address, even though the socket
        // accepts on every interface.
        val host = if (lan) lanAddress() else LOOPBACK_HOST
        val code = authority.issueCode("http://$host:${server.localPort}/", request.sessionCodeTtlMs)
        thread(isDaemon = true) {
            // Each connection is answered and closed before the next accept. runCatching keeps one
            // failed client from ending the loop, and the loop stops once the socket is closed.
            while (!server.isClosed) runCatching { server.accept().use(::answer) }
        }
        return ServerStartResult.Started(host, server.localPort, request.bindingMode, code)
    }

    /** Closing the socket ends the serving thread. */
    fun stop() {
        socket?.close()
        socket = null
    }

    private fun lanAddress(): String =
        NetworkInterface.getNetworkInterfaces().asSequence()
            .flatMap { it.inetAddresses.asSequence() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress ?: LOOPBACK_HOST

    private fun answer(client: Socket) {
        val reader = client.getInputStream().bufferedReader()
        // From "GET /?code=ABC234 HTTP/1.1" the target is "/?code=ABC234"; an empty request gets
        // no response.
        val target = reader.readLine()?.split(' ')?.getOrNull(1) ?: return
        // Headers are read up to the blank line. Names are lowercased and the value is everything
        // after the first colon, so a Host value keeps its port.
        val headers = generateSequence { reader.readLine()?.takeIf(String::isNotEmpty) }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        // A target with no query yields an empty string and no code, so no admission is tried.
        val principal = target.substringAfter('?', "").valueOf("code", '&')?.let {
            // Every successful use of a code creates a new principal, labelled with the User-Agent
            // or with "browser" when that header is absent.
            authority.admit(it, headers["user-agent"] ?: "browser", client.inetAddress.hostAddress.orEmpty())
        }
        val cookie = headers["cookie"]?.valueOf(SESSION_COOKIE, ';')
        // A fresh code admits the caller; otherwise the devconsole cookie must name a principal
        // that has not expired.
        val admitted = principal != null || cookie?.let(authority::isAdmitted) == true
        val status = if (admitted) "200 OK" else "401 Unauthorized"
        // The path is not checked: any admitted request gets the metadata, and any other request
        // gets a 401 JSON error.
        val body = (if (admitted) metadata().toJson() else """{"error":"unauthorized"}""").encodeToByteArray()
        // The cookie is set only on admission by code, and its value is the principal id that
        // isAdmitted checks later.
        val setCookie = principal?.let { "Set-Cookie: $SESSION_COOKIE=${it.id}; Path=/; HttpOnly\r\n" }.orEmpty()
        val head = "HTTP/1.1 $status\r\nContent-Type: application/json\r\nContent-Length: ${body.size}\r\n" +
            "${setCookie}Connection: close\r\n\r\n"
        client.getOutputStream().apply { write(head.encodeToByteArray()); write(body) }
        logcatInfo("DevConsole", "${status.substringBefore(' ')} ${target.withoutCredentials()}")
    }

    /**
     * Example: "a=1; devconsole=xyz" split on ';' gives "xyz"; a part must start with name=, so
     * codex=1 does not match code.
     */
    private fun String.valueOf(name: String, separator: Char): String? =
        split(separator).map(String::trim).firstOrNull { it.startsWith("$name=") }?.removePrefix("$name=")
}
