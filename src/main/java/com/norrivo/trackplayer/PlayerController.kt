package com.norrivo.trackplayer

import android.os.Handler
import android.os.Looper
import androidx.media3.session.MediaController
import java.util.concurrent.FutureTask

/**
 * Runs each block on the main looper, where the MediaController lives: inline when the caller is
 * already there, else posted. [query] blocks its caller until the block has run.
 */
class PlayerController {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Volatile because the controller may be set from one thread and read by blocks that run on
     * the main thread.
     */
    @Volatile private var mediaController: MediaController? = null

    fun setMediaController(mediaController: MediaController?) {
        this.mediaController = mediaController
    }

    fun getMediaController() = mediaController

    fun dispatch(block: (MediaController?) -> Unit) {
        // A posted block reads the controller when it runs, not when it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) block(mediaController) else mainHandler.post { block(mediaController) }
    }

    /**
     * Never call this from a thread the main thread is waiting on, or both wait forever.
     */
    fun <T> query(block: (MediaController?) -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) return block(mediaController)
        val task = FutureTask { block(mediaController) }
        mainHandler.post(task)
        // Blocks until the main looper runs the task. An exception thrown by the block comes out
        // here wrapped in ExecutionException.
        return task.get()
    }
}
