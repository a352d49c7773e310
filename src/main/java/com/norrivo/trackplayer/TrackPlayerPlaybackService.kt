/*
 * A media library service that builds a single session from the saved configuration. The session
 * holds an ExoPlayer that reads through an optional size-limited cache, wrapped in RemoteControls,
 * with a sleep timer, preloader and progress sync attached. SessionCallback serves a browse tree
 * of root, categories and items, resolves added items by media ID, and runs trackplayer.* custom
 * commands. The cache and React context live in the companion so that other code can reach them.
 */
package com.norrivo.trackplayer

import app.playerconfig.PlayerConfig
import app.playerconfig.WakeMode
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Bundle
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.facebook.react.bridge.ReactApplicationContext
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import model.BrowseTree
import model.ServiceLifecycle

class TrackPlayerPlaybackService : MediaLibraryService() {
    private var session: MediaLibrarySession? = null
    private var sleepTimer: SleepTimer? = null
    private var preloader: Preloader? = null
    private var progressSync: ProgressSync? = null

    override fun onCreate() {
        super.onCreate()
        ServiceLifecycle.instance.service = this
    }

    /**
     * The first controller to connect builds the session, and later controllers reuse it, so a
     * newly saved config does not rebuild the player.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession =
        session ?: buildSession(PlayerConfig().load(this)).also { session = it }

    private fun buildSession(config: PlayerConfig): MediaLibrarySession {
        val upstream = DefaultDataSource.Factory(this)
        // With no max size there is no cache: no CacheDataSource, no preloader, and clearCache
        // does nothing. The LRU evictor keeps the media directory under the byte limit.
        val mediaCache = config.cacheMaxSizeBytes?.let { SimpleCache(File(cacheDir, "media"), LeastRecentlyUsedCacheEvictor(it)) }
        cache = mediaCache
        val cacheDataSourceFactory = mediaCache?.let { CacheDataSource.Factory().setCache(it).setUpstreamDataSourceFactory(upstream) }
        // Playback reads through the cache when there is one, so played and preloaded bytes share
        // it.
        val player = ExoPlayer.Builder(this).setMediaSourceFactory(DefaultMediaSourceFactory(cacheDataSourceFactory ?: upstream)).build()
        val contentType = when (config.contentType) {
            "speech" -> C.AUDIO_CONTENT_TYPE_SPEECH
            "movie" -> C.AUDIO_CONTENT_TYPE_MOVIE
            "sonification" -> C.AUDIO_CONTENT_TYPE_SONIFICATION
            else -> C.AUDIO_CONTENT_TYPE_MUSIC
        }
        player.setAudioAttributes(AudioAttributes.Builder().setContentType(contentType).setUsage(C.USAGE_MEDIA).build(), true)
        player.setHandleAudioBecomingNoisy(config.handleAudioBecomingNoisy)
        player.setWakeMode(when (config.wakeMode) { WakeMode.NONE -> C.WAKE_MODE_NONE; WakeMode.LOCAL -> C.WAKE_MODE_LOCAL; WakeMode.NETWORK -> C.WAKE_MODE_NETWORK })
        player.skipSilenceEnabled = config.skipSilenceEnabled
        val notificationProvider = DefaultMediaNotificationProvider.Builder(this)
        // A channel is created only when an ID is configured, and it takes the ID as its name if
        // none is given. Otherwise the provider keeps its own channel.
        config.notificationChannelId?.let { channelId ->
            val channel = NotificationChannel(channelId, config.notificationChannelName ?: channelId, NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
            notificationProvider.setChannelId(channelId)
        }
        setMediaNotificationProvider(notificationProvider.build().apply {
            // getIdentifier returns 0 when no drawable has that name, and in that case
            // setSmallIcon is skipped.
            config.notificationSmallIcon?.let { resources.getIdentifier(it, "drawable", packageName) }?.takeIf { it != 0 }?.let(::setSmallIcon)
        })
        // Each of these three helpers registers itself as a player listener when it is built.
        sleepTimer = SleepTimer(this, player)
        preloader = cacheDataSourceFactory?.let { Preloader(it, player, config.preloadWindow) }
        progressSync = ProgressSync(this, player, config)
        val remoteControls = RemoteControls(player, config)
        // The session exposes RemoteControls rather than the ExoPlayer, so transport calls from
        // controllers go through its capability and handling checks. SessionCallback keeps the raw
        // player for custom commands.
        return MediaLibrarySession.Builder(this, remoteControls, SessionCallback(player, remoteControls)).build()
    }

    override fun onDestroy() {
        // The helpers stop their timers and detach from the player before the player is released.
        sleepTimer?.release()
        preloader?.release()
        progressSync?.release()
        session?.run {
            // The session's player is RemoteControls, and its release passes straight through to
            // the ExoPlayer.
            player.release()
            release()
        }
        session = null
        // The cache is released after the player that reads through it, then cleared from the
        // companion so that clearCache does nothing.
        cache?.release()
        cache = null
        ServiceLifecycle.instance.service = null
        super.onDestroy()
    }

    private inner class SessionCallback(private val player: ExoPlayer, private val remoteControls: RemoteControls) : MediaLibrarySession.Callback {
        private var browseTree = BrowseTree.load(this@TrackPlayerPlaybackService)

        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo) =
            MediaSession.ConnectionResult.AcceptedResultBuilder(session).setAvailablePlayerCommands(remoteControls.availableCommands()).build()

        override fun onGetLibraryRoot(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, params: LibraryParams?) =
            Futures.immediateFuture(LibraryResult.ofItem(browsable(ROOT_ID, null), params))

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // Root lists the categories as browsable nodes. Any other ID lists that category's
            // items as playable, and an unknown ID gives an empty list. page and pageSize are not
            // applied, so the whole list is returned.
            val children = if (parentId == ROOT_ID) {
                browseTree.categories.map { browsable(it.id, it.title) }
            } else {
                browseTree.categories.find { it.id == parentId }?.items.orEmpty().map { spec ->
                    val item = spec.toMediaItem(this@TrackPlayerPlaybackService)
                    item.buildUpon().setMediaMetadata(MediaMetadata.Builder().populate(item.mediaMetadata).setIsBrowsable(false).setIsPlayable(true).build()).build()
                }
            }
            return Futures.immediateFuture(LibraryResult.ofItemList(children, params))
        }

        /**
         * An item that already has a URI passes through. Otherwise its media ID is looked up in
         * the browse tree, and an item with no match is returned unchanged.
         */
        override fun onAddMediaItems(mediaSession: MediaSession, controller: MediaSession.ControllerInfo, mediaItems: List<MediaItem>) =
            Futures.immediateFuture(
                mediaItems.map { item -> item.takeIf { it.localConfiguration != null } ?: browseTree.find(item.mediaId)?.toMediaItem(this@TrackPlayerPlaybackService) ?: item },
            )

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            // seek_to takes milliseconds, while seek_by takes seconds: at 60000 ms an offset of
            // -15.5 seeks to 44500. Preload commands do nothing without a cache, since there is no
            // preloader, yet they report success like every listed action. update_commands affects
            // later remote calls and the commands offered to controllers that connect afterwards.
            when (customCommand.customAction) {
                "trackplayer.play" -> player.play()
                "trackplayer.pause" -> player.pause()
                "trackplayer.stop" -> player.stop()
                "trackplayer.seek_to" -> player.seekTo(args.getLong("positionMs"))
                "trackplayer.seek_by" -> player.seekTo(player.currentPosition + (args.getDouble("offsetSeconds") * 1000).toLong())
                "trackplayer.seek_to_next" -> player.seekToNext()
                "trackplayer.seek_to_previous" -> player.seekToPrevious()
                "trackplayer.sleep_after_time" -> sleepTimer?.sleepAfterTime(args.getDouble("seconds"), args.getDouble("fadeOutSeconds"))
                "trackplayer.sleep_after_media_item" -> sleepTimer?.sleepAfterMediaItem(args.getInt("index"))
                "trackplayer.cancel_sleep_timer" -> sleepTimer?.cancel()
                "trackplayer.preload" -> preloader?.preload(args.getString("uri")!!)
                "trackplayer.cancel_preload" -> preloader?.cancel(args.getString("uri")!!)
                "trackplayer.update_progress_sync_headers" -> progressSync?.reloadHeaders()
                "trackplayer.update_commands" -> remoteControls.config = PlayerConfig().load(this@TrackPlayerPlaybackService)
                "trackplayer.update_browse_tree" -> {
                    // Browsers are told that the root's children changed, along with the new
                    // category count.
                    browseTree = BrowseTree.load(this@TrackPlayerPlaybackService)
                    (session as MediaLibrarySession).notifyChildrenChanged(ROOT_ID, browseTree.categories.size, null)
                }
                else -> return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
            }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }
    }

    private fun browsable(id: String, title: String?) =
        MediaItem.Builder().setMediaId(id).setMediaMetadata(MediaMetadata.Builder().setTitle(title).setIsBrowsable(true).setIsPlayable(false).build()).build()

    companion object {
        const val ROOT_ID = "root"

        // TrackPlayerPackage sets this. RemoteControls emits JS events through it and skips them
        // while it is null.
        @Volatile var reactContext: ReactApplicationContext? = null

        @Volatile var cache: SimpleCache? = null
            private set

        fun clearCache() {
            // Removes the cached data for every key but does not release the cache.
            cache?.let { cache -> cache.keys.forEach(cache::removeResource) }
        }
    }
}
