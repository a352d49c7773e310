/*
 * Connects React Native to a media3 MediaController that talks to TrackPlayerPlaybackService. JS
 * calls do one of three things: they save settings and then send a named custom session command
 * with no payload, they change the controller's queue or playback directly, or they read state
 * back through blocking getters. setupPlayer has to run first. It saves the config, builds the
 * controller asynchronously, registers this module as its Player.Listener and gives it to
 * PlayerController. Player callbacks are turned into typed events sent with Events.emit, and
 * lastMediaMetadata holds back repeated metadata. After destroy, setupPlayer must be called again
 * to get a working player.
 */
package com.norrivo.trackplayer

import events.Events

import model.BrowseTree
import model.IsPlayingChanged
import model.MediaItemSpec
import model.MediaItemTransition
import model.MetadataSnapshot
import model.PlaybackStateChanged
import app.playerconfig.PlayerConfig
import model.PlayerErrorEvent
import model.QueueChanged
import model.ServiceLifecycle

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

import androidx.media3.datasource.cache.ContentMetadata

import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.google.common.util.concurrent.MoreExecutors

import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * The bridge between JS and the media controller. Mutations are dispatched through the
 * PlayerController; getters are blocking synchronous methods that read their value through it.
 * Player events are forwarded to JS via Events.
 */
class TrackPlayerModule internal constructor(private val context: ReactApplicationContext) : TrackPlayerSpec(context), Player.Listener {
    /**
     * Holds the current MediaController. Every player access in this class goes through its
     * dispatch or query blocks, and each block receives the controller or null.
     */
    private val controller = PlayerController()
    /**
     * The last metadata snapshot sent to JS by onMediaMetadataChanged. onMediaItemTransition
     * resets it to null, so identical metadata on the next item is sent again.
     */
    private var lastMediaMetadata: MetadataSnapshot? = null

    companion object {
        const val NAME = "TrackPlayer"
        /**
         * The SharedPreferences file that getSleepTimer reads "sleep_timer_state" from.
         */
        const val PLAYER_PREFS_NAME = "TrackPlayerPrefs"
    }

    override fun getName(): String = NAME

    // ===== Configuration =====

    @ReactMethod
    override fun setupPlayer(map: ReadableMap) {
        // The config is saved synchronously here, before the asynchronous controller connection
        // below begins.
        PlayerConfig.fromReadableMap(map).save(context)

        controller.dispatch { _ ->
            val sessionToken = SessionToken(context, ComponentName(context, TrackPlayerPlaybackService::class.java))
            val controllerFuture = MediaController.Builder(context, sessionToken).buildAsync()
            // The listener runs on directExecutor, so it runs on whichever thread completes the
            // future.
            controllerFuture.addListener(
                Runnable {
                    // The future is already complete when this listener runs, so get() returns at
                    // once; if the connection failed, get() throws instead.
                    val mediaController = controllerFuture.get()
                    // The module registers as a listener before the controller is handed to
                    // PlayerController, so the event callbacks below are attached as soon as
                    // dispatched blocks can reach the controller.
                    mediaController.addListener(this)
                    controller.setMediaController(mediaController)

                    // Push the stored browse tree to the new session.
                    mediaController.sendCustomCommand(SessionCommand("trackplayer.update_browse_tree", Bundle.EMPTY), Bundle.EMPTY)
                },
                MoreExecutors.directExecutor(),
            )
        }
    }

    @ReactMethod
    override fun updateProgressSyncHeaders(headers: ReadableMap) {
        // Loads the stored config, replaces only its header map and saves it again, which leaves
        // the other config fields as they were.
        val config = PlayerConfig().load(context)
        // The new map replaces the stored headers completely rather than merging with them.
        // LinkedHashMap keeps the keys in the order the iterator returns them, and keys whose
        // value is null are skipped by the let below.
        val merged = LinkedHashMap<String, String>()
        val keys = headers.keySetIterator()
        while (keys.hasNextKey()) {
            val key = keys.nextKey()
            headers.getString(key)?.let { merged[key] = it }
        }
        config.copy(progressSyncHttpHeaders = merged).save(context)

        // The command carries no data; the new headers exist only in the saved config.
        controller.dispatch { player ->
            player?.sendCustomCommand(SessionCommand("trackplayer.update_progress_sync_headers", Bundle.EMPTY), Bundle.EMPTY)
        }
    }

