package unnamed

/** The Android Context that the caller hands in. */
typealias HostContext = android.content.Context
