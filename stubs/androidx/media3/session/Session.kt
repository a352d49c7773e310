// Stand-in for media3's session classes (androidx.media3 is not served here). Controllers and
// browsers join, in process through bindService, the session that the service gives them; its
// callback answers them. No media notification is posted.
package androidx.media3.session

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.CopyOnWriteArrayList

class SessionToken(@Suppress("UNUSED_PARAMETER") context: Context, internal val componentName: ComponentName)

class SessionCommand(@JvmField val customAction: String, @JvmField val customExtras: Bundle)

class SessionResult(@JvmField val resultCode: Int) {
    companion object {
        const val RESULT_SUCCESS = 0
        const val RESULT_ERROR_NOT_SUPPORTED = -6
    }
}

open class MediaSession internal constructor(val player: Player, internal val callback: Callback) {
    class ControllerInfo internal constructor(val packageName: String)

    class ConnectionResult private constructor(internal val availablePlayerCommands: Player.Commands) {
        class AcceptedResultBuilder(@Suppress("UNUSED_PARAMETER") session: MediaSession) {
            private var availablePlayerCommands = Player.Commands.Builder().addAllCommands().build()

            fun setAvailablePlayerCommands(availablePlayerCommands: Player.Commands) = apply { this.availablePlayerCommands = availablePlayerCommands }

            fun build() = ConnectionResult(availablePlayerCommands)
        }
    }

    interface Callback {
        fun onConnect(session: MediaSession, controller: ControllerInfo) = ConnectionResult.AcceptedResultBuilder(session).build()

        fun onCustomCommand(session: MediaSession, controller: ControllerInfo, customCommand: SessionCommand, args: Bundle): ListenableFuture<SessionResult> =
            Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))

        /**
         * This stub always returns the items unchanged. Media3's default returns them only when
         * every item has a local configuration and fails with UnsupportedOperationException
         * otherwise.
         */
        fun onAddMediaItems(mediaSession: MediaSession, controller: ControllerInfo, mediaItems: List<MediaItem>): ListenableFuture<List<MediaItem>> =
            Futures.immediateFuture(mediaItems)
    }

    /**
     * This does nothing in this stub. Media3 releases the session and disconnects its controllers.
     */
    fun release() {}
}

abstract class MediaSessionService : Service() {
    abstract fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession?

    private val connectedSessions = CopyOnWriteArrayList<MediaSession>()
    internal var mediaNotificationProvider: DefaultMediaNotificationProvider? = null

    val sessions: List<MediaSession> get() = connectedSessions

    fun setMediaNotificationProvider(mediaNotificationProvider: DefaultMediaNotificationProvider) {
        this.mediaNotificationProvider = mediaNotificationProvider
    }

    override fun onBind(intent: Intent?): IBinder = SessionBinder()

    internal inner class SessionBinder : Binder() {
        fun connect(controllerInfo: MediaSession.ControllerInfo) = onGetSession(controllerInfo)?.also { connectedSessions.addIfAbsent(it) }
    }

    companion object {
        const val SERVICE_INTERFACE = "androidx.media3.session.MediaSessionService"
    }
}

class DefaultMediaNotificationProvider private constructor(val channelId: String) {
    var smallIcon = 0
        private set

    fun setSmallIcon(smallIconResourceId: Int) {
        smallIcon = smallIconResourceId
    }

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var channelId = "default_channel_id"
        fun setChannelId(channelId: String) = apply { this.channelId = channelId }
        fun build() = DefaultMediaNotificationProvider(channelId)
    }
}

class LibraryResult<V> private constructor(@JvmField val resultCode: Int, @JvmField val value: V?) {
    companion object {
        const val RESULT_SUCCESS = 0

        @JvmStatic fun ofItem(item: MediaItem, @Suppress("UNUSED_PARAMETER") params: MediaLibraryService.LibraryParams?) = LibraryResult(RESULT_SUCCESS, item)

        @JvmStatic fun ofItemList(items: List<MediaItem>, @Suppress("UNUSED_PARAMETER") params: MediaLibraryService.LibraryParams?) =
            LibraryResult(RESULT_SUCCESS, ImmutableList.copyOf(items))
    }
}

abstract class MediaLibraryService : MediaSessionService() {
    abstract override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession?

    class LibraryParams

    class MediaLibrarySession internal constructor(player: Player, internal val libraryCallback: Callback) : MediaSession(player, libraryCallback) {
        internal val browsers = CopyOnWriteArrayList<MediaBrowser>()

