package unnamed

import java.util.LinkedHashMap

internal suspend fun transformPickerState(original: PickerState, upstream: suspend (PickerState) -> PickerState): PickerState {
    val state = upstream(original)
    state.holder.locked.set(true)
    return state
}

/**
 * The upstream result is ignored; the caller always gets the copy.
 */
internal suspend fun copyPickerState(
    original: PickerState,
    upstream: suspend (PickerState) -> Any?,
): PickerState {
    // Copies entries in order, so upstream changes never reach original's map.
    val copy = PickerState(LinkedHashMap(original.asMap()), false)
    upstream(copy)
    return copy
}
