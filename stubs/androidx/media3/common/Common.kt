// Stand-in for media3's common value classes (androidx.media3 is not served here): MediaItem,
// MediaMetadata, AudioAttributes, PlaybackParameters, PlaybackException and C, with media3's names and values.
package androidx.media3.common

import android.net.Uri

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val LENGTH_UNSET = -1L
    const val RESULT_END_OF_INPUT = -1
    const val AUDIO_CONTENT_TYPE_SPEECH = 1
    const val AUDIO_CONTENT_TYPE_MUSIC = 2
    const val AUDIO_CONTENT_TYPE_MOVIE = 3
    const val AUDIO_CONTENT_TYPE_SONIFICATION = 4
    const val USAGE_MEDIA = 1
    const val WAKE_MODE_NONE = 0
    const val WAKE_MODE_LOCAL = 1
    const val WAKE_MODE_NETWORK = 2
}

data class AudioAttributes(@JvmField val contentType: Int = 0, @JvmField val usage: Int = C.USAGE_MEDIA) {
    class Builder {
        private var attributes = AudioAttributes()
        fun setContentType(contentType: Int) = apply { attributes = attributes.copy(contentType = contentType) }
        fun setUsage(usage: Int) = apply { attributes = attributes.copy(usage = usage) }
        fun build() = attributes
    }
}

data class MediaMetadata(
    val title: CharSequence? = null,
    val artist: CharSequence? = null,
    val albumTitle: CharSequence? = null,
    val artworkUri: Uri? = null,
    val description: CharSequence? = null,
    val isBrowsable: Boolean? = null,
    val isPlayable: Boolean? = null,
) {
    class Builder {
        private var metadata = MediaMetadata()
        /**
         * Replaces the whole metadata with the argument, unlike media3, whose populate copies only
         * the argument's non-null fields onto the values already set.
         */
        fun populate(mediaMetadata: MediaMetadata) = apply { metadata = mediaMetadata }
        fun setTitle(title: CharSequence?) = apply { metadata = metadata.copy(title = title) }
        fun setArtist(artist: CharSequence?) = apply { metadata = metadata.copy(artist = artist) }
        fun setAlbumTitle(albumTitle: CharSequence?) = apply { metadata = metadata.copy(albumTitle = albumTitle) }
        fun setArtworkUri(artworkUri: Uri?) = apply { metadata = metadata.copy(artworkUri = artworkUri) }
        fun setDescription(description: CharSequence?) = apply { metadata = metadata.copy(description = description) }
        fun setIsBrowsable(isBrowsable: Boolean?) = apply { metadata = metadata.copy(isBrowsable = isBrowsable) }
        fun setIsPlayable(isPlayable: Boolean?) = apply { metadata = metadata.copy(isPlayable = isPlayable) }
        fun build() = metadata
    }
}

data class MediaItem(
    val mediaId: String = "",
    val localConfiguration: LocalConfiguration? = null,
    val mediaMetadata: MediaMetadata = MediaMetadata(),
) {
    /**
     * Holds only the uri, unlike media3's LocalConfiguration, which also carries fields such as
     * the MIME type.
     */
    data class LocalConfiguration(val uri: Uri)

    fun buildUpon() = Builder().also { it.item = this }

    class Builder {
        internal var item = MediaItem()
        fun setMediaId(mediaId: String) = apply { item = item.copy(mediaId = mediaId) }
        fun setUri(uri: String?) = apply { item = item.copy(localConfiguration = uri?.let { LocalConfiguration(Uri.parse(it)) }) }
        fun setMediaMetadata(mediaMetadata: MediaMetadata) = apply { item = item.copy(mediaMetadata = mediaMetadata) }
        fun build() = item
    }
}

class PlaybackParameters(@JvmField val speed: Float)

open class PlaybackException(message: String?, cause: Throwable?, @JvmField val errorCode: Int) : Exception(message, cause) {
    companion object {
        const val ERROR_CODE_UNSPECIFIED = 1000
        const val ERROR_CODE_BEHIND_LIVE_WINDOW = 1002
        const val ERROR_CODE_TIMEOUT = 1003
        const val ERROR_CODE_IO_UNSPECIFIED = 2000
        const val ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001
        const val ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT = 2002
        const val ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE = 2003
        const val ERROR_CODE_IO_BAD_HTTP_STATUS = 2004
        const val ERROR_CODE_IO_FILE_NOT_FOUND = 2005
        const val ERROR_CODE_IO_NO_PERMISSION = 2006
        const val ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED = 2007
        const val ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE = 2008
        const val ERROR_CODE_PARSING_CONTAINER_MALFORMED = 3001
        const val ERROR_CODE_PARSING_MANIFEST_MALFORMED = 3002
        const val ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED = 3003
        const val ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED = 3004
        const val ERROR_CODE_DECODER_INIT_FAILED = 4001
        const val ERROR_CODE_DECODER_QUERY_FAILED = 4002
        const val ERROR_CODE_DECODING_FAILED = 4003
        const val ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES = 4004
        const val ERROR_CODE_DECODING_FORMAT_UNSUPPORTED = 4005
        const val ERROR_CODE_DECODING_RESOURCES_RECLAIMED = 4006
        const val ERROR_CODE_AUDIO_TRACK_INIT_FAILED = 5001
        const val ERROR_CODE_AUDIO_TRACK_WRITE_FAILED = 5002
        const val ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED = 5003
        const val ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED = 5004
        const val ERROR_CODE_DRM_UNSPECIFIED = 6000
        const val ERROR_CODE_DRM_SCHEME_UNSUPPORTED = 6001
        const val ERROR_CODE_DRM_PROVISIONING_FAILED = 6002
        const val ERROR_CODE_DRM_CONTENT_ERROR = 6003
        const val ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED = 6004
        const val ERROR_CODE_DRM_DISALLOWED_OPERATION = 6005
        const val ERROR_CODE_DRM_SYSTEM_ERROR = 6006
        const val ERROR_CODE_DRM_DEVICE_REVOKED = 6007
        const val ERROR_CODE_DRM_LICENSE_EXPIRED = 6008
    }
}
