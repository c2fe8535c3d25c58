/*
 * Turns picked URIs into the results that callers receive. addPickedFile opens the URI in read or
 * read-write mode and takes its display name. It can copy the bytes into the cache directory, then
 * appends to the caller's list either the path or a map of name, path, size and URI string.
 * resolveDirectoryPath turns a tree URI's document id into a filesystem path, or returns null when
 * the id cannot be split.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.File
import java.io.FileInputStream

internal object FileUtils {
    /** uriOption 0 keeps the URI; other values ask the provider for its canonical form. */
    fun prepareUri(context: Context, uri: Uri, uriOption: Int): Uri =
        if (uriOption == 0) uri else context.contentResolver.canonicalize(uri) ?: uri

    fun addPickedFile(
        context: Context,
        uri: Uri,
        list: ArrayList<Any?>,
        useMap: Boolean,
        readWrite: Boolean,
        copyToCache: Boolean,
    ) {
        context.contentResolver.openFileDescriptor(uri, if (readWrite) "rw" else "r")!!.use { descriptor ->
            val cursor = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            // Falls back to the URI's last path segment when there is no cursor or the cursor has
            // no first row.
            val name = cursor?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment
            val path = if (copyToCache) {
                val file = File(context.cacheDir, name)
                // Left open: the descriptor owns the fd and gives statSize below.
                file.outputStream().use { FileInputStream(descriptor.fileDescriptor).copyTo(it) }
                file.absolutePath
            } else {
                uri.toString()
            }
            list.add(if (useMap) hashMapOf("name" to name, "path" to path, "size" to descriptor.statSize, "uri" to uri.toString()) else path)
        }
    }

    /** Maps an external-storage document id, VOLUME:RELATIVE, to its directory path. */
    fun resolveDirectoryPath(context: Context, docUri: Uri): String? {
        // limit = 2 keeps any later colons in the relative part: "primary:Download" gives
        // ["primary", "Download"], while "home" gives one part and so returns null.
        val parts = DocumentsContract.getDocumentId(docUri).split(":", limit = 2)
        if (parts.size < 2) {
            return null
        }
        val volume = if (parts[0] == "primary") Environment.getExternalStorageDirectory() else File("/storage/" + parts[0])
        return File(volume, parts[1]).absolutePath
    }
}
