/*
 * Writes a string into a zip stream as its own entry, and renders server metadata as a flat JSON
 * object with four escaped string fields.
 */
package io.devconsole

import io.devconsole.server.api.ServerMetadata
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal fun ZipOutputStream.writeText(name: String, content: String) {
    putNextEntry(ZipEntry(name))
    // Text is stored as UTF-8, because encodeToByteArray always encodes UTF-8.
    write(content.encodeToByteArray())
    closeEntry()
}

internal fun ServerMetadata.toJson(): String =
    buildString {
        append("{")
        append("\"appDisplayName\":\"").append(escapeJson(appDisplayName)).append("\",")
        append("\"appPackageName\":\"").append(escapeJson(appPackageName)).append("\",")
        append("\"appVersionName\":\"").append(escapeJson(appVersionName)).append("\",")
        // The last field has no trailing comma, so the object stays valid JSON.
        append("\"buildVariant\":\"").append(escapeJson(buildVariant)).append("\"")
        append("}")
    }

private fun escapeJson(value: String) = value.escapeJson()
