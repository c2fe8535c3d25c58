/*
 * Builds a ClipData intent from file names and passes it to resolvePickResult with no options map
 * and type "file", so the files follow the default cache-copy behaviour.
 */
package unnamed

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The caller's part: picks the files named in -Dpick (comma-separated) and prints the result. */
@RunWith(RobolectricTestRunner::class)
class PickExample {
    @Test
    fun pick() = runBlocking {
        val intent = Intent()
        // Blank names are dropped, so an unset property yields an intent without clip data, which
        // is reported as unknown_activity.
        System.getProperty("pick", "").split(",").filter { it.isNotBlank() }.forEach { name ->
            val uri = Uri.fromFile(File(name).absoluteFile)
            // The first URI creates the ClipData, and later ones are appended as items.
            if (intent.clipData == null) intent.clipData = ClipData.newRawUri("", uri) else intent.clipData!!.addItem(ClipData.Item(uri))
        }
        val printer = object : PickResult {
            override fun success(value: Any?) = println("success: $value")
            override fun error(code: String, message: String) = println("error: $code: $message")
        }
        resolvePickResult(intent, printer, null, RuntimeEnvironment.getApplication(), 0, "file")
    }
}
