/*
 * Reads the list of picked item URIs stored under the "selectedItems" key of an extras bundle.
 */
package unnamed

import android.net.Uri
import android.os.Bundle

internal object BundleReader {
    /** The "selectedItems" list of Uri, through the typed getter of API 33 and later. */
    fun readSelectedItems(extras: Bundle): ArrayList<Uri>? =
        extras.getParcelableArrayList("selectedItems", Uri::class.java)
}
