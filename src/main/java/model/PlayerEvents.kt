/*
 * Payloads sent to JS through Events.emit, which uses each class's simple name, such as
 * IsPlayingChanged, as the event name and toWritableMap as the body. QueueChanged has an empty
 * body.
 */
package model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import events.Event

class QueueChanged : Event {
    override fun toWritableMap() = Arguments.createMap()
}

data class PlaybackStateChanged(val state: String) : Event {
    override fun toWritableMap() = Arguments.createMap().apply { putString("state", state) }
}

data class MediaItemTransition(val mediaItem: WritableMap?, val index: Int) : Event {
    override fun toWritableMap() = Arguments.createMap().apply {
        putMap("mediaItem", mediaItem)
        putInt("index", index)
    }
}

data class MetadataSnapshot(
    val title: String?,
    val artist: String?,
    val albumTitle: String?,
    val artworkUrl: String?,
    val description: String?,
) : Event {
    override fun toWritableMap() = Arguments.createMap().apply {
        putString("title", title)
        putString("artist", artist)
        putString("albumTitle", albumTitle)
        putString("artworkUrl", artworkUrl)
        putString("description", description)
    }
}

data class PlayerErrorEvent(val code: String, val message: String) : Event {
    override fun toWritableMap() = Arguments.createMap().apply {
        putString("code", code)
        putString("message", message)
    }
}

data class IsPlayingChanged(val isPlaying: Boolean) : Event {
    override fun toWritableMap() = Arguments.createMap().apply { putBoolean("isPlaying", isPlaying) }
}

data class RemoteCommand(val command: String, val position: Double?) : Event {
    override fun toWritableMap() = Arguments.createMap().apply {
        putString("command", command)
        // The position key is left out, rather than set to null, when the command has no position.
        // RemoteControls sends a position only for seek, in seconds.
        position?.let { putDouble("position", it) }
    }
}
