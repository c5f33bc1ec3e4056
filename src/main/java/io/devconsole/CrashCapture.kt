/*
 * Detects a stalled main thread. AnrWatchdog's background thread posts a tick to the main looper
 * and sleeps for the timeout. If the tick has not run by then, it passes a message and the main
 * thread's stack to onAnr. CrashCapture.recordAnr takes the same (message, stack) pair and writes
 * it as an ERROR event, with the stack as the payload.
 */
package io.devconsole

import android.os.Handler
import android.os.Looper
import io.devconsole.api.EventSeverity
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

internal class CrashCapture(activeSessionId: () -> String, nextId: () -> Long, timeline: PersistentTimeline) {
    /**
     * The publish callback is empty, so ANR events reach the timeline without calling any publish
     * hook.
     */
    private val bridge = CaptureTimelineBridge(activeSessionId, nextId, {}, timeline)

    fun recordAnr(message: String, threadState: String) =
        bridge.emit("crash", "crash.anr", EventSeverity.ERROR, message, capturePayload = threadState)
}

/** Reports once per stall when a tick posted to the main looper has not run within [timeoutMs]. */
internal class AnrWatchdog(
    private val timeoutMs: () -> Long,
    private val onAnr: (String, String) -> Unit,
) {
    private val mainLooper = Looper.getMainLooper()
    private var watcher: Thread? = null

    @Synchronized fun start() {
        // A second start() while a watcher exists does nothing.
        if (watcher != null) return
        // This is a daemon thread, so it never keeps the process alive.
        watcher = thread(isDaemon = true) {
            try {
                while (true) {
                    val tick = CountDownLatch(1)
                    Handler(mainLooper).post(tick::countDown)
                    // timeoutMs is read on every cycle, so a new value applies from the next tick;
                    // with 5000 the tick has 5 s to run.
                    val timeout = timeoutMs()
                    Thread.sleep(timeout)
                    // The tick already ran, so the main thread is responsive and a new cycle
                    // starts.
                    if (tick.count == 0L) continue
                    onAnr("Main thread blocked for over $timeout ms", mainLooper.thread.stackTrace.joinToString("\n"))
                    // Waits for this same tick before looping, so one stall is reported once,
                    // however long it lasts.
                    tick.await()
                }
            } catch (_: InterruptedException) {
                // stop() ends the loop.
            }
        }
    }

    @Synchronized fun stop() {
        // The interrupt wakes sleep() or await(), which throws InterruptedException and ends the
        // loop; clearing watcher lets start() launch a new thread.
        watcher?.interrupt()
        watcher = null
    }
}
