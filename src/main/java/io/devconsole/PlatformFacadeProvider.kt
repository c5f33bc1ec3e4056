/*
 * Connects an Android Application to the DevConsole runtime and maps stored sessions, health,
 * retention and browser state into inspector UI models. The configure call publishes the config
 * and swaps in a new event batch writer; the first call also opens Room storage, where three
 * stores share one database, and launches a first retention pass. The start call runs under a
 * mutex, and stop tears down the server, the ANR watchdog and the keep-alive notification before
 * it records a stop marker. Captured pushes, mock outcomes and crashes flow through a bridge into
 * a persistent timeline whose sink is whichever batch writer is current. Volatile fields hold the
 * config, writer, endpoint and resumed activity, which several threads read.
 */
package io.devconsole

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.devconsole.api.BindingMode
import io.devconsole.api.BrowserEndpoint
import io.devconsole.api.CaptureCategory
import io.devconsole.api.DevConsoleConfig
import io.devconsole.api.EventSeverity
import io.devconsole.api.RetentionPolicy
import io.devconsole.api.ScreenshotResult
import io.devconsole.api.StartRequest
import io.devconsole.api.StartResult
import io.devconsole.api.StopReason
import io.devconsole.core.DevConsoleRuntime
import io.devconsole.core.EventBatchWriter
import io.devconsole.core.SdkHealth
import io.devconsole.mocks.MockOutcome
import io.devconsole.mocks.MockOutcomeSink
import io.devconsole.network.NetworkAttachmentPayload
import io.devconsole.network.NetworkAttachmentSink
import io.devconsole.push.InMemoryPushStore
import io.devconsole.push.PushStore
import io.devconsole.server.ServerEngine
import io.devconsole.server.ServerStartResult
import io.devconsole.server.api.BrowserPrincipal
import io.devconsole.server.api.LocalNetworkPermissionDecision
import io.devconsole.server.api.LocalNetworkPermissionGate
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.devconsole.server.api.SessionCodeInfo
import io.devconsole.storage.api.SessionRetentionPolicy
import io.devconsole.storage.api.StoredSession
import io.devconsole.storage.api.StoredSessionStatus
import io.devconsole.storage.room.RoomAttachmentStore
import io.devconsole.storage.room.RoomEventStore
import io.devconsole.storage.room.RoomSessionStore
import io.devconsole.ui.compose.InspectorBrowserPrincipalUi
import io.devconsole.ui.compose.InspectorBrowserUi
import io.devconsole.ui.compose.InspectorHealthUi
import io.devconsole.ui.compose.InspectorRetentionUi
import io.devconsole.ui.compose.InspectorSessionUi
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val CURSOR_SECRET_BYTES: Int = 16

internal fun String.withoutCredentials(): String =
    substringBefore('#').substringBefore('?')

/**
 * Every Failure maps to "FAILURE" whatever it carries, so the label alone cannot tell failures
 * apart.
 */
internal fun StopReason.markerLabel(): String = when (this) {
    StopReason.UserRequested -> "USER_REQUESTED"
    StopReason.ApplicationTerminated -> "APPLICATION_TERMINATED"
    is StopReason.Failure -> "FAILURE"
}

/**
 * The state label is the simple class name of the current state value, so renaming a state class
 * changes the text the inspector shows.
 */
internal fun SdkHealth.toInspectorHealthUi(): InspectorHealthUi = InspectorHealthUi(
    state = state::class.java.simpleName,
    initializationCount = initializationCount,
    publishedEventCount = publishedEventCount,
    droppedEventCount = droppedEventCount,
)

/**
 * Newest first, by startedAtEpochMs. A missing packageName is shown as "app" in the label, for
 * example "active • app".
 */
internal fun List<StoredSession>.toInspectorSessions(): List<InspectorSessionUi> =
    sortedByDescending { session -> session.startedAtEpochMs }
        .map { session ->
            InspectorSessionUi(
                id = session.id,
                startedAtMs = session.startedAtEpochMs,
                label = "${session.status.name.lowercase()} • ${session.packageName ?: "app"}",
                status = session.status.name,
                recordCount = session.recordCount,
                byteCount = session.estimatedBytes,
            )
        }

/**
 * The limits are copied one to one; only the byte limit changes its field name, from maxBytes to
 * maxSessionBytes.
 */
