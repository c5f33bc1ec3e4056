package io.devconsole

import android.app.Application
import io.devconsole.api.BindingMode
import io.devconsole.api.DevConsoleConfig
import io.devconsole.api.StartRequest
import io.devconsole.api.StartResult
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

internal val PORTS = 47_000..47_999

internal val app: Application get() = RuntimeEnvironment.getApplication()

internal fun configured(config: DevConsoleConfig = DevConsoleConfig()) = PlatformFacadeProvider(app).apply { configure(config) }

internal fun PlatformFacadeProvider.startOn(ports: IntRange = PORTS, binding: BindingMode = BindingMode.LOOPBACK): StartResult =
    runBlocking { start(StartRequest(binding, ports)) }

internal fun PlatformFacadeProvider.timelineTypes() = cachedTimeline.events().map { it.type }

internal fun waitFor(timeoutMs: Long = 2_000, condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) return false
        Thread.sleep(10)
    }
    return true
}

internal class HttpAnswer(val status: Int, val body: String, val cookie: String?)

internal fun httpGet(url: String, cookie: String? = null): HttpAnswer {
    val connection = URL(url).openConnection() as HttpURLConnection
    cookie?.let { connection.setRequestProperty("Cookie", it) }
    val status = connection.responseCode
    val body = (if (status == 200) connection.inputStream else connection.errorStream).bufferedReader().readText()
    return HttpAnswer(status, body, connection.getHeaderField("Set-Cookie")?.substringBefore(';'))
}
