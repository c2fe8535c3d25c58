/*
 * Either success receives the picked value, or error receives a code and a message.
 */
package unnamed

/** The result callback that the caller hands in. */
interface PickResult {
    fun success(value: Any?)

    fun error(code: String, message: String)
}
