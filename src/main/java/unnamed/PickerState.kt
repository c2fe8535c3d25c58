/*
 * Wraps a mutable entry map together with an atomic locked flag, which is reached through Holder.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean

class PickerState(private val entries: MutableMap<String, Any?>, locked: Boolean) {
    val holder = Holder(AtomicBoolean(locked))

    fun asMap(): MutableMap<String, Any?> = entries

    class Holder(val locked: AtomicBoolean)
}