    @ReactMethod
    override fun setCommands(commands: ReadableMap) {
        // Same read-modify-write pattern as the headers: load the config, apply the commands, save
        // it, then send an empty command.
        PlayerConfig().load(context).withCommands(commands).save(context)

        controller.dispatch { player ->
            player?.sendCustomCommand(SessionCommand("trackplayer.update_commands", Bundle.EMPTY), Bundle.EMPTY)
        }
    }

    @ReactMethod
    override fun setBrowseTree(categories: ReadableArray) {
        // The parsed tree is stored before the command is sent; setupPlayer sends the same update
        // command once a new controller connects.
        BrowseTree.parse(categories).store(context)

        controller.dispatch { player ->
            player?.sendCustomCommand(SessionCommand("trackplayer.update_browse_tree", Bundle.EMPTY), Bundle.EMPTY)
        }
    }

    // Release the media controller and stop the service but keep the JS runtime.
    // setupPlayer() rebuilds everything.
    @ReactMethod
    override fun destroy() {
        // The listener is removed before release, so this module gets no more callbacks from the
        // released controller. The controller is then set to null, and later dispatched blocks see
        // that null.
        controller.dispatch { player ->
            player?.removeListener(this)
            player?.release()
            controller.setMediaController(null)
        }
        // stopService is called from the calling thread, outside the dispatched block.
        ServiceLifecycle.instance.stopService()
    }

    // ===== Playback control =====

    @ReactMethod
    override fun play() {
        // Play, pause and stop are sent to the service as custom commands rather than as direct
        // Player calls, unlike retry, which calls prepare on the controller.
        controller.dispatch { player ->
            player?.sendCustomCommand(SessionCommand("trackplayer.play", Bundle.EMPTY), Bundle.EMPTY)
        }
    }

    @ReactMethod
    override fun pause() {
        controller.dispatch { player ->
            player?.sendCustomCommand(SessionCommand("trackplayer.pause", Bundle.EMPTY), Bundle.EMPTY)
        }
    }

    @ReactMethod
    override fun stop() {
        controller.dispatch { player ->
            player?.sendCustomCommand(SessionCommand("trackplayer.stop", Bundle.EMPTY), Bundle.EMPTY)
        }
    }

    @ReactMethod
    override fun retry() {
        // prepare asks the player to load the current item again, for example after an error has
        // left it idle.
        controller.dispatch { player -> player?.prepare() }
    }

    @ReactMethod
    override fun seekTo(positionSeconds: Double) {
        // Seconds are converted to milliseconds and truncated by toLong; for example, 12.3456 s
        // becomes 12345.6 and then 12345 ms.
        controller.dispatch { player ->
            player?.sendCustomCommand(
                SessionCommand("trackplayer.seek_to", Bundle.EMPTY),
                Bundle().apply { putLong("positionMs", (positionSeconds * 1000).toLong()) },
            )
        }
    }

    @ReactMethod
    override fun seekBy(offsetSeconds: Double) {
        // Unlike seekTo, the offset is sent in seconds without conversion, under a different
        // bundle key.
        controller.dispatch { player ->
            player?.sendCustomCommand(
                SessionCommand("trackplayer.seek_by", Bundle.EMPTY),
                Bundle().apply { putDouble("offsetSeconds", offsetSeconds) },
            )
        }
    }

    @ReactMethod
    override fun skipToNext() {
        controller.dispatch { player ->
            player?.sendCustomCommand(SessionCommand("trackplayer.seek_to_next", Bundle.EMPTY), Bundle.EMPTY)
        }
    }

