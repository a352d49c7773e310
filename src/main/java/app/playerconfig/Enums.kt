/*
 * Choices the player configuration takes: wake mode, remote capabilities and command handling.
 */
package app.playerconfig

enum class WakeMode { NONE, LOCAL, NETWORK }

enum class Capability { PLAY_PAUSE, STOP, SKIP_FORWARD, SKIP_BACKWARD, SEEK, NEXT, PREVIOUS }

enum class HandlingMode { NATIVE, JS, HYBRID }
