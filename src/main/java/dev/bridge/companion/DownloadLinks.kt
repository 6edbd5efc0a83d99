/*
 * Supports emailing the desktop download link. It holds a completion key, the releases address
 * written into a fixed subject and body, a format check for the recipient address, and a
 * normalizer that accepts only plain https form URLs.
 */
package dev.bridge.companion

import java.net.URI

object DownloadLinks {
    const val COMPLETED_KEY = "companionInstallStepCompleted"
    const val RELEASES = "https://github.com/example-dev/Bridge/releases"
    const val EMAIL_SUBJECT = "Bridge for your computer — download link"
    /**
     * trimIndent strips the shared leading indentation so each line starts at column zero, and the
     * releases constant is placed into the text by string interpolation.
     */
    val emailBody = """
        Your computer and Android phone, on speaking terms.

        Download Bridge for your computer from GitHub:
        $RELEASES

        Open the release's Assets and choose the desktop package for your platform. On macOS, open the .dmg; on Arch Linux, extract the alpha and run its launcher.
        Already have the Android companion? Tap “Already installed?” in both apps, then scan the computer's pairing QR and approve your phone.

        Desktop requirements: see the selected release for macOS or Arch Linux.
        Keep both devices on the same Wi-Fi or hotspot when pairing.

        — Bridge
        https://bridge.example
    """.trimIndent()

    fun validEmail(value: String): Boolean {
        if (value.length !in 3..254 || value.any { it.isWhitespace() || it.isISOControl() }) return false
        return Regex("^[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9](?:[A-Za-z0-9.-]*[A-Za-z0-9])?\\.[A-Za-z]{2,}$")
            .matches(value)
    }

    // Returns the ASCII form of an https URL without credentials, fragment or test form path; null otherwise.
    fun productionFormURL(raw: String): String? = runCatching {
        val uri = URI(raw.trim())
        // A failed require, or a URISyntaxException from the constructor, is caught by runCatching
        // and gives null instead of an exception.
        require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.fragment == null)
        require(!(uri.path ?: "").contains("form-test"))
        uri.toASCIIString()
    }.getOrNull()
}