    @ReactMethod
    override fun skipToPrevious() {
        controller.dispatch { player ->
            player?.sendCustomCommand(SessionCommand("trackplayer.seek_to_previous", Bundle.EMPTY), Bundle.EMPTY)
        }
    }

    @ReactMethod
    override fun skipToIndex(index: Double) {
        controller.dispatch { player ->
            val i = index.toInt()
            // Indexes outside the queue are ignored without any event. The Double is truncated
            // first, so 2.9 selects index 2, and playback starts at position 0.
            if (player == null || i < 0 || i >= player.mediaItemCount) return@dispatch
            player.seekTo(i, 0L)
        }
    }

    // ===== Queue management =====

    @ReactMethod
    override fun setMediaItem(map: ReadableMap) {
        // The JS map is parsed on the calling thread; the MediaItem itself is built inside the
        // dispatched block.
        val spec = MediaItemSpec.fromMap(map)

        controller.dispatch { player ->
            player?.setMediaItem(spec.toMediaItem(context))
            player?.prepare()
        }
        // This method emits QueueChanged itself, whether or not a controller was set.
        Events.emit(context, QueueChanged())
    }

    @ReactMethod
    override fun setMediaItems(data: ReadableArray, startIndex: Double) {
        // The items are built on the calling thread. startIndex is truncated to an Int, and
        // playback starts at position 0 of that item.
        val mediaItems = readableArrayToMediaItems(data)

        controller.dispatch { player ->
            player?.setMediaItems(mediaItems, startIndex.toInt(), 0L)
            player?.prepare()
        }
        Events.emit(context, QueueChanged())
    }

    @ReactMethod
    override fun addMediaItem(map: ReadableMap) {
        // Unlike setMediaItem, the item is built before dispatch and nothing calls prepare, so the
        // player's prepared state stays as it was.
        val mediaItem = MediaItemSpec.fromMap(map).toMediaItem(context)

        controller.dispatch { player -> player?.addMediaItem(mediaItem) }
        Events.emit(context, QueueChanged())
    }

    @ReactMethod
    override fun addMediaItems(data: ReadableArray) {
        val mediaItems = readableArrayToMediaItems(data)

        controller.dispatch { player -> player?.addMediaItems(mediaItems) }
        Events.emit(context, QueueChanged())
    }

    @ReactMethod
    override fun insertMediaItem(index: Double, map: ReadableMap) {
        val mediaItem = MediaItemSpec.fromMap(map).toMediaItem(context)

        // The JS number is truncated to an Int index before insertion.
        controller.dispatch { player -> player?.addMediaItem(index.toInt(), mediaItem) }
        Events.emit(context, QueueChanged())
    }

    @ReactMethod
    override fun insertMediaItems(index: Double, data: ReadableArray) {
        val mediaItems = readableArrayToMediaItems(data)

        controller.dispatch { player -> player?.addMediaItems(index.toInt(), mediaItems) }
        Events.emit(context, QueueChanged())
    }

    @ReactMethod
    override fun replaceMediaItem(index: Double, map: ReadableMap) {
        val mediaItem = MediaItemSpec.fromMap(map).toMediaItem(context)

        controller.dispatch { player -> player?.replaceMediaItem(index.toInt(), mediaItem) }
        Events.emit(context, QueueChanged())
    }

    @ReactMethod
    override fun removeMediaItem(index: Double) {
        controller.dispatch { player -> player?.removeMediaItem(index.toInt()) }
        Events.emit(context, QueueChanged())
    }

    @ReactMethod
    override fun removeMediaItems(fromIndex: Double, toIndex: Double) {
        // media3 treats toIndex as exclusive, so (1, 3) removes the items at indexes 1 and 2.
        controller.dispatch { player -> player?.removeMediaItems(fromIndex.toInt(), toIndex.toInt()) }
        Events.emit(context, QueueChanged())
    }

