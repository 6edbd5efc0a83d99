/*
 * Covers the settings screen: search filtering, a theme choice saved to the "bridge" shared
 * preferences that survives a restart, and the support form. The form keeps its draft across
 * closing and activity recreation. Send is enabled only when the fields are valid, and the draft
 * goes out through a chooser to the mail app.
 */
package dev.bridge.companion

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import dev.bridge.companion.host.Phone
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : PhoneAndComputerTest() {

    @Test
    fun searchAndThemeAreAppliedAndKept() {
        phone.pairWith(peer)
        phone.tap("Settings")
        // The search leaves only matching entries, so Theme disappears until the search is
        // cleared.
        phone.type("Search settings", "files")
        compose.onNodeWithText("Phone files").assertExists()
        compose.onNodeWithText("Theme").assertDoesNotExist()
        phone.tap("Clear search")
        phone.tap("Theme")
        compose.onNodeWithText("Choose theme").assertExists()
        phone.tap("Dark")
        phone.tap("AMOLED black in dark")
        phone.tap("Done")
        val stored = phone.app.getSharedPreferences("bridge", Context.MODE_PRIVATE)
        // The theme is stored under "appearance" as an enum name, and AMOLED is stored as a
        // separate boolean.
        assertEquals("DARK" to true, stored.getString("appearance", null) to stored.getBoolean("amoled", false))
        phone.restart()
        phone.tap("Settings")
        compose.onNodeWithText("Dark").assertExists()
    }

    @Test
    fun supportFormKeepsItsDraftAndSendsOnlyWhenComplete() {
        phone.pairWith(peer)
        phone.tap("Settings")
        phone.tap("Suggest a feature")
        compose.onNodeWithText("How would you use it? (optional)").assertExists()
        phone.tap("Close")
        phone.tap("Report a bug")
        phone.type("Full name", "Ada Lovelace")
        phone.type("Email", "ada@example")
        phone.type("Description", "The card does not refresh")
        // An email without a domain suffix keeps Send disabled. The corrected address below
        // enables it.
        compose.onNodeWithText("Send").assertIsNotEnabled()
        phone.type("Email", "ada@example.com")
        phone.tap("Close")
        phone.tap("Report a bug")
        // The draft survives both closing the form and recreating the activity.
        phone.recreate()
        compose.onNodeWithText("Ada Lovelace").assertExists()
        compose.onNodeWithText("Send").assertIsEnabled()
        // With the mail activity removed, nothing resolves the send, so the form shows its error
        // instead of starting an intent.
        shadowOf(phone.app.packageManager).removeActivity(Phone.MAIL_APP)
        phone.tap("Send")
        compose.onNodeWithText("No app available to send the draft. Install or set up a mail app.").assertExists()
        // This re-registers the mail app as a handler for mailto: so the second Send finds it.
        shadowOf(phone.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = Phone.MAIL_APP.packageName; name = Phone.MAIL_APP.className } })
        val screenshot = File(Files.createTempDirectory("pictures").toFile(), "screen.png").apply { writeBytes(ByteArray(10)) }
        phone.tap("Add images (optional) · 0/5")
        phone.pick(listOf(screenshot))
        phone.tap("Send")
        // The last started intent wraps the mail intent as its EXTRA_INTENT, which is read here
        // with the typed getter.
        val mail = phone.started.last().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE to "com.example.mail", mail.action to mail.`package`)
        assertEquals("Bridge bug report", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("The card does not refresh"))
    }
}
