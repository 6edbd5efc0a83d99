/*
 * Mirrors phone notifications to the bridge peer and carries out taps and text replies that the
 * peer sends back. publish filters each posted notification and records its package in the
 * "observedApps" preference. It then gives up to three actions random tokens, stores them in the
 * actions map under the notification key, and sends a "notification" message. Removals and
 * excluded apps produce "notificationRemoved" instead. dismissFromMac, performFromMac and
 * replyFromMac look the notification up again among the active ones and re-check settings,
 * exclusions and post time before acting. The synchronized methods share the actions map, which
 * disconnect and destroy clear.
 */
package dev.bridge.companion

import android.app.KeyguardManager
import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.json.JSONArray

class PhoneNotificationListener : NotificationListenerService() {
    companion object {
        /**
         * Set when the system connects the listener so other components can call into it, and
         * reset to null on disconnect or destroy.
         */
        @Volatile var instance: PhoneNotificationListener? = null
    }

    /**
     * An action offered to the peer under a random token. postedAt holds the notification's post
     * time, so a repost under the same key makes the token stale. The lease is stamped with the
     * elapsed realtime at construction.
     */
    private data class ExposedAction(
        val token: String,
        val action: Notification.Action,
        val postedAt: Long,
        val lease: NotificationActionLease = NotificationActionLease(SystemClock.elapsedRealtime()),
    )
    /**
     * Insertion order matters here: publish removes and reinserts a key, which moves it to the
     * end, and the trim loop drops keys from the front.
     */
    private val actions = LinkedHashMap<String, List<ExposedAction>>()

    override fun onListenerConnected() {
        instance = this
        /**
         * Sends the notifications that were already showing before the listener connected.
         */
        publishCurrent()
        BridgeService.instance?.refreshMedia()
    }

    @Synchronized override fun onListenerDisconnected() {
        actions.clear()
        instance = null
    }

    @Synchronized override fun onDestroy() {
        actions.clear()
        instance = null
        super.onDestroy()
    }

    override fun onNotificationPosted(notification: StatusBarNotification) = publish(notification)

    @Synchronized override fun onNotificationRemoved(notification: StatusBarNotification) {
        // Dropping the tokens makes later taps or replies for this key fail at the map lookup.
        // Removals from this app's own notifications are not forwarded, since publish never sends
        // those.
        actions.remove(notification.key)
        if (notification.packageName != packageName) BridgeService.instance?.send(
            Message("notificationRemoved", payload("key" to notification.key))
        )
    }

    /**
     * Publishes at most 100 active notifications. Any exception from reading activeNotifications
     * is swallowed.
     */
    fun publishCurrent() { runCatching { activeNotifications?.filterNotNull()?.take(100)?.forEach(::publish) } }

    fun dismissFromMac(key: String): Boolean {
        val bridge = BridgeService.instance ?: return false
        if (!bridge.mirrorEnabled || key.length > 512) return false
        val sbn = runCatching { activeNotifications?.firstOrNull { it.key == key } }.getOrNull() ?: return false
        val excluded = getSharedPreferences("bridge", MODE_PRIVATE)
            .getStringSet("excludedApps", emptySet()).orEmpty()
        // Only clearable notifications from other, non-excluded apps can be cancelled. An
        // exception from cancelNotification yields false.
        if (sbn.packageName == packageName || sbn.packageName in excluded || !sbn.isClearable) return false
        return runCatching { cancelNotification(key); true }.getOrDefault(false)
    }