internal fun RetentionPolicy.toSessionRetentionPolicy(): SessionRetentionPolicy = SessionRetentionPolicy(
    maxSessions = maxSessions,
    maxAgeMs = maxAgeMs,
    maxSessionBytes = maxBytes,
)

/**
 * Builds a new ACTIVE row for this process. It stamps the row with both the wall clock and
 * System.nanoTime, and derives debug or release from FLAG_DEBUGGABLE in the installed application
 * info.
 */
internal fun Application.storedSession(id: String): StoredSession {
    val info = packageManager.getPackageInfo(packageName, 0)
    // From API 28 the long version code is read; older platforms only expose the int versionCode,
    // which is widened.
    val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.longVersionCode
    } else {
        @Suppress("DEPRECATION")
        info.versionCode.toLong()
    }
    return StoredSession(
        id = id,
        status = StoredSessionStatus.ACTIVE,
        startedAtEpochMs = System.currentTimeMillis(),
        startedAtElapsedNs = System.nanoTime(),
        packageName = packageName,
        versionName = info.versionName,
        versionCode = version,
        buildType = if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) "debug" else "release",
        deviceModel = Build.MODEL,
        androidSdkInt = Build.VERSION.SDK_INT,
        androidRelease = Build.VERSION.RELEASE,
    )
}

/**
 * With no running endpoint the text is null and the binding label falls back to the configured
 * binding. For example, a stopped server configured for LAN shows "LAN".
 */
internal fun DevConsoleConfig.toInspectorBrowserUi(
    endpoint: BrowserEndpoint?,
    principals: List<BrowserPrincipal>,
    sessionCode: SessionCodeInfo?,
    sessionCodeRemainingTtlMs: Long?,
    bindAddressChanged: Boolean,
): InspectorBrowserUi = InspectorBrowserUi(
    endpointText = endpoint?.let { "${it.host}:${it.port}" },
    bindingModeLabel = endpoint?.bindingMode?.name ?: browserConfig.binding.name,
    principals = principals.map { principal -> principal.toInspectorPrincipalUi() },
    sessionCodeUrl = sessionCode?.browserUrl,
    sessionCodeText = sessionCode?.code,
    sessionCodeExpiresAtEpochMs = sessionCode?.expiresAtEpochMs,
    sessionCodeRemainingTtlMs = sessionCodeRemainingTtlMs,
    bindAddressChanged = bindAddressChanged,
)

private fun BrowserPrincipal.toInspectorPrincipalUi(): InspectorBrowserPrincipalUi = InspectorBrowserPrincipalUi(
    id = id,
    label = browserLabel,
    sourceIp = sourceIp,
    expiresAtEpochMs = expiresAtEpochMs,
)

internal fun RetentionPolicy.toInspectorRetentionUi(): InspectorRetentionUi = InspectorRetentionUi(
    maxSessions = maxSessions,
    maxAgeMs = maxAgeMs,
    maxBytes = maxBytes,
)

/**
 * Each call draws 16 fresh bytes from a new SecureRandom.
 */
internal fun randomCursorSecret(): ByteArray = ByteArray(CURSOR_SECRET_BYTES).also(SecureRandom()::nextBytes)

internal fun rejectUnpermittedLan(
    application: Application,
    runtime: DevConsoleRuntime,
    request: StartRequest,
): StartResult? {
    // Only a LAN binding can be blocked; the gate decides whether the local
    // network permission is required for the current platform and grant state.
    if (request.bindingMode != BindingMode.LAN) return null
    // The permission is checked by its name string and compared with PERMISSION_GRANTED.
    val granted = application.checkSelfPermission(
        "android.permission.ACCESS_LOCAL_NETWORK",
    ) == PackageManager.PERMISSION_GRANTED
    // Any decision other than PermissionRequired makes the cast yield null, so the function
    // returns null and start goes on.
    val decision = LocalNetworkPermissionGate.evaluate(
        bindingMode = io.devconsole.server.api.BindingMode.LAN,
        sdkInt = Build.VERSION.SDK_INT,
        targetSdkVersion = application.applicationInfo.targetSdkVersion,
        currentlyGranted = granted,
    ) as? LocalNetworkPermissionDecision.PermissionRequired ?: return null
    // The runtime is told before the result is returned, so health reflects the blocked start even
    // if the caller ignores the result.
    runtime.serverRequiresPermission()
    return StartResult.PermissionRequired(decision.permission)
}

