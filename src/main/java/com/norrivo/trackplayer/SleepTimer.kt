/*
 * Pauses playback after a set time, fading the volume out at the end, or when a chosen queue item
 * finishes. The time mode ticks every 200 ms on the main handler. Both modes save their state as
 * JSON in shared preferences, and cancel removes it. Starting either mode cancels the previous
 * one. Firing pauses and then cancels, which restores the volume from before the fade.
 */
package com.norrivo.trackplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.edit
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import org.json.JSONObject

class SleepTimer(private val context: Context, private val player: Player) : Player.Listener {
    private val handler = Handler(Looper.getMainLooper())
    private var endTime = 0L
    private var fadeOutMs = 0L
    private var index: Int? = null
    private var lastIndex = player.currentMediaItemIndex
    /**
     * Captured at the first fade tick, so the fade scales from this value and cancel can restore
     * it.
     */
    private var volumeBeforeFade: Float? = null

    init {
        player.addListener(this)
    }

    fun sleepAfterTime(seconds: Double, fadeOutSeconds: Double) {
        cancel()
        endTime = SystemClock.elapsedRealtime() + (seconds * 1000).toLong()
        fadeOutMs = (fadeOutSeconds * 1000).toLong()
        tick()
    }

    fun sleepAfterMediaItem(index: Int) {
        cancel()
        this.index = index
        store(JSONObject().put("type", "mediaItem").put("index", index))
    }

    fun cancel() {
        handler.removeCallbacksAndMessages(null)
        index = null
        volumeBeforeFade?.let { player.volume = it }
        volumeBeforeFade = null
        context.getSharedPreferences(TrackPlayerModule.PLAYER_PREFS_NAME, Context.MODE_PRIVATE).edit { remove(STATE_KEY) }
    }

    fun release() {
        handler.removeCallbacksAndMessages(null)
        player.removeListener(this)
    }

    private fun tick() {
        val remainingMs = endTime - SystemClock.elapsedRealtime()
        if (remainingMs <= 0) return fire()
        // The fade is linear: with a 10 s fade, 5 s left and volume 0.8, the volume becomes 0.4.
        // With no fade, fadeOutMs is 0 and this branch never runs.
        if (remainingMs < fadeOutMs) {
            val volume = volumeBeforeFade ?: player.volume.also { volumeBeforeFade = it }
            player.volume = volume * remainingMs / fadeOutMs
        }
        store(JSONObject().put("type", "time").put("remainingSeconds", remainingMs / 1000.0).put("fadeOutSeconds", fadeOutMs / 1000.0))
        handler.postDelayed(::tick, 200)
    }

    private fun fire() {
        player.pause()
        cancel()
    }

    private fun store(state: JSONObject) =
        context.getSharedPreferences(TrackPlayerModule.PLAYER_PREFS_NAME, Context.MODE_PRIVATE).edit { putString(STATE_KEY, state.toString()) }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // By now the current index points to the new item, so the item that ended is lastIndex.
        // Only auto or repeat transitions count as finishing.
        val ended = reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO || reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT
        if (ended && index == lastIndex) fire()
        lastIndex = player.currentMediaItemIndex
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED && index == player.currentMediaItemIndex) fire()
    }

    companion object {
        const val STATE_KEY = "sleep_timer_state"
    }
}
