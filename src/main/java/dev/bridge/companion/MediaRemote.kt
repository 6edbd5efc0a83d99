/*
 * Tracks one media session at a time and reports it through send as "media" messages. refresh
 * chooses the session and rebinds the controller callbacks, which in turn call refresh or publish
 * on the main-thread handler; publish builds each snapshot from controller and sessionId. command
 * refreshes first, acts only when the caller's session id still matches, and answers with a
 * "mediaCommandResult" message. stop drops the controller and the sessions listener, so a later
 * refresh registers again.
 */
package dev.bridge.companion

import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.json.JSONArray

/** Publishes the state of the current media session and runs media commands for it. */
class MediaRemote(
    private val context: Context,
    private val send: (Message) -> Unit,
) {
    private val manager = context.getSystemService(MediaSessionManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private val component = ComponentName(context, PhoneNotificationListener::class.java)
    private var controller: MediaController? = null
    private var registered = false
    /**
     * Random id issued whenever the tracked session changes and empty when there is none; command
     * uses it to reject requests aimed at an earlier session.
     */
    private var sessionId = ""

    /**
     * State changes and session end go through refresh, which may move to another session;
     * metadata changes only republish the current one.
     */
    private val callback = object : MediaController.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackState?) = refresh()
        override fun onMetadataChanged(metadata: MediaMetadata?) = publish()
        override fun onSessionDestroyed() = refresh()
    }
    private val listener = MediaSessionManager.OnActiveSessionsChangedListener { refresh() }

    /** Registers for session changes if needed, picks the playing (or first) non-excluded session and publishes it. */
    fun refresh() {
        try {
            if (!registered) {
                manager.addOnActiveSessionsChangedListener(listener, component, handler)
                registered = true
            }
            val excluded = context.getSharedPreferences("bridge", Context.MODE_PRIVATE)
                .getStringSet("excludedApps", emptySet()).orEmpty()
            val sessions = manager.getActiveSessions(component).filterNot { it.packageName in excluded }
            val next = sessions.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
                ?: sessions.firstOrNull()
            // Comparing tokens keeps the same controller and id while the chosen session is
            // unchanged, so repeated refreshes do not invalidate pending commands.
            if (next?.sessionToken != controller?.sessionToken) {
                controller?.unregisterCallback(callback)
                controller = next
                sessionId = if (next == null) "" else UUID.randomUUID().toString()
                controller?.registerCallback(callback, handler)
            }
            publish()
        } catch (_: SecurityException) {
            stop()
            publish()
        }
    }

    /** Stops all session tracking. */
    fun stop() {
        controller?.unregisterCallback(callback)
        controller = null
        sessionId = ""
        if (registered) runCatching { manager.removeOnActiveSessionsChangedListener(listener) }
        registered = false
    }

    private fun supported(): List<String> {
        // actions is a bitmask: with ACTION_PLAY and ACTION_PAUSE set, the result is ["play",
        // "pause"]; with no controller it is an empty list.
        val actions = controller?.playbackState?.actions ?: 0L
        return listOf(
            "play" to PlaybackState.ACTION_PLAY,
            "pause" to PlaybackState.ACTION_PAUSE,
            "next" to PlaybackState.ACTION_SKIP_TO_NEXT,
            "previous" to PlaybackState.ACTION_SKIP_TO_PREVIOUS,
        ).filter { actions and it.second != 0L }.map { it.first }
    }

    private fun publish() {
        val active = controller
        val metadata = active?.metadata
        val state = active?.playbackState
        send(Message("media", payload(
            "available" to (active != null),
            "sessionID" to sessionId,
            "title" to metadata?.getString(MediaMetadata.METADATA_KEY_TITLE).orEmpty().take(300),
            "artist" to metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST).orEmpty().take(300),
            "playing" to (state?.state == PlaybackState.STATE_PLAYING),
            "actions" to JSONArray(supported()),
        )))
    }

    /** Runs a command only if the expected session is still the current one, then reports whether it was accepted. */
    fun command(expectedSession: String, action: String) {
        refresh()
        val active = controller
        // The && chain skips the command when there is no session or the id is stale. Any
        // exception inside runCatching, including those from check and error, turns ok into false.
        val ok = active != null && expectedSession == sessionId && runCatching {
            when (action) {
                "volumeUp", "volumeDown" -> context.getSystemService(AudioManager::class.java).adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    if (action == "volumeUp") AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
                    0,
                )
                "play", "pause", "next", "previous" -> {
                    check(action in supported())
                    val controls = active.transportControls
                    when (action) {
                        "play" -> controls.play()
                        "pause" -> controls.pause()
                        "next" -> controls.skipToNext()
                        else -> controls.skipToPrevious()
                    }
                }
                else -> error("Unknown media command")
            }
            true
        }.getOrDefault(false)
        send(Message("mediaCommandResult", payload("accepted" to ok)))
    }
}