/**
 * The server engine receives this through a lambda, so each invocation reads the package manager
 * again. A null versionName is reported as "unknown".
 */
internal fun Application.serverMetadata(): ServerMetadata {
    val info = packageManager.getPackageInfo(packageName, 0)
    return ServerMetadata(
        appDisplayName = applicationInfo.loadLabel(packageManager).toString(),
        appPackageName = packageName,
        appVersionName = info.versionName ?: "unknown",
        buildVariant = if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) "debug" else "release",
    )
}

/**
 * This uses the same flag test that storedSession and serverMetadata apply to choose "debug".
 */
internal fun Application.isDebuggable(): Boolean = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

/**
 * If Log.i throws, for example where android.util.Log cannot run, the message is printed to stdout
 * as "[tag] message" instead.
 */
fun logcatInfo(tag: String, message: String) {
    runCatching { Log.i(tag, message) }.onFailure { println("[$tag] $message") }
}

/**
 * The channel id must match between channel creation and Notification.Builder.
 */
private const val KEEP_ALIVE_CHANNEL = "devconsole.keep_alive"
/**
 * The same id is used to post and to cancel, so stop removes exactly the notification that start
 * posted.
 */
private const val KEEP_ALIVE_NOTIFICATION_ID = 0xDC0

/** DevConsole in a host app: configure, start the browser endpoint, capture, stop. */
class PlatformFacadeProvider(val application: Application) {
    internal val runtime = DevConsoleRuntime()
    /**
     * A SupervisorJob means a failed child, such as a retention pass or a writer flush, does not
     * cancel the other coroutines in this scope.
     */
    internal val lifecycleScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val sessionAuthority = SessionAuthority()
    /**
     * The metadata lambda is evaluated when called, not at construction.
     */
    internal val serverEngine = ServerEngine(sessionAuthority) { application.serverMetadata() }

    /**
     * Read from capture and network threads and written in configure, so it is marked volatile.
     */
    @Volatile internal var activeConfig: DevConsoleConfig? = null
    @Volatile internal var batchWriter: EventBatchWriter? = null
    /**
     * These three are assigned only in openStorage, which runs inside the synchronized configure.
     */
    internal var roomEventStore: RoomEventStore? = null
    internal var roomAttachmentStore: RoomAttachmentStore? = null
    internal var sessionStore: RoomSessionStore? = null
    /**
     * The whole list is replaced on each refresh, so readers always see one consistent snapshot.
     */
    @Volatile internal var storedSessions: List<StoredSession> = emptyList()
    /**
     * Kept so that disableSessionFirstRetention can cancel the first retention pass.
     */
    private var sessionFirstRetention: Job? = null
    /**
     * Serializes start calls so that two starts cannot run StartLockedBody at once.
     */
    private val startMutex = Mutex()
    @Volatile private var endpoint: BrowserEndpoint? = null
    /**
     * A weak reference, so the provider does not keep a paused or destroyed activity alive.
     */
    @Volatile private var resumedActivity: WeakReference<Activity>? = null
    /**
     * The !! makes construction fail at once if the NotificationManager service is absent.
     */
    private val notifications = application.getSystemService(NotificationManager::class.java)!!
    /**
     * The bridge and crash capture share this counter, so their event ids come from one sequence.
     */
    private val ids = AtomicLong()
    /**
     * The cap is read from the current config on each use, with 50_000 as the default. Until
     * configure sets a writer, the sink enqueues nothing for storage.
     */
    internal val cachedTimeline =
        PersistentTimeline({ activeConfig?.storagePolicy?.maxTimelineEvents ?: 50_000 }) { batchWriter?.enqueue(it) }
    private val bridge = CaptureTimelineBridge(
        CaptureBridgeActiveSessionId(this),
        CaptureBridgeIncrementId(ids),
        CaptureBridgeRecordPublished(runtime),
        cachedTimeline,
    )
    private val markers = SessionMarkerRecorder(bridge)
    /**
     * Each push goes both to the in-memory store and, through the bridge, to the timeline.
     */
    internal val pushStore: PushStore = TeeingPushStore(InMemoryPushStore(), bridge)
    val gatedPushStore: PushStore = GatedPushStore(this)
    val networkAttachmentSink: NetworkAttachmentSink = NetworkAttachmentWriter(this)
    val mockOutcomeSink: MockOutcomeSink = MockOutcomeRecorder(this)
    /**
     * The timeout is read lazily from the config, defaulting to 5_000 ms. Crash capture shares the
     * id counter and the timeline with the bridge.
     */
    internal val anrWatchdog = AnrWatchdog(
        { activeConfig?.crashPolicy?.anrTimeoutMs ?: 5_000 },
        AnrWatchdogRecordAnr(CrashCapture(CrashCaptureActiveSessionId(this), CrashCaptureIncrementId(ids), cachedTimeline)),
    )
    internal val fileInspector = AndroidFileInspector(application)

