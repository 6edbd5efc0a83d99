/*
 * Turns a list index into its item's key by calling key.
 */
package dev.bridge.companion

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