    @ReactMethod
    override fun moveMediaItem(fromIndex: Double, toIndex: Double) {
        controller.dispatch { player -> player?.moveMediaItem(fromIndex.toInt(), toIndex.toInt()) }
        Events.emit(context, QueueChanged())
    }

    @ReactMethod
    override fun clear() {
        controller.dispatch { player -> player?.clearMediaItems() }
        Events.emit(context, QueueChanged())
    }

    @ReactMethod
    override fun updateMetadata(index: Double, metadata: ReadableMap) {
        // Only keys present in the JS map are changed. A present key with a null value clears that
        // field. For example, existing {title "A", artist "B"} with {title: "C"} gives {title "C",
        // artist "B"}.
        controller.dispatch { player ->
            if (player == null) return@dispatch
            val i = index.toInt()
            // An index outside the queue ignores the update. Unlike the queue methods above, this
            // method emits no QueueChanged.
            if (i < 0 || i >= player.mediaItemCount) return@dispatch

            val currentItem = player.getMediaItemAt(i)
            val newMetadata =
                MediaMetadata.Builder()
                    .populate(currentItem.mediaMetadata)
                    .apply {
                        if (metadata.hasKey("title")) setTitle(metadata.getString("title"))
                        if (metadata.hasKey("artist")) setArtist(metadata.getString("artist"))
                        if (metadata.hasKey("albumTitle")) setAlbumTitle(metadata.getString("albumTitle"))
                        if (metadata.hasKey("artworkUrl")) {
                            val artworkUrl = metadata.getString("artworkUrl")
                            // A null artworkUrl passes null to setArtworkUri, which clears the
                            // artwork.
                            setArtworkUri(artworkUrl?.let { Uri.parse(it) })
                        }
                    }.build()

            // The item is rebuilt from the current one, so its URI and other settings are kept and
            // only the metadata is swapped.
            player.replaceMediaItem(i, currentItem.buildUpon().setMediaMetadata(newMetadata).build())
        }
    }

    // ===== State queries (blocking sync) =====

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getPlaybackState(): String =
        controller.query { player ->
            when (player?.playbackState) {
                // A null controller or an unrecognised state is reported as "idle".
                // onPlaybackStateChanged uses the same mapping.
                Player.STATE_IDLE -> "idle"
                Player.STATE_BUFFERING -> "buffering"
                Player.STATE_READY -> "ready"
                Player.STATE_ENDED -> "ended"
                else -> "idle"
            }
        }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getProgress(): WritableMap =
        controller.query { player ->
            val progress = Arguments.createMap()
            // With no controller, the getter returns all four fields set to zero rather than null.
            if (player == null) {
                progress.putDouble("position", 0.0)
                progress.putDouble("duration", 0.0)
                progress.putDouble("buffered", 0.0)
                progress.putDouble("cached", 0.0)
                return@query progress
            }

            // media3 reports an unknown duration as a negative constant, which the coerceAtLeast
            // below turns into 0. For example, a position of 90500 ms is reported as 90.5.
            val durationMs = player.duration
            // Positions and durations come in milliseconds and are reported in seconds, an
            // unknown duration as zero.
            progress.putDouble("position", player.currentPosition / 1000.0)
            progress.putDouble("duration", durationMs.coerceAtLeast(0) / 1000.0)
            progress.putDouble("buffered", player.bufferedPosition / 1000.0)

            // Map the cached byte count back to seconds using the URI's known content length.
            // Reports 0 when there is no cache, URI, duration or content length.
            val cache = TrackPlayerPlaybackService.cache
            // The media item's URI string is used directly as the cache key.
            val uri = player.currentMediaItem?.localConfiguration?.uri?.toString()
            if (cache == null || uri == null || durationMs <= 0) {
                progress.putDouble("cached", 0.0)
                return@query progress
            }
            // getContentLength returns a negative value when the length is unknown, and the check
            // below catches that.
            val contentLength = ContentMetadata.getContentLength(cache.getContentMetadata(uri))
            if (contentLength <= 0) {
                progress.putDouble("cached", 0.0)
                return@query progress
            }
            val cachedBytes = cache.getCachedBytes(uri, 0, contentLength)
            // Assumes bytes map linearly onto playing time. For example, 1,000,000 of 4,000,000
            // bytes cached on a 200,000 ms track gives 0.25 × 200 = 50 s.
            progress.putDouble("cached", cachedBytes.toDouble() / contentLength.toDouble() * (durationMs / 1000.0))
            progress
        }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getActiveMediaItem(): WritableMap? =
        controller.query { player ->
            player?.currentMediaItem?.let { MediaItemSpec.fromMediaItem(it).toWritableMap() }
        }