        interface Callback : MediaSession.Callback {
            fun onGetLibraryRoot(session: MediaLibrarySession, browser: ControllerInfo, params: LibraryParams?): ListenableFuture<LibraryResult<MediaItem>>

            fun onGetChildren(
                session: MediaLibrarySession,
                browser: ControllerInfo,
                parentId: String,
                page: Int,
                pageSize: Int,
                params: LibraryParams?,
            ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>>
        }

        /**
         * Every connected browser is told here, whatever parentId is given. Media3 tells only the
         * browsers that subscribed to that parent.
         */
        fun notifyChildrenChanged(parentId: String, itemCount: Int, params: LibraryParams?) =
            browsers.forEach { it.listener.onChildrenChanged(it, parentId, itemCount, params) }

        class Builder(@Suppress("UNUSED_PARAMETER") service: MediaLibraryService, private val player: Player, private val callback: Callback) {
            fun build() = MediaLibrarySession(player, callback)
        }
    }

    companion object {
        const val SERVICE_INTERFACE = "androidx.media3.session.MediaLibraryService"
    }
}

internal fun <T : MediaController> connect(
    context: Context,
    token: SessionToken,
    create: (MediaSession, MediaSession.ControllerInfo, ServiceConnection) -> T,
): ListenableFuture<T> {
    val future = SettableFuture.create<T>()
    val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val controllerInfo = MediaSession.ControllerInfo(context.packageName)
            val session = (binder as? MediaSessionService.SessionBinder)?.connect(controllerInfo)
            if (session == null) future.setException(SecurityException("Session rejected the connection")) else future.set(create(session, controllerInfo, this))
        }

        override fun onServiceDisconnected(name: ComponentName?) {}
    }
    context.bindService(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(token.componentName), connection, Context.BIND_AUTO_CREATE)
    return future
}

open class MediaController internal constructor(
    private val context: Context,
    private val connection: ServiceConnection,
    private val session: MediaSession,
    private val controllerInfo: MediaSession.ControllerInfo,
) : Player by session.player {
    class Builder(private val context: Context, private val token: SessionToken) {
        fun buildAsync() = connect(context, token) { session, controllerInfo, connection -> MediaController(context, connection, session, controllerInfo) }
    }

    /**
     * Only isCommandAvailable checks the commands granted by onConnect. Every other Player call
     * goes straight to the session's player, even when its command was removed, whereas media3
     * ignores such calls. The addMediaItem calls also skip onAddMediaItems here, while media3
     * routes them through it.
     */
    private val availablePlayerCommands = session.callback.onConnect(session, controllerInfo).availablePlayerCommands

    override fun isCommandAvailable(command: Int) = availablePlayerCommands.contains(command)

    override fun setMediaItem(mediaItem: MediaItem) = setMediaItems(listOf(mediaItem), 0, 0)

    override fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long) =
        session.player.setMediaItems(session.callback.onAddMediaItems(session, controllerInfo, mediaItems).get(), startIndex, startPositionMs)

    fun sendCustomCommand(command: SessionCommand, args: Bundle) = session.callback.onCustomCommand(session, controllerInfo, command, args)

    /**
     * This only unbinds. Calls made afterwards still reach the session's player, while a released
     * media3 controller ignores them.
     */
    override fun release() = context.unbindService(connection)
}

class MediaBrowser private constructor(
    context: Context,
    connection: ServiceConnection,
    private val library: MediaLibraryService.MediaLibrarySession,
    private val browserInfo: MediaSession.ControllerInfo,
    internal val listener: Listener,
) : MediaController(context, connection, library, browserInfo) {
    interface Listener {
        fun onChildrenChanged(browser: MediaBrowser, parentId: String, itemCount: Int, params: MediaLibraryService.LibraryParams?) {}
    }

    class Builder(private val context: Context, private val token: SessionToken) {
        private var listener: Listener = object : Listener {}

        fun setListener(listener: Listener) = apply { this.listener = listener }

        fun buildAsync() = connect(context, token) { session, browserInfo, connection ->
            val library = session as MediaLibraryService.MediaLibrarySession
            MediaBrowser(context, connection, library, browserInfo, listener).also { library.browsers.add(it) }
        }
    }

    fun getLibraryRoot(params: MediaLibraryService.LibraryParams?) = library.libraryCallback.onGetLibraryRoot(library, browserInfo, params)

    fun getChildren(parentId: String, page: Int, pageSize: Int, params: MediaLibraryService.LibraryParams?) =
        library.libraryCallback.onGetChildren(library, browserInfo, parentId, page, pageSize, params)

    override fun release() {
        library.browsers.remove(this)
        super.release()
    }
}
