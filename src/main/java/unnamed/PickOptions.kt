/*
 * Groups the five boolean flags that a pick is run with.
 */
package unnamed

internal data class PickOptions(
    val useMap: Boolean,
    val lifetimeGrant: Boolean,
    val readWriteAccess: Boolean,
    val autoPersist: Boolean,
    val copyToCache: Boolean,
)
