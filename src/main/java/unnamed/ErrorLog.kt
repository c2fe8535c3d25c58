/*
 * Writes one fixed error line to the Android log under a fixed tag.
 */
package unnamed

import android.util.Log

internal object ErrorLog {
    /** Records that a pending item failed its check. */
    fun fail() {
        Log.e("FilePickerUtils", "A pending item failed its check.")
    }
}