    /**
     * True for a plain background tap: the action has a PendingIntent that does not start an
     * activity, takes no remote input of either kind, and on Android 12 or later needs no
     * authentication.
     */
    private fun eligible(action: Notification.Action): Boolean =
        action.actionIntent != null && !action.actionIntent.isActivity &&
            action.remoteInputs.isNullOrEmpty() && action.dataOnlyRemoteInputs.isNullOrEmpty() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !action.isAuthenticationRequired)

    /**
     * Returns the action's single free-form RemoteInput with a non-blank result key, or null.
     * Actions that start an activity, carry data-only inputs or have several inputs give null, and
     * so do immutable or authentication-gated intents on Android 12 or later.
     */
    private fun replyInput(action: Notification.Action): RemoteInput? {
        val intent = action.actionIntent ?: return null
        if (intent.isActivity || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            (intent.isImmutable || action.isAuthenticationRequired)) return null
        if (!action.dataOnlyRemoteInputs.isNullOrEmpty()) return null
        return action.remoteInputs?.singleOrNull()
            ?.takeIf { it.allowFreeFormInput && !it.resultKey.isNullOrBlank() }
    }

    private fun rejected(message: String) = NotificationReplyOutcome(false, message)

    /**
     * Checks run from settings to the token, then the lease, then the live notification, then a
     * fresh match of the action by intent, title and result key. As a result, the intent sent is
     * always taken from the current notification, not from the stored one.
     */
    @Synchronized fun replyFromMac(key: String, token: String, text: String): NotificationReplyOutcome {
        val bridge = BridgeService.instance ?: return rejected("Connect your phone first.")
        if (!bridge.notificationRepliesSupported || !bridge.mirrorEnabled || !bridge.previewsEnabled) {
            return rejected("Enable notification sharing and previews before replying.")
        }
        if (key.length > 512 || !NotificationReplyPolicy.validText(text)) {
            return rejected("Enter a reply of up to 4096 UTF-8 bytes.")
        }
        if (getSystemService(KeyguardManager::class.java).isDeviceLocked) {
            return rejected("Unlock your phone before replying.")
        }
        val exposed = actions[key]?.find { it.token == token && replyInput(it.action) != null }
            ?: return rejected("This reply action changed or was already used. Open the latest notification.")
        if (!exposed.lease.usable(SystemClock.elapsedRealtime())) {
            return rejected("Reply action expired. Refresh notifications and try again.")
        }
        val sbn = runCatching { activeNotifications?.firstOrNull { it.key == key } }.getOrNull()
            ?: return rejected("This notification was removed.")
        val excluded = getSharedPreferences("bridge", MODE_PRIVATE)
            .getStringSet("excludedApps", emptySet()).orEmpty()
        // A different postTime means the key was reposted after the token was issued.
        if (sbn.packageName == packageName || sbn.packageName in excluded ||
            sbn.postTime != exposed.postedAt) {
            return rejected("This notification is no longer available for replies.")
        }
        val target = replyInput(exposed.action) ?: return rejected("Reply is unsupported.")
        val current = sbn.notification.actions?.find {
            it.actionIntent == exposed.action.actionIntent && it.title == exposed.action.title &&
                replyInput(it)?.resultKey == target.resultKey
        } ?: return rejected("This reply action changed. Open the latest notification.")
        val input = replyInput(current) ?: return rejected("Reply is unsupported.")
        // The lease is consumed only after every other check passes, so an earlier rejection
        // leaves the token available for a retry.
        if (!exposed.lease.consume(SystemClock.elapsedRealtime())) {
            return rejected("Reply action expired or was already used.")
        }
        // Drop the token before sending so it cannot be used twice.
        actions[key] = actions[key].orEmpty().filterNot { it.token == token }
        return runCatching {
            val intent = Intent()
            val results = Bundle()
            results.putCharSequence(input.resultKey, text)
            // The text goes under the input's result key, and the source is marked as typed
            // free-form input.
            RemoteInput.addResultsToIntent(arrayOf(input), intent, results)
            RemoteInput.setResultsSource(intent, RemoteInput.SOURCE_FREE_FORM_INPUT)
            // The stored results are merged into the PendingIntent as fill-in extras. Any
            // exception from send becomes a rejection, and the token stays removed either way.
            current.actionIntent.send(this, 0, intent)
            NotificationReplyOutcome(true, "Reply handed to the phone app. Check the conversation for delivery.")
        }.getOrElse {
            rejected("The phone app rejected this reply. Check the conversation before trying again.")
        }
    }

    /**
     * Same lookups as replyFromMac, but without a lease or reply support check. It returns false
     * on any mismatch or failure, and success means only that send returned without throwing.
     */
    @Synchronized fun performFromMac(key: String, token: String): Boolean {
        val bridge = BridgeService.instance ?: return false
        if (!bridge.mirrorEnabled || !bridge.previewsEnabled ||
            getSystemService(KeyguardManager::class.java).isDeviceLocked) return false
        val exposed = actions[key]?.find { it.token == token } ?: return false
        val sbn = runCatching { activeNotifications?.firstOrNull { it.key == key } }.getOrNull() ?: return false
        val excluded = getSharedPreferences("bridge", MODE_PRIVATE)
            .getStringSet("excludedApps", emptySet()).orEmpty()
        if (sbn.packageName in excluded || sbn.packageName == packageName ||
            sbn.postTime != exposed.postedAt) return false
        // Resolve again immediately before send; never invoke the token's cached intent.
        val current = sbn.notification.actions?.find {
            it.actionIntent == exposed.action.actionIntent && it.title == exposed.action.title && eligible(it)
        } ?: return false
        actions[key] = actions[key].orEmpty().filterNot { it.token == token }
        return runCatching { current.actionIntent.send(); true }.getOrDefault(false)
    }

    /**
     * Draws the icon into a 96x96 bitmap and encodes it as single-line base64 PNG. A failed
     * compress or a PNG over 48,000 bytes trips check, and any failure gives an empty string. The
     * bitmap is recycled in every case.
     */
    private fun applicationIcon(packageName: String): String = runCatching {
        val icon = packageManager.getApplicationIcon(packageName)
        val bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
        try {
            icon.apply {
                setBounds(0, 0, 96, 96)
                draw(Canvas(bitmap))
            }
            val bytes = ByteArrayOutputStream().also {
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it))
            }.toByteArray()
            check(bytes.size <= 48_000)
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        } finally { bitmap.recycle() }
    }.getOrDefault("")

    @Synchronized private fun publish(sbn: StatusBarNotification) {
        // Skips this app's own notifications, ongoing events and group summaries.
        if (sbn.packageName == packageName || sbn.notification.flags and Notification.FLAG_ONGOING_EVENT != 0 || sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        val preferences = getSharedPreferences("bridge", MODE_PRIVATE)
        // The stored set is copied before editing, since the set returned by SharedPreferences
        // must not be modified. Packages are recorded even when no bridge is connected.
        val observed = preferences.getStringSet("observedApps", emptySet()).orEmpty().toMutableSet()
        if (observed.add(sbn.packageName)) preferences.edit().putStringSet("observedApps", observed).apply()
        val bridge = BridgeService.instance ?: return
        val excluded = preferences.getStringSet("excludedApps", emptySet()).orEmpty()
        // Excluding an app hides its already mirrored notifications the next time it posts.
        if (sbn.packageName in excluded) {
            actions.remove(sbn.key)
            bridge.send(Message("notificationRemoved", payload("key" to sbn.key)))
            return
        }
        if (!bridge.mirrorEnabled) return
        val app = runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0)).toString() }.getOrDefault(sbn.packageName)
        val extras = sbn.notification.extras
        // Actions are exposed only with previews on, and reply actions only when the peer supports
        // replies. Each publish issues new tokens, so tokens from an earlier post of the same key
        // stop matching.
        val currentActions = if (bridge.previewsEnabled) {
            (sbn.notification.actions ?: emptyArray()).filter {
                eligible(it) || bridge.notificationRepliesSupported && replyInput(it) != null
            }.take(3).map {
                ExposedAction(UUID.randomUUID().toString(), it, sbn.postTime)
            }
        } else emptyList()
        actions.remove(sbn.key); actions[sbn.key] = currentActions
        // For example, with 100 keys stored, a new key makes 101 and the least recently published
        // key is dropped.
        while (actions.size > 100) actions.remove(actions.keys.first())
        val actionPayload = JSONArray(currentActions.map { exposed ->
            val reply = replyInput(exposed.action)
            val replyLabel = reply?.label?.toString()?.take(80)
            payload(
                "id" to exposed.token,
                "title" to exposed.action.title.toString().take(80),
                "kind" to if (reply != null) "reply" else "action",
                "placeholder" to (replyLabel ?: "Reply"),
            )
        })
        // Without previews the peer gets a generic title, an empty body and no actions.
        val title = if (bridge.previewsEnabled) extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty().take(300) else "New notification"
        val body = if (bridge.previewsEnabled) (extras.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString().orEmpty().take(2000) else ""
        bridge.send(Message("notification", payload(
            "key" to sbn.key.take(512), "app" to app.take(100), "package" to sbn.packageName,
            "appIconPNG" to applicationIcon(sbn.packageName), "title" to title, "body" to body,
            "actions" to actionPayload,
        )))
    }
}
