/*
 * Fills the media cache ahead of playback. Each URI gets one CacheWriter that runs on a pooled
 * thread and is registered in a map, so a repeated URI is skipped and any URI can be cancelled.
 * Each item transition queues the URIs of the next window items. Release cancels the registered
 * writers and detaches from the player.
 */
package com.norrivo.trackplayer

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class Preloader(private val dataSourceFactory: CacheDataSource.Factory, private val player: Player, private val window: Int) : Player.Listener {
    private val executor = Executors.newCachedThreadPool()
    private val writers = ConcurrentHashMap<String, CacheWriter>()

    init {
        player.addListener(this)
    }

    fun preload(uri: String) {
        val writer = CacheWriter(dataSourceFactory.createDataSource(), DataSpec(Uri.parse(uri)), null, null)
        // The writer is built before this check, so if the URI already has one, the new writer is
        // dropped without running.
        if (writers.putIfAbsent(uri, writer) != null) return
        executor.execute {
            try {
                writer.cache()
            } catch (e: IOException) {
                // Cancelled or failed: what was cached stays.
            } finally {
                writers.remove(uri, writer)
            }
        }
    }

    fun cancel(uri: String) {
        writers.remove(uri)?.cancel()
    }

    fun release() {
        writers.values.forEach { it.cancel() }
        executor.shutdown()
        player.removeListener(this)
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        val next = player.currentMediaItemIndex + 1
        // With current index 3, window 2 and 5 items, the range is 4 until min(6, 5), so only
        // index 4 is preloaded.
        for (i in next until minOf(next + window, player.mediaItemCount)) {
            player.getMediaItemAt(i).localConfiguration?.let { preload(it.uri.toString()) }
        }
    }
}
