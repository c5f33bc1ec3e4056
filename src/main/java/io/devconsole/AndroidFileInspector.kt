/*
 * Copies whatever a file: or content: URI points to into a private cache folder, so it can be
 * handed on as a plain File. The file name comes from the URI's last path segment and the given
 * MIME type. Both streams are closed after the copy, and an existing file with the same name is
 * overwritten.
 */
package io.devconsole

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

internal class AndroidFileInspector(private val context: Context) {
    /** Copies a file: or content: URI into the cache, named with the MIME type's extension. */
    fun resolveShareableFile(uriValue: String, mimeType: String): File {
        val uri = Uri.parse(uriValue)
        val name = uri.lastPathSegment ?: "shared"
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        // Example: segment "notes" with text/plain gives "notes.txt"; "notes.txt" stays as is, and
        // an unknown MIME type keeps the bare name.
        val fileName = if (extension == null || name.endsWith(".$extension")) name else "$name.$extension"
        val target = File(context.cacheDir, "devconsole-share").apply { mkdirs() }.resolve(fileName)
        // A null stream from the resolver becomes a FileNotFoundException carrying the URI text.
        val input = context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uriValue)
        input.use { source -> target.outputStream().use { source.copyTo(it) } }
        return target
    }
}
