/*
 * Callable wrapper passing a URI string and MIME type to the inspector's resolveShareableFile.
 */
package io.devconsole

import java.io.File

internal class ResolveShareableFileRef(private val receiver: AndroidFileInspector) {
    operator fun invoke(uriValue: String, mimeType: String): File = receiver.resolveShareableFile(uriValue, mimeType)
}
