/*
 * A key function that gives null for every value passed in.
 */
package dev.bridge.companion

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
