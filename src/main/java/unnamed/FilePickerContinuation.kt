/*
 * Turns the Intent returned by a document picker into exactly one success or error call on a
 * PickResult. resolvePickResult reads the optional options map into a PickOptions, then checks
 * clipData, data and a "selectedItems" extra, in that order. For each URI it calls
 * grantPersistableUri first and then FileUtils.addPickedFile, which fills one list that is
 * reported at the end. A directory pick instead reports either the tree URI or a resolved absolute
 * path. collectPendingItems returns its initial value only when given an empty list.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.util.Log

/**
 * Persists a grant only when both lifetimeGrant and autoPersist are set; a SecurityException is
 * logged and swallowed, so the pick still completes.
 */
internal fun grantPersistableUri(
    options: PickOptions,
    readWrite: Boolean,
    context: Context,
    uri: Uri,
) {
    if (!options.lifetimeGrant || !options.autoPersist) {
        return
    }
    // Write permission is requested only for readWrite picks; read permission is always included.
    val flags = if (readWrite) {
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    } else {
        Intent.FLAG_GRANT_READ_URI_PERMISSION
    }
    try {
        context.contentResolver.takePersistableUriPermission(uri, flags)
    } catch (e: SecurityException) {
        Log.e("FilePickerUtils", "Failed to take persistable URI permission for $uri", e)
    }
}

/**
 * Any entry ends the call, either with ErrorLog.fail() and a null return or with a
 * NullPointerException, and result is never touched.
 */
internal suspend fun collectPendingItems(
    initial: Any?,
    list: List<*>,
    result: ArrayList<Any?>,
): Any? {
    for (entry in list) {
        // No entry can be processed: a non-null one fails the type check, a null one has no receiver
        if (entry != null) {
            ErrorLog.fail()
            return null
        }
        throw NullPointerException()
    }
    return initial
}

internal suspend fun resolvePickResult(
    intent: Intent?,
    result: PickResult,
    map: HashMap<String, Any?>?,
    context: Context,
    uriOption: Int,
    pickType: String,
) {
    if (intent == null) {
        return result.error("unknown_activity", "Unknown activity error, please fill an issue.")
    }

    // With no map, every lookup is null, so lifetimeGrant and readWriteAccess are false while
    // autoPersist and copyToCache default to true; a missing or non-Boolean value also falls back
    // to true.
    val options = PickOptions(
        useMap = map != null,
        lifetimeGrant = map?.get("grant") == "lifetime",
        readWriteAccess = map?.get("access") == "readWrite",
        autoPersist = map?.get("autoPersist") as? Boolean ?: true,
        copyToCache = map?.get("copyToCache") as? Boolean ?: true,
    )
    val readWrite = options.readWriteAccess
    val copyToCache = options.copyToCache

    val list = ArrayList<Any?>()

    try {
        // Because clipData is checked first, an intent that carries both clipData and data is
        // handled as a multi-file pick.
        if (intent.clipData != null) {
            // 1. Multiple files
            val itemCount = intent.clipData!!.itemCount
            for (index in 0 until itemCount) {
                val uri = intent.clipData!!.getItemAt(index).uri
                grantPersistableUri(options, readWrite, context, uri)
                // The raw URI receives the grant, but the URI from prepareUri is what gets added
                // to the list.
                FileUtils.addPickedFile(context, FileUtils.prepareUri(context, uri, uriOption), list, map != null, readWrite, copyToCache)
            }
            if (list.isNotEmpty()) {
                result.success(list)
            } else {
                result.error("unknown_path", "Failed to retrieve path.")
            }
        } else if (intent.data != null) {
            // 2. Single file or directory
            val data = intent.data!!
            val resolvedUri = FileUtils.prepareUri(context, data, uriOption)

            if (pickType == "dir") {
                // directory pick
                grantPersistableUri(options, readWrite, context, data)

                // With an options map, the tree URI string is returned as is; otherwise it becomes
                // the document URI of the tree root, which is then resolved to a path.
                if (map != null) {
                    result.success(data.toString())
                } else {
                    val docUri = DocumentsContract.buildDocumentUriUsingTree(
                        resolvedUri,
                        DocumentsContract.getTreeDocumentId(resolvedUri)
                    )
                    val absoluteDirectoryPath = FileUtils.resolveDirectoryPath(context, docUri)
                    if (absoluteDirectoryPath != null) {
                        result.success(absoluteDirectoryPath)
                    } else {
                        result.error("unknown_path", "Failed to retrieve directory path.")
                    }
                }
            } else {
                // single file
                grantPersistableUri(options, readWrite, context, data)
                FileUtils.addPickedFile(context, resolvedUri, list, map != null, readWrite, copyToCache)
                if (list.isNotEmpty()) {
                    result.success(list)
                } else {
                    result.error("unknown_path", "Failed to retrieve path.")
                }
            }
        } else if (intent.extras != null && intent.extras!!.containsKey("selectedItems")) {
            // 3. Multiple files passed as "selectedItems" extras
            val selectedUris = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and later read the extra through BundleReader, and older releases use the
                // deprecated typed getter.
                BundleReader.readSelectedItems(intent.extras!!)
            } else {
                @Suppress("DEPRECATION")
                intent.extras!!.getParcelableArrayList<Uri>("selectedItems")
            }
            // Non-Uri entries are dropped, and a missing list leaves the result list empty, which
            // leads to unknown_path; these URIs skip prepareUri.
            selectedUris?.filterIsInstance<Uri>()?.forEach { uri ->
                grantPersistableUri(options, readWrite, context, uri)
                FileUtils.addPickedFile(context, uri, list, map != null, readWrite, copyToCache)
            }
            if (list.isNotEmpty()) {
                result.success(list)
            } else {
                result.error("unknown_path", "Failed to retrieve path.")
            }
        } else {
            result.error("unknown_activity", "Unknown activity error, please fill an issue.")
        }
    } catch (e: OutOfMemoryError) {
        Log.e("FilePickerUtils", "Out of memory while processing selected files.", e)
        result.error("out_of_memory", "Selected files are too large to process.")
    } catch (e: Exception) {
        // Exceptions with a null message are reported as "Unknown error".
        result.error("file_picker_error", e.message ?: "Unknown error")
    }
}
