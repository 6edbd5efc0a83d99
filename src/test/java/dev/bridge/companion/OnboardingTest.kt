package dev.bridge.companion

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import dev.bridge.companion.host.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val phone = Phone(compose)

    @After
    fun end() = phone.stop()

    @Test
    fun downloadLinkEmailDialogAndContinueForGood() {
        phone.start()
        phone.tap("Download Bridge for your computer")
        assertEquals(DownloadLinks.RELEASES, phone.started.last().dataString)
        phone.tap("Send link to my email")
        phone.type("Email address", "me@example")
        compose.onNodeWithText("Open email").assertIsNotEnabled()
        phone.type("Email address", "me@example.com")
        phone.tap("Open email")
        assertEquals("com.google.android.gm", phone.started.last().`package`)
        assertEquals("mailto:me%40example.com", phone.started.last().dataString.substringBefore('?'))
        compose.onNodeWithText("Email the computer install link").assertDoesNotExist()
        phone.tap("Already installed on my computer")
        compose.onNodeWithText("Pair with your computer").assertExists()
        phone.restart()
        compose.onNodeWithText("Pair with your computer").assertExists()
    }

    @Test
    fun withNoBrowserOrMailAppToastsSayWhatToDo() {
        shadowOf(phone.app).checkActivities(true)
        phone.start()
        shadowOf(phone.app.packageManager).removeActivity(Phone.MAIL_APP)
        phone.tap("Download Bridge for your computer")
        assertEquals("No browser found. Open github.com/example-dev/Bridge/releases on your computer.", phone.toast())
        phone.tap("Send link to my email")
        phone.type("Email address", "me@example.com")
        phone.tap("Open email")
        assertEquals("No email app found. Use Download Bridge for your computer instead.", phone.toast())
        phone.tap("Cancel")
        phone.tap("Send link to my email")
        compose.onNodeWithText("me@example.com").assertDoesNotExist()
    }
}
