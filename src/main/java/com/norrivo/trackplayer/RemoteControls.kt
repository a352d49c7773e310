/*
 * Wraps the player that the media session exposes and delegates every call except the transport
 * calls. Each transport call goes through remote, which either runs it on the player or sends a
 * RemoteCommand event to JS, depending on the configured handling. availableCommands hides the
 * player commands whose capability is not enabled, and config can be replaced at runtime.
 */
package com.norrivo.trackplayer

import androidx.media3.common.Player
import app.playerconfig.Capability
import app.playerconfig.HandlingMode
import app.playerconfig.PlayerConfig
import events.Events
import model.RemoteCommand

class RemoteControls(val player: Player, var config: PlayerConfig) : Player by player {
    fun availableCommands(): Player.Commands = Player.Commands.Builder().addAllCommands().apply {
        PLAYER_COMMANDS.forEach { (capability, command) -> if (capability !in config.availableCommands) remove(command) }
    }.build()

    override fun play() = remote(Capability.PLAY_PAUSE) { player.play() }

    override fun pause() = remote(Capability.PLAY_PAUSE) { player.pause() }

    override fun stop() = remote(Capability.STOP) { player.stop() }

    override fun seekTo(positionMs: Long) = remote(Capability.SEEK, positionMs) { player.seekTo(positionMs) }

    override fun seekForward() = remote(Capability.SKIP_FORWARD) { player.seekTo(player.currentPosition + config.forwardInterval * 1000) }

    /**
     * Intervals are in seconds: at 5000 ms with a 15 s interval, 5000 − 15000 is clamped to 0.
     */
    override fun seekBack() = remote(Capability.SKIP_BACKWARD) { player.seekTo(maxOf(0, player.currentPosition - config.backwardInterval * 1000)) }

    override fun seekToNext() = remote(Capability.NEXT) { player.seekToNext() }

    override fun seekToPrevious() = remote(Capability.PREVIOUS) { player.seekToPrevious() }

    /**
     * The capability name becomes the camelCase command name, e.g. SKIP_FORWARD gives skipForward.
     * A global mode other than HYBRID applies to every command; under HYBRID the per-command entry
     * decides, with NATIVE as the default. A command handled by JS is dropped while no React
     * context is set.
     */
    private fun remote(capability: Capability, positionMs: Long? = null, runNatively: () -> Unit) {
        val name = capability.name.lowercase().split('_').mapIndexed { i, word -> if (i == 0) word else word.replaceFirstChar(Char::uppercaseChar) }.joinToString("")
        val handling = config.remoteControlHandling.takeIf { it != HandlingMode.HYBRID } ?: config.perCommandHandling[name] ?: HandlingMode.NATIVE
        if (handling == HandlingMode.NATIVE) {
            runNatively()
        } else {
            TrackPlayerPlaybackService.reactContext?.let { Events.emit(it, RemoteCommand(name, positionMs?.div(1000.0))) }
        }
    }

    companion object {
        private val PLAYER_COMMANDS = mapOf(
            Capability.PLAY_PAUSE to Player.COMMAND_PLAY_PAUSE,
            Capability.STOP to Player.COMMAND_STOP,
            Capability.SKIP_FORWARD to Player.COMMAND_SEEK_FORWARD,
            Capability.SKIP_BACKWARD to Player.COMMAND_SEEK_BACK,
            Capability.SEEK to Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
            Capability.NEXT to Player.COMMAND_SEEK_TO_NEXT,
            Capability.PREVIOUS to Player.COMMAND_SEEK_TO_PREVIOUS,
        )
    }
}