    /**
     * Returns null for a missing controller or an empty queue, so JS can tell "no item" apart from
     * index 0.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getActiveMediaItemIndex(): Double? =
        controller.query { player ->
            if (player == null || player.mediaItemCount == 0) null else player.currentMediaItemIndex.toDouble()
        }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getQueue(): WritableArray =
        controller.query { player ->
            val array = Arguments.createArray()
            // A missing controller gives an empty array, the same as an empty queue.
            if (player == null) return@query array
            val count = player.mediaItemCount
            for (i in 0 until count) {
                array.pushMap(MediaItemSpec.fromMediaItem(player.getMediaItemAt(i)).toWritableMap())
            }
            array
        }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun isPlaying(): Boolean =
        controller.query { player ->
            player?.isPlaying ?: false
        }

    /**
     * With no controller, volume defaults to 1.0, and so does speed in getPlaybackSpeed below.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getVolume(): Double =
        controller.query { player ->
            player?.volume?.toDouble() ?: 1.0
        }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getPlaybackSpeed(): Double =
        controller.query { player ->
            player?.playbackParameters?.speed?.toDouble() ?: 1.0
        }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getRepeatMode(): String =
        controller.query { player ->
            when (player?.repeatMode) {
                // REPEAT_MODE_OFF and a null controller both fall through to "off".
                Player.REPEAT_MODE_ONE -> "one"
                Player.REPEAT_MODE_ALL -> "all"
                else -> "off"
            }
        }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun isShuffleEnabled(): Boolean =
        controller.query { player ->
            player?.shuffleModeEnabled ?: false
        }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getSleepTimer(): WritableMap? {
        // Reads SharedPreferences directly rather than through the controller, so this getter
        // works even when no player exists.
        val json = context.getSharedPreferences(PLAYER_PREFS_NAME, Context.MODE_PRIVATE).getString(
            "sleep_timer_state",
            null,
        ) ?: return null

        // Fall back to null if the stored JSON can't be read.
        return try {
            // A missing key or a bad value makes the org.json getters throw. The catch below then
            // returns null instead of a partial map.
            val obj = JSONObject(json)
            val type = obj.getString("type")
            val map = Arguments.createMap()
            map.putString("type", type)
            if (type == "time") {
                map.putDouble("remainingSeconds", obj.getDouble("remainingSeconds"))
                map.putDouble("fadeOutSeconds", obj.getDouble("fadeOutSeconds"))
            } else {
                // Any type other than "time" is read as the item-based form and must have an
                // integer "index".
                map.putInt("index", obj.getInt("index"))
            }
            map
        } catch (e: Exception) {
            null
        }
    }

    @ReactMethod
    override fun cancelSleepTimer() {
        controller.dispatch { player ->
            player?.sendCustomCommand(SessionCommand("trackplayer.cancel_sleep_timer", Bundle.EMPTY), Bundle.EMPTY)
        }
    }

    // ===== Configuration mutations =====

    @ReactMethod
    override fun setPlaybackSpeed(speed: Double) {
        // The speed is passed on unchecked, apart from narrowing to Float.
        controller.dispatch { player -> player?.setPlaybackSpeed(speed.toFloat()) }
    }

    @ReactMethod
    override fun setVolume(volume: Double) {
        // Clamp to the 0..1 range.
        val clamped = volume.toFloat().coerceIn(0.0f, 1.0f)
        controller.dispatch { player -> player?.volume = clamped }
    }

    @ReactMethod
    override fun setRepeatMode(mode: String) {
        // The match is exact and case-sensitive, so "ONE" or "" turns repeat off.
        controller.dispatch { player ->
            player?.setRepeatMode(
                when (mode) {
                    "one" -> Player.REPEAT_MODE_ONE
                    "all" -> Player.REPEAT_MODE_ALL
                    else -> Player.REPEAT_MODE_OFF
                },
            )
        }
    }

    @ReactMethod
    override fun setShuffleEnabled(enabled: Boolean) {
        controller.dispatch { player -> player?.setShuffleModeEnabled(enabled) }
    }

    // ===== Player.Listener — translate to Events =====

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Same state mapping as getPlaybackState, so the events and the getter report the same
        // strings.
        val state = when (playbackState) {
            Player.STATE_IDLE -> "idle"
            Player.STATE_BUFFERING -> "buffering"
            Player.STATE_READY -> "ready"
            Player.STATE_ENDED -> "ended"
            else -> "idle"
        }
        Events.emit(context, PlaybackStateChanged(state))
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // Fire on every transition, including queue-end (mediaItem == null).
        lastMediaMetadata = null
        // lastMediaMetadata is reset even when there is no controller, in which case the event is
        // dropped. The index is read from the controller when the callback runs.
        val player = controller.getMediaController() ?: return
        // The map is null at the end of the queue, so JS receives a null item together with the
        // controller's index.
        val mediaItemMap = mediaItem?.let { MediaItemSpec.fromMediaItem(it).toWritableMap() }
        Events.emit(context, MediaItemTransition(mediaItemMap, player.currentMediaItemIndex))
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        val snapshot =
            MetadataSnapshot(
                title = mediaMetadata.title?.toString(),
                artist = mediaMetadata.artist?.toString(),
                albumTitle = mediaMetadata.albumTitle?.toString(),
                artworkUrl = mediaMetadata.artworkUri?.toString(),
                description = mediaMetadata.description?.toString(),
            )

        // Metadata with every field null is neither sent nor stored, so the next non-empty
        // snapshot is still compared against the previous real one.
        if (snapshot.title == null && snapshot.artist == null && snapshot.albumTitle == null &&
            snapshot.artworkUrl == null && snapshot.description == null
        ) {
            return
        }
        // Skip a snapshot equal to the last one emitted.
        if (snapshot == lastMediaMetadata) return
        lastMediaMetadata = snapshot
        Events.emit(context, snapshot)
    }

    override fun onPlayerError(error: PlaybackException) {
        // The PlaybackException message may be null, so a fixed fallback text is sent instead.
        val message = error.message ?: "Unknown playback error"
        Events.emit(context, PlayerErrorEvent(classifyError(error), message))
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        Events.emit(context, IsPlayingChanged(isPlaying))
    }

    // ===== Preload control =====

    @ReactMethod
    override fun preload(item: ReadableMap, priority: Double) {
        // Items with no usable url return at once; only the resolved URI is sent to the service.
        val uri = extractUrl(item) ?: return
        controller.dispatch { player ->
            player?.sendCustomCommand(
                SessionCommand("trackplayer.preload", Bundle.EMPTY),
                Bundle().apply {
                    putString("uri", uri)
                },
            )
        }
    }

    @ReactMethod
    override fun cancelPreload(item: ReadableMap) {
        // The URI is resolved the same way as in preload.
        val uri = extractUrl(item) ?: return
        controller.dispatch { player ->
            player?.sendCustomCommand(
                SessionCommand("trackplayer.cancel_preload", Bundle.EMPTY),
                Bundle().apply {
                    putString("uri", uri)
                },
            )
        }
    }

    @ReactMethod
    override fun clearCache() {
        // Clearing the cache is blocking I/O, so run it off the calling thread.
        val threadExecutor = Executors.newSingleThreadExecutor()
        // Each call makes a new single-thread executor. shutdown lets the queued task finish and
        // then lets the thread end, so overlapping calls can run on separate threads.
        threadExecutor.execute {
            TrackPlayerPlaybackService.clearCache()
        }
        threadExecutor.shutdown()
    }

    /**
     * Both are no-ops: no listener count is kept, and the emitting code in this class never checks
     * one.
     */
    override fun addListener(eventType: String?) { }