    init {
        // Registered once for the provider's lifetime; only resume and pause matter, because they
        // track which activity can be drawn for screenshots.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { resumedActivity = WeakReference(activity) }
            override fun onActivityPaused(activity: Activity) {
                // Clears only if the pausing activity is the tracked one. If B resumes before A's
                // pause arrives, B stays tracked.
                if (resumedActivity?.get() === activity) resumedActivity = null
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    /** The first call opens storage; each call has the previous batch writer flush its pending events. */
    @Synchronized fun configure(config: DevConsoleConfig) {
        // The config is published before the writer swap so that capture paths already see the new
        // categories and limits.
        activeConfig = config
        runtime.initialized()
        val policy = config.storagePolicy.retention.toSessionRetentionPolicy()
        // On a reconfigure this updates the live store's policy. On the first call sessionStore is
        // still null and openStorage receives the policy instead.
        sessionStore?.policy = policy
        // Storage is opened only when no event store exists, which is on the first configure.
        val events = roomEventStore ?: openStorage(policy)
        val previous = batchWriter
        // Events enqueued after this assignment go to the new writer, while the old one still
        // holds whatever it buffered.
        batchWriter = EventBatchWriter(lifecycleScope, events::insert, runtime::recordDroppedEvents)
        // The previous writer is flushed in the background, so configure does not wait for it.
        previous?.let { lifecycleScope.launch { reconfigureBatchWriterBody(it) } }
    }

    /**
     * StartLockedBody does the work while the mutex is held; a second caller suspends until the
     * first start finishes.
     */
    suspend fun start(request: StartRequest): StartResult = startMutex.withLock { StartLockedBody(this, request).run() }

    fun stop(reason: StopReason) {
        // The engine is read under the object lock, but stop runs after the lock is released.
        synchronized(this) { serverEngine }.stop()
        anrWatchdog.stop()
        // Clearing the endpoint makes keepAlivePromptNeeded return false and turns any later
        // republish into a no-op.
        endpoint = null
        notifications.cancel(KEEP_ALIVE_NOTIFICATION_ID)
        runtime.serverStopped()
        // The stop marker is recorded last, after the server and watchdog have been stopped.
        markers.stopped(reason)
    }

    private fun openStorage(policy: SessionRetentionPolicy): RoomEventStore {
        // One recovering database backs all three stores, and recovery reports to the session
        // markers.
        val database = RecoveringDevConsoleDatabase(application, TimelineStorageRecovered(markers))
        roomAttachmentStore = RoomAttachmentStore(TimelineCurrentDatabase2(database), TimelineRecover2(database))
        val sessions = RoomSessionStore(TimelineCurrentDatabase3(database), TimelineRecover3(database), policy)
        sessionStore = sessions
        // Retention runs asynchronously against whatever session is active when the coroutine
        // executes, then the in-memory snapshot is refreshed.
        sessionFirstRetention = lifecycleScope.launch {
            sessions.enforceRetention(activeSessionId())
            storedSessions = sessions.sessions()
        }
        return RoomEventStore(TimelineCurrentDatabase1(database), TimelineRecover1(database)).also { roomEventStore = it }
    }

    /** A pending first retention pass must not race the session that start stores. */
    internal fun disableSessionFirstRetention() = sessionFirstRetention?.cancel()

    /** Stores this run's session unless its row exists already; answers whether the row exists. */
    internal fun bootstrapDurableSession(app: Application, id: String): Boolean {
        // Without opened storage nothing is stored and the answer is false.
        val store = sessionStore ?: return false
        // Inserting only when no row has this id keeps repeated starts from adding duplicate rows.
        if (store.sessions().none { it.id == id }) store.insert(app.storedSession(id))
        // The snapshot is refreshed even when no insert happened, so the answer reflects what the
        // store now holds.
        storedSessions = store.sessions()
        return storedSessions.any { it.id == id }
    }

    internal fun activeSessionId(): String = runtime.currentSessionId()

    /** The active session once start has stored it; before that the newest stored session. */
    internal fun currentOrFallbackSessionId(): String {
        val active = activeSessionId()
        // For example, with active "b" and a stored list [a, c], the result is "a". With an empty
        // list, it is "b".
        return if (storedSessions.any { it.id == active }) active else storedSessions.firstOrNull()?.id ?: active
    }

    /**
     * If storage is missing or has no row yet, a fresh unsaved row is built from the application
     * instead.
     */
    internal suspend fun currentSessionSnapshot(): StoredSession =
        sessionStore?.sessions()?.firstOrNull { it.id == activeSessionId() } ?: application.storedSession(activeSessionId())

    /**
     * This is false before configure, because activeConfig is null.
     */
    internal fun categoryEnabled(category: CaptureCategory) = activeConfig?.enabledCategories?.contains(category) == true

    /**
     * The rule's URL is stripped of its query and fragment before it enters the timeline message.
     */
    internal fun recordMockOutcome(outcome: MockOutcome) = bridge.emit(
        "mocks", if (outcome.applied) "mock.applied" else "mock.passed", EventSeverity.INFO,
        "Mock ${outcome.ruleName}: ${outcome.url.withoutCredentials()}",
    )

    /** Blocks: the sink is called on a network thread. */
    internal fun persistNetworkAttachment(payload: NetworkAttachmentPayload): String? {
        // Before configure has opened storage, no attachment is written and null is returned.
        val store = roomAttachmentStore ?: return null
        // runBlocking holds the calling network thread until the write body completes.
        return runBlocking { persistNetworkAttachmentBody(this@PlatformFacadeProvider, store, payload) }
    }

    internal fun mapStartResult(result: ServerStartResult): StartResult = when (result) {
        is ServerStartResult.Started -> {
            // The server's binding mode is converted by name, so both enums must share constant
            // names or valueOf throws IllegalArgumentException.
            val started = BrowserEndpoint(result.host, result.port, BindingMode.valueOf(result.bindingMode.name))
            endpoint = started
            runtime.serverStarted()
            // The endpoint is set first because republishKeepAliveNotification returns early while
            // it is null.
            republishKeepAliveNotification()
            StartResult.Started(started, result.sessionCode.browserUrl)
        }
        is ServerStartResult.Failed -> {
            // A failure leaves endpoint untouched and records the message in the runtime.
            runtime.serverFailed(result.message)
            StartResult.Failed(result.message)
        }
    }

    /**
     * A prompt is needed only while a server endpoint exists and the app's notifications are
     * disabled.
     */
    internal fun keepAlivePromptNeeded(): Boolean = endpoint != null && !notifications.areNotificationsEnabled()

    internal fun republishKeepAliveNotification() {
        val running = endpoint ?: return
        // Creating a channel whose id already exists is allowed, so every republish can repeat
        // this call.
        notifications.createNotificationChannel(
            NotificationChannel(KEEP_ALIVE_CHANNEL, "DevConsole", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(application, KEEP_ALIVE_CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("DevConsole is running")
            .setContentText("${running.host}:${running.port}")
            .setOngoing(true)
            .build()
        // Posting under the same id replaces the earlier notification instead of adding another.
        notifications.notify(KEEP_ALIVE_NOTIFICATION_ID, notification)
    }

    internal suspend fun captureScreenshot(): ScreenshotResult =
        if (Looper.myLooper() == Looper.getMainLooper()) {
            drawResumedActivity()
        } else {
            // Otherwise the draw is posted to the main looper, and the coroutine resumes with its
            // result.
            suspendCoroutine { done -> Handler(Looper.getMainLooper()).post { done.resume(drawResumedActivity()) } }
        }

    private fun drawResumedActivity(): ScreenshotResult {
        val view = resumedActivity?.get()?.window?.decorView ?: return ScreenshotResult.Unavailable("No activity is resumed")
        // A zero width or height would make Bitmap.createBitmap throw, so that case is reported as
        // Unavailable.
        if (view.width == 0 || view.height == 0) return ScreenshotResult.Unavailable("The window has no size")
        // ARGB_8888 uses four bytes per pixel, so a 1080×2400 window takes about 10.4 MB before
        // compression.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value 100 has no effect on the output.
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        return ScreenshotResult.Captured(png, bitmap.width, bitmap.height)
    }
}
