/*
 * While the player is playing, posts the current item and position as JSON to the configured URL
 * each interval, starting one interval after playback begins. A delayed task on the main handler
 * schedules itself again after each send, and pausing or release clears it. Responses are closed
 * and failures ignored, so a failed send doesn't stop the loop.
 */
package com.norrivo.trackplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Player
import app.playerconfig.PlayerConfig
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class ProgressSync(private val context: Context, private val player: Player, config: PlayerConfig) : Player.Listener {
    private val handler = Handler(Looper.getMainLooper())
    private val client = OkHttpClient()
    private val url = config.progressSyncHttpUrl
    /**
     * Seconds to milliseconds, e.g. 2.5 becomes 2500; zero or below disables syncing in
     * onIsPlayingChanged.
     */
    private val intervalMs = (config.progressSyncIntervalSeconds * 1000).toLong()
    private var headers = config.progressSyncHttpHeaders.orEmpty()

    init {
        player.addListener(this)
    }

    fun reloadHeaders() {
        // Only the headers are reread from saved config; the URL and interval keep the values from
        // construction.
        headers = PlayerConfig().load(context).progressSyncHttpHeaders.orEmpty()
    }

    fun release() {
        handler.removeCallbacksAndMessages(null)
        player.removeListener(this)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        handler.removeCallbacksAndMessages(null)
        if (isPlaying && url != null && intervalMs > 0) handler.postDelayed(::post, intervalMs)
    }

    private fun post() {
        val item = player.currentMediaItem
        // Times are sent in seconds, e.g. 12500 ms becomes 12.5, and a negative duration is sent
        // as 0.
        val progress = JSONObject()
            .put("id", item?.mediaId)
            .put("url", item?.localConfiguration?.uri?.toString())
            .put("position", player.currentPosition / 1000.0)
            .put("duration", player.duration.coerceAtLeast(0) / 1000.0)
        val request = Request.Builder().url(url!!).headers(headers.toHeaders())
            .post(progress.toString().toRequestBody("application/json".toMediaType())).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) = response.close()
        })
        handler.postDelayed(::post, intervalMs)
    }
}
