package dev.bridge.companion

// One-shot grant: every check clears the approval, matching or not.
class ClipboardConsent(private var approvedText: String?) {
    /**
     * Synchronized so that two concurrent checks cannot both read the same approval.
     */
    @Synchronized
    fun consume(text: String): Boolean {
        val approved = approvedText
        approvedText = null
        return approved == text
    }
}
