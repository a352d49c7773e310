// Stand-in for media3's ExoPlayer (androidx.media3 is not served here): playlist, state and a
// position that runs by the clock, told to Player.Listener. It decodes nothing: it reads the
// current item through its data source and takes a WAV file's duration from its header.
package androidx.media3.exoplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArraySet

class ExoPlayer private constructor(private val context: Context, private val dataSourceFactory: DataSource.Factory) : Player {
    class Builder(private val context: Context) {
        private var mediaSourceFactory: DefaultMediaSourceFactory? = null

        fun setMediaSourceFactory(mediaSourceFactory: DefaultMediaSourceFactory) = apply { this.mediaSourceFactory = mediaSourceFactory }

        fun build() = ExoPlayer(context, mediaSourceFactory?.dataSourceFactory ?: DefaultDataSource.Factory(context))
    }

    private val listeners = CopyOnWriteArraySet<Player.Listener>()
    private val handler = Handler(Looper.getMainLooper())
    private val items = ArrayList<MediaItem>()
    private var index = 0
    private var state = Player.STATE_IDLE
    private var playWhenReady = false
    private var error: PlaybackException? = null
    private var durationMs = C.TIME_UNSET
    private var positionMs = 0L
    private var positionTime = 0L
    private var speed = 1f
    private var volume = 1f
    private var repeatMode = Player.REPEAT_MODE_OFF
    private var shuffleModeEnabled = false
    private var noisyReceiver: BroadcastReceiver? = null
    private var wakeLock: PowerManager.WakeLock? = null
    var audioAttributes = AudioAttributes()
        private set
    /**
     * This flag is stored only and changes nothing about playback in this stub.
     */
    var skipSilenceEnabled = false

    /**
     * The handleAudioFocus argument is ignored, so no audio focus is ever requested, unlike
     * media3, which requests and follows focus when the argument is true.
     */
    fun setAudioAttributes(audioAttributes: AudioAttributes, @Suppress("UNUSED_PARAMETER") handleAudioFocus: Boolean) {
        this.audioAttributes = audioAttributes
    }

