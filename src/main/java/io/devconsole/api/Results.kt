package io.devconsole.api

data class StartRequest(
    val bindingMode: BindingMode = BindingMode.LOOPBACK,
    val portRange: IntRange,
)

data class BrowserEndpoint(val host: String, val port: Int, val bindingMode: BindingMode)

sealed class StartResult {
    data class Started(val endpoint: BrowserEndpoint, val browserUrl: String) : StartResult()
    data class PermissionRequired(val permission: String) : StartResult()
    data class Failed(val message: String) : StartResult()
}

sealed class StopReason {
    object UserRequested : StopReason()
    object ApplicationTerminated : StopReason()
    data class Failure(val message: String) : StopReason()
}

sealed class ScreenshotResult {
    class Captured(val png: ByteArray, val width: Int, val height: Int) : ScreenshotResult()
    data class Unavailable(val reason: String) : ScreenshotResult()
}
