/*
 * Shared helpers for the Robolectric tests. They supply the application, a configured provider, a
 * blocking start, timeline event types, polling waits and a bare HTTP GET that returns status,
 * body and cookie.
 */
package io.devconsole

import io.devconsole.api.DevConsoleConfig
import io.devconsole.api.StartRequest
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

internal val app get() = RuntimeEnvironment.getApplication()

/**
 * Configuration is applied before the provider is returned, since start fails without it.
 */
internal fun configured(config: DevConsoleConfig = DevConsoleConfig()) =
    PlatformFacadeProvider(app).apply { configure(config) }

/**
 * runBlocking lets tests call the suspending start directly.
 */
internal fun PlatformFacadeProvider.startOn(ports: IntRange = 47_000..47_999) =
    runBlocking { start(StartRequest(portRange = ports)) }

internal fun PlatformFacadeProvider.timelineTypes() = cachedTimeline.events().map { it.type }

/** Waits until only the batch writer's loop runs in the background. */
internal fun PlatformFacadeProvider.settled() = waitFor { lifecycleScope.coroutineContext.job.children.count() == 1 }

/**
 * Polls every 10 ms until the deadline. The final check lets a condition that turns true at the
 * last moment still count.
 */
internal fun waitFor(timeoutMs: Long = 2_000, condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
    return condition()
}

internal fun httpGet(url: String, cookie: String? = null): Triple<Int, String, String?> {
    val connection = URL(url).openConnection() as HttpURLConnection
    cookie?.let { connection.setRequestProperty("Cookie", it) }
    val status = connection.responseCode
    // HttpURLConnection throws when inputStream is read for an error status, so the error stream
    // is read for anything other than 200.
    val body = (if (status == 200) connection.inputStream else connection.errorStream).bufferedReader().readText()
    // Only the name=value part of Set-Cookie is kept, so it can be sent back as a Cookie header.
    return Triple(status, body, connection.getHeaderField("Set-Cookie")?.substringBefore(';'))
}
