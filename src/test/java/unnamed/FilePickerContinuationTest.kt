/*
 * Robolectric tests that drive resolvePickResult with built Intents and check what reaches the
 * PickResult, along with the pending-item and PickerState helpers. The resolve helper records a
 * success value as it is and an error as "code: message", so each case compares one value. Picked
 * files live in filesDir and hold their own name as text.
 */
package unnamed

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Environment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilePickerContinuationTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * map is passed as the options and is null by default; thrown makes success itself throw,
     * which shows how a failure inside the callback is reported.
     */
    private fun resolve(intent: Intent?, map: HashMap<String, Any?>? = null, type: String = "file", thrown: Error? = null): Any? {
        var answer: Any? = null
        val result = object : PickResult {
            override fun success(value: Any?) { answer = thrown?.let { throw it } ?: value }
            override fun error(code: String, message: String) { answer = "$code: $message" }
        }
        runBlocking { resolvePickResult(intent, result, map, context, 0, type) }
        return answer
    }

    /**
     * The content equals the name, so "c.txt" is 5 bytes, which is the size expected below.
     */
    private fun file(name: String) = Uri.fromFile(File(context.filesDir, name).apply { writeText(name) })

    private fun cached(name: String) = File(context.cacheDir, name).absolutePath

    private fun tree(id: String) = Uri.parse("content://com.android.externalstorage.documents/tree/" + Uri.encode(id))

    @Test
    fun severalFilesAreCopiedToTheCache() {
        val clip = ClipData.newRawUri("", file("a")).apply { addItem(ClipData.Item(file("b"))) }
        // With no options map the files are copied into the cache in clip order.
        assertEquals(listOf(cached("a"), cached("b")), resolve(Intent().apply { clipData = clip }))
        assertEquals("b", File(cached("b")).readText())
    }

    @Test
    fun oneFileWithOptionsGivesItsMap() {
        val uri = file("c.txt")
        val entry = mapOf("name" to "c.txt", "path" to cached("c.txt"), "size" to 5L, "uri" to "$uri")
        assertEquals(listOf(entry), resolve(Intent().setData(uri), hashMapOf()))
        // copyToCache false keeps the URI string as the path, and the other entries stay the same.
        assertEquals(listOf(entry + ("path" to "$uri")), resolve(Intent().setData(uri), hashMapOf("copyToCache" to false)))
    }

    @Test
    fun directoryGivesItsPathOrTreeUri() {
        val download = tree("primary:Download")
        // Without options a directory gives a path: primary maps under external storage and any
        // other volume under /storage. With an options map, the tree URI string comes back
        // instead.
        assertEquals(File(Environment.getExternalStorageDirectory(), "Download").path, resolve(Intent().setData(download), type = "dir"))
        assertEquals("/storage/1A2B-3C4D/Music", resolve(Intent().setData(tree("1A2B-3C4D:Music")), type = "dir"))
        assertEquals("$download", resolve(Intent().setData(download), hashMapOf(), "dir"))
        // An id with no colon cannot be split, so the path lookup fails.
        assertEquals("unknown_path: Failed to retrieve directory path.", resolve(Intent().setData(tree("home")), type = "dir"))
    }

    @Test
    fun selectedItemsExtraIsRead() {
        assertEquals(listOf(cached("d")), resolve(Intent().putParcelableArrayListExtra("selectedItems", arrayListOf(file("d")))))
    }

    @Test
    fun errorsAreReported() {
        val unknownActivity = "unknown_activity: Unknown activity error, please fill an issue."
        assertEquals(unknownActivity, resolve(null))
        assertEquals(unknownActivity, resolve(Intent()))
        val none = Intent().putParcelableArrayListExtra("selectedItems", arrayListOf<Uri>())
        assertEquals("unknown_path: Failed to retrieve path.", resolve(none))
        val missing = Intent().setData(Uri.fromFile(File(context.filesDir, "missing")))
        // A file that does not exist is reported under file_picker_error, and the text after the
        // prefix can vary.
        assertEquals(true, (resolve(missing) as String).startsWith("file_picker_error: "))
        // An OutOfMemoryError thrown by success is caught and turned into the out_of_memory error.
        val outOfMemory = resolve(Intent().setData(file("e")), thrown = OutOfMemoryError())
        assertEquals("out_of_memory: Selected files are too large to process.", outOfMemory)
    }

    @Test
    fun persistableGrantFollowsTheOptions() {
        val options = listOf<HashMap<String, Any?>>(
            hashMapOf("grant" to "lifetime", "access" to "readWrite"),
            hashMapOf("grant" to "lifetime"),
            hashMapOf("grant" to "lifetime", "autoPersist" to false),
            hashMapOf(),
        )
        options.forEachIndexed { index, map -> resolve(Intent().setData(tree("primary:$index")), map, "dir") }
        val granted = context.contentResolver.persistedUriPermissions.map { listOf(it.uri, it.isReadPermission, it.isWritePermission) }
        // Only lifetime grants that autoPersist false does not turn off are persisted, and
        // readWrite adds write access. Index 0 is read-write, index 1 is read-only, and indexes 2
        // and 3 get nothing.
        assertEquals(setOf(listOf(tree("primary:0"), true, true), listOf(tree("primary:1"), true, false)), granted.toSet())
    }

    @Test
    fun collectPendingItemsEndsAtTheFirstEntry() = runBlocking {
        // An empty list gives back the initial value, one non-null entry gives null, and a null
        // entry throws NullPointerException.
        assertEquals("initial", collectPendingItems("initial", emptyList<Any>(), ArrayList()))
        assertEquals(null, collectPendingItems("initial", listOf("x"), ArrayList()))
        assertThrows(NullPointerException::class.java) { runBlocking { collectPendingItems("initial", listOf(null), ArrayList()) } }
        Unit
    }

    @Test
    fun transformLocksTheStateThatUpstreamGives() = runBlocking {
        val given = PickerState(linkedMapOf(), false)
        // The state that the lambda returns is handed back as it is, and its lock is then set.
        assertSame(given, transformPickerState(PickerState(linkedMapOf(), false)) { given })
        assertEquals(true, given.holder.locked.get())
    }

    @Test
    fun copyLeavesTheOriginalAsItWas() = runBlocking {
        val original = PickerState(linkedMapOf<String, Any?>("a" to 1, "b" to 2), true)
        // The lambda sees a copy whose lock is false although the original's is true. Keys keep
        // their insertion order, with c appended only to the copy.
        val copy = copyPickerState(original) { it.asMap()["c"] = it.holder.locked.get() }
        assertEquals(listOf("a" to 1, "b" to 2, "c" to false), copy.asMap().toList())
        assertEquals(mapOf("a" to 1, "b" to 2), original.asMap())
    }
}
