// Stand-in for media3's session classes (androidx.media3 is not served here). A MediaController
// binds, in process, to the MediaSessionService that its SessionToken names, through
// Context.bindService as media3 does, and joins the session that the service gives it: its Player
// calls act on the session's player, and custom commands reach MediaSession.Callback.onCustomCommand.
package androidx.media3.session

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import androidx.media3.common.Player
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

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

    interface Callback {
        fun onCustomCommand(session: MediaSession, controller: ControllerInfo, customCommand: SessionCommand, args: Bundle): ListenableFuture<SessionResult> =
            Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
    }

    fun release() {}
}

abstract class MediaSessionService : Service() {
    /** The session that a connecting controller joins, or null to reject it. */
    abstract fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession?

    override fun onBind(intent: Intent?): IBinder = SessionBinder()

    internal inner class SessionBinder : Binder() {
        fun connect(controllerInfo: MediaSession.ControllerInfo) = onGetSession(controllerInfo)
    }

    companion object {
        const val SERVICE_INTERFACE = "androidx.media3.session.MediaSessionService"
    }
}

abstract class MediaLibraryService : MediaSessionService() {
    abstract override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession?

    class MediaLibrarySession internal constructor(player: Player, callback: Callback) : MediaSession(player, callback) {
        interface Callback : MediaSession.Callback

        class Builder(@Suppress("UNUSED_PARAMETER") service: MediaLibraryService, private val player: Player, private val callback: Callback) {
            fun build() = MediaLibrarySession(player, callback)
        }
    }

    companion object {
        const val SERVICE_INTERFACE = "androidx.media3.session.MediaLibraryService"
    }
}

class MediaController private constructor(
    private val context: Context,
    private val connection: ServiceConnection,
    private val session: MediaSession,
    private val controllerInfo: MediaSession.ControllerInfo,
) : Player by session.player {
    class Builder(private val context: Context, private val token: SessionToken) {
        fun buildAsync(): ListenableFuture<MediaController> {
            val future = SettableFuture.create<MediaController>()
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    val controllerInfo = MediaSession.ControllerInfo(context.packageName)
                    val session = (binder as? MediaSessionService.SessionBinder)?.connect(controllerInfo)
                    if (session == null) {
                        future.setException(SecurityException("Session rejected the connection"))
                    } else {
                        future.set(MediaController(context, this, session, controllerInfo))
                    }
                }

                override fun onServiceDisconnected(name: ComponentName?) {}
            }
            context.bindService(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(token.componentName), connection, Context.BIND_AUTO_CREATE)
            return future
        }
    }

    fun sendCustomCommand(command: SessionCommand, args: Bundle) = session.callback.onCustomCommand(session, controllerInfo, command, args)

    /** Leaves the session; the session's player goes on. */
    override fun release() = context.unbindService(connection)
}
