/*
 * Turns an index into its item's content type by calling contentType.
 */
package dev.bridge.companion

class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
