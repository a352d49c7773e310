/*
 * Holds the player's settings as an immutable, serializable value and moves them between the
 * JavaScript bridge and local storage. fromReadableMap builds a fresh config from a JS map, and
 * withCommands returns a copy that overlays only the command-related keys it finds. save stores
 * the whole object as JSON under one preferences key, and load reads it back. Each change goes
 * through copy(), so callers must keep the returned instance.
 */
package app.playerconfig

import android.content.Context
import androidx.core.content.edit
import com.facebook.react.bridge.ReadableMap
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The full player configuration surface.
 *
 * Built from a JS ReadableMap by [fromReadableMap].
 * Persisted as JSON in SharedPreferences via kotlinx.serialization.
 */
@Serializable
@SerialName("com.norrivo.trackplayer.models.PlayerConfig")
data class PlayerConfig(
  val contentType: String = "music",
  val handleAudioBecomingNoisy: Boolean = true,
  val autoUpdateMetadataFromStream: Boolean = true,
  val wakeMode: WakeMode = WakeMode.NONE,
  /** Enable silence skipping. */
  val skipSilenceEnabled: Boolean = false,

  // ── Commands ────────────────────────────────────────────────────────────────

  /** Which commands are offered to remote controls. */
  val availableCommands: List<Capability> = listOf(Capability.PLAY_PAUSE),
  val remoteControlHandling: HandlingMode = HandlingMode.NATIVE,
  val perCommandHandling: Map<String, HandlingMode> = emptyMap(),
  val forwardInterval: Long = 15,
  val backwardInterval: Long = 15,

  // ── Android-specific ────────────────────────────────────────────────────────

  val notificationChannelId: String? = null,
  val notificationChannelName: String? = null,
  val notificationSmallIcon: String? = null,
  val cacheMaxSizeBytes: Long? = null,

  // ── Preloading ──────────────────────────────────────────────────────────────
  val preloadWindow: Int = 0,

  // ── Cast ────────────────────────────────────────────────────────────────────
  val castReceiverAppId: String? = null,

  // ── Progress Sync ───────────────────────────────────────────────────────────
  val progressSyncIntervalSeconds: Double = 0.0,
  val progressSyncHttpUrl: String? = null,
  val progressSyncHttpHeaders: Map<String, String>? = null,
) {
  fun load(context: Context): PlayerConfig {
    val json = context.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE)
      .getString("player_config", null)
    // If nothing has been stored yet, this falls back to a config with every default.
    return if (json != null) Json.decodeFromString(serializer(), json) else PlayerConfig()
  }

  fun save(context: Context) {
    // commit = false applies the write asynchronously, so this returns before the JSON reaches
    // disk.
    context.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE).edit(commit = false) {
      putString("player_config", Json.encodeToString(serializer(), this@PlayerConfig))
    }
  }

  fun withCommands(commands: ReadableMap): PlayerConfig {
    // An absent or unrecognised handling string keeps the current remoteControlHandling.
    val handling = when (commands.getString("handling")) {
      "js" -> HandlingMode.JS
      "hybrid" -> HandlingMode.HYBRID
      "native" -> HandlingMode.NATIVE
      else -> remoteControlHandling
    }
    // Keys missing from commands keep their current values, so a partial map changes only what it
    // names.
    return copy(
      availableCommands = (if (commands.hasKey("capabilities")) commands.getArray("capabilities") else null)
        ?.toArrayList()
        ?.mapNotNull {
          // Unknown names are dropped, so ["playPause","foo","next"] gives [PLAY_PAUSE, NEXT]. An
          // empty array gives an empty list rather than the previous commands.
          when (it) {
            "playPause" -> Capability.PLAY_PAUSE
            "stop" -> Capability.STOP
            "skipForward" -> Capability.SKIP_FORWARD
            "skipBackward" -> Capability.SKIP_BACKWARD
            "seek" -> Capability.SEEK
            "next" -> Capability.NEXT
            "previous" -> Capability.PREVIOUS
            else -> null
          }
        }
        ?: availableCommands,
      remoteControlHandling = handling,
      perCommandHandling =
        if (handling == HandlingMode.HYBRID && commands.hasKey("perCommandHandling")) {
          // The map is rebuilt only in HYBRID mode. Switching to JS or NATIVE keeps the old
          // per-command map unchanged.
          buildMap {
            commands.getMap("perCommandHandling")?.let { map ->
              val iter = map.keySetIterator()
              while (iter.hasNextKey()) {
                val key = iter.nextKey()
                // Any value other than "js", including "hybrid", maps to NATIVE.
                put(key, when (map.getString(key)) {
                  "native" -> HandlingMode.NATIVE
                  "js" -> HandlingMode.JS
                  else -> HandlingMode.NATIVE
                })
              }
            }
          }
        } else perCommandHandling,
      forwardInterval = if (commands.hasKey("forwardInterval")) commands.getDouble("forwardInterval").toLong() else forwardInterval,
      backwardInterval = if (commands.hasKey("backwardInterval")) commands.getDouble("backwardInterval").toLong() else backwardInterval,
    )
  }

  companion object {
    /**
     * Builds from scratch rather than copying. Fields it never reads, such as availableCommands
     * and remoteControlHandling, take their constructor defaults.
     */
    fun fromReadableMap(map: ReadableMap): PlayerConfig {
      val android = map.getMap("android")
      val notification = android?.getMap("notification")
      val cache = map.getMap("cache")

      return PlayerConfig(
        contentType = map.getString("contentType") ?: "music",
        handleAudioBecomingNoisy = if (map.hasKey("handleAudioBecomingNoisy")) map.getBoolean("handleAudioBecomingNoisy") else true,
        autoUpdateMetadataFromStream = if (map.hasKey("autoUpdateMetadataFromStream")) map.getBoolean("autoUpdateMetadataFromStream") else true,
        wakeMode = when (android?.getString("wakeMode")) {
          "none" -> WakeMode.NONE
          "local" -> WakeMode.LOCAL
          "network" -> WakeMode.NETWORK
          else -> WakeMode.NONE
        },
        skipSilenceEnabled = if (android?.hasKey("skipSilenceEnabled") == true)
          android.getBoolean("skipSilenceEnabled") else false,

        notificationChannelId = notification?.getString("channelId"),
        notificationChannelName = notification?.getString("channelName"),
        notificationSmallIcon = notification?.getString("smallIcon"),
        cacheMaxSizeBytes = cache?.let {
          // With no cache map the limit stays null. With a cache map but no maxSizeBytes it is 500
          // × 1024 × 1024 = 524,288,000 bytes. A JS number 1.5e9 truncates to 1,500,000,000.
          if (it.hasKey("maxSizeBytes")) it.getDouble("maxSizeBytes").toLong() else (500L * 1024 * 1024)
        },
        preloadWindow = cache?.let {
          val preloading = if (it.hasKey("preloading")) it.getMap("preloading") else null
          // Preloading stays at 0 unless cache.preloading.window is present.
          if (preloading != null && preloading.hasKey("window")) preloading.getInt("window") else 0
        } ?: 0,

        castReceiverAppId = if (android?.hasKey("cast") == true) {
          // The receiver id is read from the android map's "cast" key, not from a nested object.
          android.getString("cast")
        } else null,

        progressSyncIntervalSeconds = map.getMap("progressSync")?.let {
          // An interval of 0.0 is used both when progressSync is missing and when it lacks
          // intervalSeconds.
          if (it.hasKey("intervalSeconds")) it.getDouble("intervalSeconds") else 0.0
        } ?: 0.0,
        progressSyncHttpUrl = map.getMap("progressSync")?.getMap("http")?.getString("url"),
        progressSyncHttpHeaders = map.getMap("progressSync")?.getMap("http")?.getMap("headers")?.let { headers ->
          buildMap {
            val iter = headers.keySetIterator()
            while (iter.hasNextKey()) {
              val key = iter.nextKey()
              // Headers whose value reads as null are skipped, so the map only holds non-null
              // strings.
              headers.getString(key)?.let { put(key, it) }
            }
          }
        },
      )
    }
  }
}
