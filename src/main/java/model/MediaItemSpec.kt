/*
 * A serializable, plain description of a queue or library item. It converts to a Media3 MediaItem
 * and to a JS map, and can be built from either. The media ID is id, falling back to url. The URL
 * is resolved to a playable URI only when the MediaItem is built, so the stored url stays as
 * given.
 */
package model

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import java.io.File
import kotlinx.serialization.Serializable

@Serializable
data class MediaItemSpec(
    val id: String? = null,
    val url: String? = null,
    val title: String? = null,
    val artist: String? = null,
    val albumTitle: String? = null,
    val artworkUrl: String? = null,
    val description: String? = null,
) {
    /**
     * Items with neither id nor url all share the empty media ID.
     */
    fun toMediaItem(context: Context): MediaItem =
        MediaItem.Builder()
            .setMediaId(id ?: url.orEmpty())
            .setUri(url?.let { resolveUri(context, it) })
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtist(artist)
                    .setAlbumTitle(albumTitle)
                    .setArtworkUri(artworkUrl?.let { Uri.parse(it) })
                    .setDescription(description)
                    .build(),
            ).build()

    fun toWritableMap(): WritableMap = Arguments.createMap().apply {
        putString("id", id)
        putString("url", url)
        putString("title", title)
        putString("artist", artist)
        putString("albumTitle", albumTitle)
        putString("artworkUrl", artworkUrl)
        putString("description", description)
    }

    companion object {
        /**
         * url may arrive as a plain string or as an object whose uri field holds it.
         */
        fun fromMap(map: ReadableMap) = MediaItemSpec(
            id = map.getString("id"),
            url = if (map.hasKey("url") && map.getDynamic("url").getType() == ReadableType.Map) map.getMap("url")?.getString("uri") else map.getString("url"),
            title = map.getString("title"),
            artist = map.getString("artist"),
            albumTitle = map.getString("albumTitle"),
            artworkUrl = map.getString("artworkUrl"),
            description = map.getString("description"),
        )

        /**
         * This keeps the resolved URI, so a bare raw-resource name comes back as a full
         * android.resource URI.
         */
        fun fromMediaItem(item: MediaItem) = with(item.mediaMetadata) {
            MediaItemSpec(
                item.mediaId,
                item.localConfiguration?.uri?.toString(),
                title?.toString(),
                artist?.toString(),
                albumTitle?.toString(),
                artworkUri?.toString(),
                description?.toString(),
            )
        }

        /** URLs with a scheme stay; an absolute path becomes a file URI; a bare name is the app's raw resource. */
        fun resolveUri(context: Context, url: String): String = when {
            Uri.parse(url).scheme != null -> url
            // Only a leading slash marks a file path. A relative path such as music/a.mp3 has no
            // scheme and falls through to the raw-resource branch.
            url.startsWith("/") -> Uri.fromFile(File(url)).toString()
            else -> "android.resource://${context.packageName}/raw/$url"
        }
    }
}