    override fun removeListeners(count: Double) { }

    // ===== Sleep timer =====

    @ReactMethod
    override fun sleepAfterTime(seconds: Double, fadeOutSeconds: Double) {
        // Both values are sent to the service in seconds, without conversion.
        controller.dispatch { player ->
            player?.sendCustomCommand(
                SessionCommand("trackplayer.sleep_after_time", Bundle.EMPTY),
                Bundle().apply {
                    putDouble("seconds", seconds)
                    putDouble("fadeOutSeconds", fadeOutSeconds)
                },
            )
        }
    }

    @ReactMethod
    override fun sleepAfterMediaItemAtIndex(index: Double) {
        controller.dispatch { player ->
            player?.sendCustomCommand(
                SessionCommand("trackplayer.sleep_after_media_item", Bundle.EMPTY),
                Bundle().apply {
                    // The JS number is truncated to an Int before it is sent.
                    putInt("index", index.toInt())
                },
            )
        }
    }

    // ===== Helpers =====

    private fun classifyError(error: PlaybackException): String =
        when (error.errorCode) {
            // Groups media3 error codes into the categories JS receives. Codes not listed, for
            // example ERROR_CODE_REMOTE_ERROR, become "unknown". Falling behind a live window
            // counts as "network".
            PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW,
            PlaybackException.ERROR_CODE_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "network"

            // HTTP status, file, permission and read-range failures, the parsing failures in the
            // next group and the DRM failures further down are all reported as "source".
            PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
            PlaybackException.ERROR_CODE_IO_NO_PERMISSION,
            PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED,
            PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE -> "source"

            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> "source"

            // Decoder failures here and audio-track failures in the next group are both reported
            // as "renderer".
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED -> "renderer"

            PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED,
            PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED,
            PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED,
            PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED -> "renderer"

            PlaybackException.ERROR_CODE_DRM_UNSPECIFIED,
            PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED,
            PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR,
            PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED,
            PlaybackException.ERROR_CODE_DRM_DISALLOWED_OPERATION,
            PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR,
            PlaybackException.ERROR_CODE_DRM_DEVICE_REVOKED,
            PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED -> "source"

            else -> "unknown"
        }

    /**
     * "url" can be a plain string or a map with a "uri" entry, for example {url: {uri: "x"}}. Any
     * other type, or a missing key, gives null. A string that is found is passed through
     * MediaItemSpec.resolveUri.
     */
    private fun extractUrl(track: ReadableMap): String? {
        if (!track.hasKey("url")) return null

        val dynamic = track.getDynamic("url")
        return when (dynamic.getType()) {
            ReadableType.String -> dynamic.asString()

            ReadableType.Map -> track.getMap("url")?.getString("uri")

            else -> null
        }?.let { MediaItemSpec.resolveUri(context, it) }
    }

    /**
     * Null entries are skipped, so later items move down. For example, [a, null, b] gives two
     * items, with b at index 1.
     */
    private fun readableArrayToMediaItems(array: ReadableArray): List<MediaItem> {
        val out = mutableListOf<MediaItem>()
        for (i in 0 until array.size()) {
            val map = array.getMap(i) ?: continue
            out.add(MediaItemSpec.fromMap(map).toMediaItem(context))
        }
        return out
    }
}