    fun setHandleAudioBecomingNoisy(handleAudioBecomingNoisy: Boolean) {
        noisyReceiver?.let(context::unregisterReceiver)
        noisyReceiver = if (!handleAudioBecomingNoisy) null else object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = pause()
        }.also { context.registerReceiver(it, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) }
    }

    fun setWakeMode(wakeMode: Int) {
        wakeLock?.release()
        // Any mode other than none takes only a partial wake lock here. Media3 also holds a Wi-Fi
        // lock for C.WAKE_MODE_NETWORK.
        wakeLock = if (wakeMode == C.WAKE_MODE_NONE) null else context.getSystemService(PowerManager::class.java)!!
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExoPlayer:WakeLock").apply { setReferenceCounted(false) }
    }

    override fun addListener(listener: Player.Listener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
    }

    override fun setMediaItem(mediaItem: MediaItem) = setMediaItems(listOf(mediaItem), 0, 0)

    override fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long) =
        update(Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, true) {
            items.clear()
            items.addAll(mediaItems)
            index = startIndex
            positionMs = startPositionMs
        }

    override fun addMediaItem(mediaItem: MediaItem) = addMediaItems(items.size, listOf(mediaItem))

    override fun addMediaItem(index: Int, mediaItem: MediaItem) = addMediaItems(index, listOf(mediaItem))

    override fun addMediaItems(mediaItems: List<MediaItem>) = addMediaItems(items.size, mediaItems)

    override fun addMediaItems(index: Int, mediaItems: List<MediaItem>) = edit(0) { items.addAll(minOf(index, items.size), mediaItems) }

    override fun replaceMediaItem(index: Int, mediaItem: MediaItem) = edit(index) { items[index] = mediaItem }

    override fun removeMediaItem(index: Int) = removeMediaItems(index, index + 1)

    override fun removeMediaItems(fromIndex: Int, toIndex: Int) = edit(fromIndex) { items.subList(fromIndex, minOf(toIndex, items.size)).clear() }

    override fun moveMediaItem(currentIndex: Int, newIndex: Int) = edit(0) {
        val item = items.removeAt(currentIndex)
        items.add(minOf(newIndex, items.size), item)
    }

    override fun clearMediaItems() = edit(0) { items.clear() }

    override fun getMediaItemCount() = items.size

    override fun getMediaItemAt(index: Int) = items[index]

    override fun getCurrentMediaItem() = items.getOrNull(index)

    override fun getCurrentMediaItemIndex() = index

    /**
     * Loading reads the whole item synchronously on the calling thread before prepare() returns,
     * and the state never passes through STATE_BUFFERING. ExoPlayer loads on its own playback
     * thread and reports buffering.
     */
    override fun prepare() {
        if (state == Player.STATE_IDLE) update {
            error = null
            load()
        }
    }

    override fun play() = update { playWhenReady = true }

    override fun pause() = update { playWhenReady = false }

    override fun stop() = update { state = Player.STATE_IDLE }

    override fun release() {
        setHandleAudioBecomingNoisy(false)
        setWakeMode(C.WAKE_MODE_NONE)
        handler.removeCallbacksAndMessages(null)
        listeners.clear()
        state = Player.STATE_IDLE
    }

    override fun getPlaybackState() = state

    override fun isPlaying() = playWhenReady && state == Player.STATE_READY

    override fun seekTo(positionMs: Long) = seekTo(index, positionMs)

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) = update(Player.MEDIA_ITEM_TRANSITION_REASON_SEEK, mediaItemIndex != index) {
        index = mediaItemIndex
        this.positionMs = positionMs
        if (state == Player.STATE_ENDED && currentMediaItem != null) state = Player.STATE_READY
    }

    override fun seekToNext() {
        if (index + 1 < items.size) seekTo(index + 1, 0) else if (repeatMode == Player.REPEAT_MODE_ALL && items.isNotEmpty()) seekTo(0, 0)
    }

    override fun seekToPrevious() = when {
        currentPosition > 3000 || items.isEmpty() -> seekTo(0)
        index > 0 -> seekTo(index - 1, 0)
        repeatMode == Player.REPEAT_MODE_ALL -> seekTo(items.size - 1, 0)
        else -> seekTo(0)
    }

    override fun seekForward() = seekTo(currentPosition + 15_000)

    override fun seekBack() = seekTo(maxOf(0, currentPosition - 5_000))

    /**
     * Every command is always reported as available in this stub, where ExoPlayer withholds
     * commands that the current state does not allow, such as seeking to a next item when there is
     * none.
     */
    override fun isCommandAvailable(command: Int) = true

    override fun getCurrentPosition(): Long {
        val position = positionMs + if (isPlaying) ((SystemClock.elapsedRealtime() - positionTime) * speed).toLong() else 0
        return if (durationMs == C.TIME_UNSET) position else minOf(position, durationMs)
    }

    override fun getDuration() = durationMs

    override fun getBufferedPosition() = if (state == Player.STATE_IDLE) currentPosition else maxOf(durationMs, currentPosition)

    override fun setPlaybackSpeed(speed: Float) = update { this.speed = speed }

    override fun getPlaybackParameters() = PlaybackParameters(speed)

    override fun getVolume() = volume

    override fun setVolume(volume: Float) {
        this.volume = volume
    }

    override fun getRepeatMode() = repeatMode

    override fun setRepeatMode(repeatMode: Int) {
        this.repeatMode = repeatMode
    }

    override fun getShuffleModeEnabled() = shuffleModeEnabled

    /**
     * The flag is stored only. seekToNext and the end of an item both follow playlist order,
     * whereas ExoPlayer plays a shuffled order when this flag is on.
     */
    override fun setShuffleModeEnabled(shuffleModeEnabled: Boolean) {
        this.shuffleModeEnabled = shuffleModeEnabled
    }

    private fun edit(fallback: Int, change: () -> Unit) = update(Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) {
        val current = currentMediaItem
        change()
        index = items.indexOfFirst { it === current }.takeIf { it >= 0 } ?: fallback.coerceIn(0, maxOf(0, items.size - 1))
        if (source(currentMediaItem) != source(current)) positionMs = 0
    }

    private fun source(item: MediaItem?) = item?.let { it.mediaId to it.localConfiguration }

    private fun update(reason: Int = Player.MEDIA_ITEM_TRANSITION_REASON_SEEK, transition: Boolean = false, change: () -> Unit) {
        positionMs = currentPosition
        positionTime = SystemClock.elapsedRealtime()
        val oldItem = currentMediaItem
        val oldState = state
        val oldError = error
        val wasPlaying = isPlaying
        change()
        val item = currentMediaItem
        val moved = transition || source(item) != source(oldItem)
        if (moved) {
            durationMs = C.TIME_UNSET
            if (state != Player.STATE_IDLE) load()
        }
        val newState = state
        val playing = isPlaying
        // A listener may change the player again; a change that it has already superseded is not told.
        if (moved) listeners.forEach { it.onMediaItemTransition(item, reason) }
        if (item?.mediaMetadata != oldItem?.mediaMetadata) listeners.forEach { it.onMediaMetadataChanged(item?.mediaMetadata ?: MediaMetadata()) }
        error?.takeIf { it !== oldError }?.let { e -> listeners.forEach { it.onPlayerError(e) } }
        if (newState != oldState && state == newState) listeners.forEach { it.onPlaybackStateChanged(newState) }
        if (playing != wasPlaying && isPlaying == playing) listeners.forEach { it.onIsPlayingChanged(playing) }
        wakeLock?.run { if (isPlaying) acquire() else release() }
        handler.removeCallbacksAndMessages(null)
        // When the duration stays unset, as it does for anything but WAV, no end is scheduled, so
        // such an item never ends or advances on its own.
        if (isPlaying && durationMs != C.TIME_UNSET) handler.postDelayed(::onItemEnd, ((durationMs - positionMs) / speed).toLong())
    }

    private fun onItemEnd() = when {
        repeatMode == Player.REPEAT_MODE_ONE -> update(Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT, true) { positionMs = 0 }
        index + 1 < items.size -> update(Player.MEDIA_ITEM_TRANSITION_REASON_AUTO, true) {
            index++
            positionMs = 0
        }
        repeatMode == Player.REPEAT_MODE_ALL -> update(Player.MEDIA_ITEM_TRANSITION_REASON_AUTO, true) {
            index = 0
            positionMs = 0
        }
        else -> update { state = Player.STATE_ENDED }
    }

    private fun load() {
        val uri = currentMediaItem?.localConfiguration?.uri
        if (uri == null) {
            state = if (currentMediaItem == null) Player.STATE_ENDED else Player.STATE_IDLE
            return
        }
        val source = dataSourceFactory.createDataSource()
        state = try {
            source.open(DataSpec(uri))
            val head = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val read = source.read(buffer, 0, buffer.size)
                if (read < 0) break
                if (head.size() < buffer.size) head.write(buffer, 0, read)
            }
            durationMs = wavDurationMs(head.toByteArray())
            Player.STATE_READY
        } catch (e: IOException) {
            error = PlaybackException(e.message, e, (e as? DataSourceException)?.reason ?: PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
            Player.STATE_IDLE
        } finally {
            source.close()
        }
    }

    /** The data chunk's size over the fmt chunk's byte rate; C.TIME_UNSET for anything but WAV. */
    private fun wavDurationMs(head: ByteArray): Long {
        if (head.size < 12 || String(head, 0, 4) != "RIFF" || String(head, 8, 4) != "WAVE") return C.TIME_UNSET
        val bytes = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
        var chunk = 12
        var byteRate = 0
        while (chunk + 8 <= head.size) {
            when (String(head, chunk, 4)) {
                "fmt " -> byteRate = bytes.getInt(chunk + 16)
                "data" -> return if (byteRate > 0) bytes.getInt(chunk + 4) * 1000L / byteRate else C.TIME_UNSET
            }
            chunk += 8 + bytes.getInt(chunk + 4)
        }
        return C.TIME_UNSET
    }
}
