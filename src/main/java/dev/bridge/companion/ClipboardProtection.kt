/*
 * Labels clipboard text that looks sensitive, or returns null. The patterns are tried first; text
 * that matches none is checked as a card number.
 */
package dev.bridge.companion

object ClipboardProtection {
    /**
     * Order matters: when several patterns match, the first one's label is returned.
     */
    private val patterns = listOf(
        Regex("-----BEGIN (?:[A-Z]+ )?PRIVATE KEY-----") to "Private key",
        Regex("\\b(?:AKIA|ASIA)[A-Z0-9]{16}\\b|\\bgh[pousr]_[A-Za-z0-9]{20,}\\b|\\bgithub_pat_[A-Za-z0-9_]{20,}\\b|\\bsk-(?:proj-)?[A-Za-z0-9_-]{20,}\\b") to "Possible API key",
        Regex("\\b(?:password|passwd|api[_-]?key|access[_-]?token|secret)\\s*[:=]\\s*\\S+", RegexOption.IGNORE_CASE) to "Possible credential",
        Regex("\\beyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\b") to "Possible authentication token",
        Regex("^[0-9]{4,8}$") to "Possible verification code",
    )

    fun reason(text: String): String? {
        val value = text.trim()
        return patterns.firstOrNull { it.first.containsMatchIn(value) }?.second ?: run {
            // Spaces and hyphens are allowed, so grouped numbers such as "1234 5678 ..." still
            // reach the checksum.
            if (!value.matches(Regex("^[0-9 -]+$"))) return null
            val digits = value.filter(Char::isDigit).map { it - '0' }
            // Single-digit repeats are rejected because, for example, thirteen zeros sum to 0 and
            // would pass.
            if (digits.size !in 13..19 || digits.toSet().size <= 1) return null
            // Luhn checksum: double every second digit from the right
            val checksum = digits
                .asReversed()
                .mapIndexed { index, digit -> if (index % 2 == 1) digit * 2 else digit }
                .sumOf { if (it > 9) it - 9 else it }
            if (checksum % 10 == 0) "Possible payment card" else null
        }
    }
}
