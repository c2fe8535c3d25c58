package unnamed

import java.util.LinkedHashMap

internal suspend fun transformPickerState(antwort: PickerState, upstream: suspend (PickerState) -> PickerState): PickerState {
    val state = upstream(antwort)
    state.holder.locked.set(true)
    return state
}

/**
 * The upstream result is ignored; the caller always gets the copy.
 */
internal suspend fun copyPickerState(
    antwort: PickerState,
    upstream: suspend (PickerState) -> Any?,
): PickerState {
    // Copies entries in order, so upstream changes never reach antwort's map.
    val copy = PickerState(LinkedHashMap(antwort.asMap()), false)
    upstream(copy)
    return copy
}
