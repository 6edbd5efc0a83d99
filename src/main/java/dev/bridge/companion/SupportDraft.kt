/*
 * Holds the fields of a support request form, each defaulting to empty.
 */
package dev.bridge.companion

data class SupportDraft(val name: String = "", val email: String = "", val description: String = "", val extra: String = "",
    val images: List<String> = emptyList())
