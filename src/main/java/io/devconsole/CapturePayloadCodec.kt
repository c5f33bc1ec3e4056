/*
 * Builds JSON text by hand. escapeJson makes a string fit between double quotes, and
 * CapturePayloadCodec uses it to build a push event's object, writing the lifecycle as its enum
 * name.
 */
package io.devconsole

import io.devconsole.push.PushEvent

internal fun String.escapeJson(): String = buildString {
    for (c in this@escapeJson) {
        when (c) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> if (c < ' ') append("\\u%04x".format(c.code)) else append(c)
        }
    }
}

internal object CapturePayloadCodec {
    /**
     * A null messageId is written as JSON null, not an empty string; simulated and the timestamp
     * go in unquoted.
     */
    fun push(event: PushEvent): String =
        """{"provider":"${event.provider.escapeJson()}","lifecycle":"${event.lifecycle.name}",""" +
            """"messageId":${event.messageId?.let { "\"${it.escapeJson()}\"" } ?: "null"},""" +
            """"simulated":${event.simulated},"receivedAtEpochMs":${event.receivedAtEpochMs}}"""
}
