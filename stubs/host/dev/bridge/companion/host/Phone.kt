/*
 * Stand-in for the phone: Robolectric hosts the app, and this class plays the system's part around
 * it. It starts MainActivity and the services the app asks for, reads and taps the screen, answers
 * the system pickers with this machine's files and folders (through LocalDocumentsProvider),
 * allows the permissions the app asks for and lets simulated time pass. The console host
 * (PhoneHost) and the tests both drive the app with it.
 */
package dev.bridge.companion.host

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.google.zxing.client.android.Intents
import dev.bridge.companion.BridgeService
import dev.bridge.companion.BridgeState
import dev.bridge.companion.MainActivity
import dev.bridge.companion.PhoneNotificationListener
import dev.bridge.companion.UIState
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast

class Phone(private val compose: ComposeTestRule) {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private var scenario: ActivityScenario<MainActivity>? = null
    var service: ServiceController<BridgeService>? = null
        private set
    private var pendingPicker: Intent? = null
    private var lastToast: String? = null
    /** What the app started outside itself (a browser, a mail composer, a viewer), newest last. */
    val started = mutableListOf<Intent>()
    /** The permissions the app asked for, each allowed as by a user who taps Allow, newest last. */
    val allowed = mutableListOf<String>()

    /** Starts the app as the launcher would; nothing that an earlier run stored is forgotten. */
    fun start() {
        // The phone has a back camera with a flash, for the flashlight.
        val cameras = app.getSystemService(CameraManager::class.java)
        if (cameras.cameraIdList.isEmpty()) shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        })
        // It has a mail app for mailto: links, and the system's dialog that asks for permissions.
        listOf(MAIL_APP to IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") },
            app.packageManager.permissionControllerPackageName.let { ComponentName(it, "$it.GrantPermissionsActivity") } to
                IntentFilter(PackageManager.ACTION_REQUEST_PERMISSIONS)).forEach { (component, filter) ->
            if (runCatching { app.packageManager.getActivityInfo(component, 0) }.isFailure) shadowOf(app.packageManager).run {
                addActivityIfNotPresent(component)
                addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
            }
        }
        AndroidKeyStoreStandIn.install()
        LocalDocumentsProvider.install()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        settle()
    }

    /** Ends the app's process: activity and services go, and the in-memory state with them. */
    fun stop() {
        scenario?.close()
        scenario = null
        service?.destroy()
        service = null
        listener?.destroy()
        listener = null
        BridgeState.state.value = UIState()
    }

    fun restart() {
        stop()
        start()
    }

    /** The activity is destroyed and made again, as on a configuration change; saved state comes back. */
    fun recreate() {
        checkNotNull(scenario).recreate()
        settle()
    }

    val activity: MainActivity get() {
        var value: MainActivity? = null
        checkNotNull(scenario).onActivity { value = it }
        return checkNotNull(value)
    }

    /** Runs what is due on the main thread, starts requested services and records started activities. */
    fun settle() {
        compose.waitForIdle()
        shadowOf(app).nextStartedService?.let {
            if (it.component?.className == BridgeService::class.java.name && service == null) {
                service = Robolectric.buildService(BridgeService::class.java, it).create().startCommand(0, 1)
            }
        }
        while (true) started += shadowOf(app).nextStartedActivity ?: break
        // Opening notification access stands for the user allowing it.
        if (started.any { it.action == Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS }) bindNotificationListener()
        scenario?.onActivity { activity ->
            while (true) {
                val next = shadowOf(activity).nextStartedActivityForResult ?: break
                // The system's permission dialog is answered as by a user who taps Allow.
                if (next.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                    val names = next.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.map(String::toString).toTypedArray()
                    shadowOf(app).grantPermissions(*names)
                    allowed += names
                    shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED }))
                } else if (next.requestCode >= 0) pendingPicker = next.intent
                else if (started.none { it.filterEquals(next.intent) }) started += next.intent
            }
        }
        compose.waitForIdle()
    }

    /** Lets [seconds] pass, in real time for the network and in the main thread's clock alike. */
    fun wait(seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        settle()
    }

    /** Waits up to [seconds] for [condition], letting time pass meanwhile. */
    fun waitFor(seconds: Double = 10.0, condition: () -> Boolean): Boolean {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (!condition()) {
            if (System.nanoTime() > end) return false
            wait(0.05)
        }
        return true
    }

    /** Scrolls the lists until a text is on the screen. */
    fun scrollTo(text: String) = reveal(hasText(text, substring = true))

    /**
     * Scrolls every scrollable list until a node matching [matcher] is on the screen. What the last
     * act started may still be on its way (a reply from the computer, a service's state), so it
     * waits up to five seconds for the node, as a user waits to see it before acting.
     */
    private fun reveal(matcher: SemanticsMatcher) = waitFor(5.0) {
        if (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach {
            runCatching { compose.onAllNodes(hasScrollToNodeAction())[it].performScrollToNode(matcher) }
        }
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    fun tap(text: String) {
        val matcher = hasText(text) or hasContentDescription(text)
        reveal(matcher)
        val clickable = compose.onAllNodes(matcher and hasClickAction())
        // The last match lies in the topmost window, where a dialog is open.
        val node = (if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable else compose.onAllNodes(matcher)).onLast()
        runCatching { node.performScrollTo() }
        node.performClick()
        settle()
    }

    fun type(label: String, text: String) {
        val matcher = hasSetTextAction() and (hasText(label, substring = true) or hasContentDescription(label))
        reveal(matcher)
        val field = compose.onAllNodes(matcher).onLast()
        runCatching { field.performScrollTo() }
        field.performTextClearance()
        field.performTextInput(text)
        settle()
    }

    fun back() {
        checkNotNull(scenario).onActivity { it.onBackPressedDispatcher.onBackPressed() }
        settle()
    }

    /** Answers the pending system picker as the user would, with these files or this folder. */
    fun pick(files: List<File>) {
        val request = checkNotNull(pendingPicker) { "No picker is open" }
        pendingPicker = null
        val data = Intent()
        when (request.action) {
            Intent.ACTION_OPEN_DOCUMENT_TREE -> data.data = LocalDocumentsProvider.tree(files.single())
            Intent.ACTION_CREATE_DOCUMENT -> data.data = LocalDocumentsProvider.document(files.single().also { it.createNewFile() })
            else -> {
                val uris = files.map(LocalDocumentsProvider::document)
                data.data = uris.first()
                data.clipData = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            }
        }
        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        scenario!!.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_OK, data) }
        settle()
    }

    var listener: ServiceController<PhoneNotificationListener>? = null
        private set

    /** Binds the notification listener, as Android does once the user allows notification access. */
    fun bindNotificationListener(): PhoneNotificationListener {
        val bound = listener ?: Robolectric.buildService(PhoneNotificationListener::class.java).create().also {
            listener = it
            it.get().onListenerConnected()
        }
        return bound.get()
    }

    /** Posts a notification from another app, with an action and a reply input, as Android delivers it. */
    fun notify(app: String, title: String, text: String, id: Int = 1): StatusBarNotification {
        val notification = Notification.Builder(this.app, "messages")
            .setSmallIcon(android.R.drawable.ic_dialog_email).setContentTitle(title).setContentText(text)
            .addAction(Notification.Action.Builder(null, "Mark as read",
                PendingIntent.getBroadcast(this.app, id, Intent("$app.MARK_READ"), PendingIntent.FLAG_IMMUTABLE)).build())
            .addAction(Notification.Action.Builder(null, "Reply",
                PendingIntent.getBroadcast(this.app, id + 1000, Intent("$app.REPLY"), PendingIntent.FLAG_MUTABLE))
                .addRemoteInput(RemoteInput.Builder("reply").setLabel("Reply to $title").build()).build())
            .build()
        val posted = StatusBarNotification(app, app, id, null, 0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis())
        val service = bindNotificationListener()
        shadowOf(service).addActiveNotification(posted)
        service.onNotificationPosted(posted)
        settle()
        return posted
    }

    /** Another app starts playing: its media session becomes active, as Android reports it. */
    fun playMedia(app: String, title: String, artist: String): MediaController {
        val controller = MediaSession(this.app, app).controller
        shadowOf(controller).apply {
            setPackageName(app)
            setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).setActions(
                PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS).build())
            setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).putString(MediaMetadata.METADATA_KEY_ARTIST, artist).build())
        }
        shadowOf(this.app.getSystemService(MediaSessionManager::class.java)).addController(controller)
        settle()
        return controller
    }

    /** Removes a notification, as when its app or the user clears it. */
    fun removeNotification(key: String) {
        val service = bindNotificationListener()
        val posted = service.activeNotifications.firstOrNull { it.key == key } ?: return
        service.cancelNotification(key)
        service.onNotificationRemoved(posted)
        settle()
    }

    /** Answers the open QR scanner as its camera would on seeing a code with this text. */
    fun scan(text: String) {
        val request = checkNotNull(pendingPicker?.takeIf { it.action == Intents.Scan.ACTION }) { "No scanner is open" }
        pendingPicker = null
        scenario!!.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text)) }
        settle()
    }

    /** Cancels the pending system picker. */
    fun cancelPick() {
        val request = checkNotNull(pendingPicker) { "No picker is open" }
        pendingPicker = null
        scenario!!.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_CANCELED, null) }
        settle()
    }

    val pickerOpen: String? get() = pendingPicker?.action

    /** A new toast's text, once. */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.takeIf { it != lastToast }?.also { lastToast = it }

    /** The screen's texts, one node a line, indented by depth; every window, dialogs included. */
    fun screen(): String = buildString {
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { describe(it, 0) }
    }

    private fun StringBuilder.describe(node: SemanticsNode, depth: Int) {
        val c = node.config
        val parts = buildList {
            c.getOrNull(SemanticsProperties.Text)?.let { add(it.joinToString(" | ") { s -> s.text }) }
            c.getOrNull(SemanticsProperties.EditableText)?.let { add("[field \"${it.text}\"]") }
            c.getOrNull(SemanticsProperties.ContentDescription)?.let { add("(${it.joinToString(" | ")})") }
            c.getOrNull(SemanticsProperties.ToggleableState)?.let { add("[$it]") }
            if (c.getOrNull(SemanticsActions.OnClick) != null) add(if (c.contains(SemanticsProperties.Disabled)) "[disabled]" else "[tap]")
        }
        if (parts.isNotEmpty()) appendLine("  ".repeat(depth) + parts.joinToString(" "))
        node.children.forEach { describe(it, if (parts.isEmpty()) depth else depth + 1) }
    }

    companion object {
        val MAIL_APP = ComponentName("com.example.mail", "com.example.mail.Compose")

        /** An intent's action, package, address and subject; a chooser's with those of the intent it offers. */
        fun describe(intent: Intent): String = listOfNotNull(intent.action, intent.`package`, intent.dataString,
            intent.getStringExtra(Intent.EXTRA_SUBJECT), intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let(::describe)).joinToString(" ")
    }
}
