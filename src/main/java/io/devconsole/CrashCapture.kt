package io.devconsole

import android.os.Handler
import android.os.Looper
import io.devconsole.api.EventSeverity
import io.devconsole.storage.api.StoredEvent
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

internal class CrashCapture(
    private val activeSessionId: () -> String,
    private val nextId: () -> Long,
    private val timeline: PersistentTimeline,
) {
    fun recordAnr(message: String, threadState: String) = timeline.append(
        StoredEvent(
            nextId(), activeSessionId(), "crash", "crash.anr", EventSeverity.ERROR.name, message, "{}", threadState,
            System.currentTimeMillis(),
        ),
    )
}

/** Reports once per stall when a tick posted to the main looper has not run within [timeoutMs]. */
internal class AnrWatchdog(
    private val timeoutMs: () -> Long,
    private val onAnr: (String, String) -> Unit,
) {
    private val mainLooper = Looper.getMainLooper()
    private var watcher: Thread? = null

    @Synchronized
    fun start() {
        if (watcher != null) return
        watcher = thread(isDaemon = true, name = "devconsole-anr-watchdog") {
            try {
                while (true) {
                    val tick = CountDownLatch(1)
                    Handler(mainLooper).post(tick::countDown)
                    val timeout = timeoutMs()
                    Thread.sleep(timeout)
                    if (tick.count == 0L) continue
                    onAnr("Main thread blocked for over $timeout ms", mainLooper.thread.stackTrace.joinToString("\n"))
                    tick.await()
                }
            } catch (_: InterruptedException) {
                // stop() ends the loop.
            }
        }
    }

    @Synchronized
    fun stop() {
        watcher?.interrupt()
        watcher = null
    }
}
