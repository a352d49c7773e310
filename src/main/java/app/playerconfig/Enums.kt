package app.playerconfig

enum class WakeMode { NONE, LOCAL, NETWORK }

/** A command that remote controls may be offered. */
enum class Capability { PLAY_PAUSE, STOP, SKIP_FORWARD, SKIP_BACKWARD, SEEK, NEXT, PREVIOUS }

/** Whether a remote command runs natively, goes to JS, or (HYBRID) is decided per command. */
enum class HandlingMode { NATIVE, JS, HYBRID }
