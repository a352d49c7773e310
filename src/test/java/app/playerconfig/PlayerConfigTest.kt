/*
 * Robolectric tests of PlayerConfig: parsing the JS settings map with defaults, merging a commands
 * map into an existing config, and saving to and reloading from shared preferences.
 */
package app.playerconfig

import com.facebook.react.bridge.Arguments
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerConfigTest {
    private fun map(vararg entries: Pair<String, Any?>) = Arguments.makeNativeMap(mapOf(*entries))

    @Test
    fun parsesJsSettingsAndDefaultsWhatIsMissing() {
        val config = PlayerConfig.fromReadableMap(
            map(
                "android" to mapOf("wakeMode" to "network", "notification" to mapOf("channelId" to "c")),
                "cache" to mapOf("preloading" to mapOf("window" to 2.0)),
                "progressSync" to mapOf("intervalSeconds" to 5.0, "http" to mapOf("url" to "u", "headers" to mapOf("a" to "1", "n" to 2.0))),
            ),
        )
        // The header with the numeric value 2.0 is dropped. A cache section without a size yields
        // 500 MiB, which is 524,288,000 bytes.
        assertEquals(
            PlayerConfig(
                wakeMode = WakeMode.NETWORK, notificationChannelId = "c", cacheMaxSizeBytes = 500L * 1024 * 1024, preloadWindow = 2,
                progressSyncIntervalSeconds = 5.0, progressSyncHttpUrl = "u", progressSyncHttpHeaders = mapOf("a" to "1"),
            ),
            config,
        )
        assertEquals(PlayerConfig(), PlayerConfig.fromReadableMap(map()))
    }

    @Test
    fun mergesCommandsIntoTheCurrentConfig() {
        val hybrid = PlayerConfig(forwardInterval = 30).withCommands(
            map("capabilities" to listOf("next", "bogus", "seek"), "handling" to "hybrid", "perCommandHandling" to mapOf("next" to "js", "seek" to "hybrid")),
        )
        // The unknown capability bogus is dropped, and the order of the others is kept.
        assertEquals(listOf(Capability.NEXT, Capability.SEEK), hybrid.availableCommands)
        // A per-command hybrid falls back to NATIVE.
        assertEquals(mapOf("next" to HandlingMode.JS, "seek" to HandlingMode.NATIVE), hybrid.perCommandHandling)
        assertEquals(30L, hybrid.forwardInterval)
        val partial = hybrid.withCommands(map("handling" to "unknown", "backwardInterval" to 5.0))
        // An unknown handling value keeps the current one, and only the given backwardInterval
        // changes.
        assertEquals(hybrid.copy(backwardInterval = 5), partial)
    }

    @Test
    fun savedConfigLoadsAfterARestart() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(PlayerConfig(), PlayerConfig().load(context))
        val config = PlayerConfig(availableCommands = listOf(Capability.STOP), remoteControlHandling = HandlingMode.JS, cacheMaxSizeBytes = 10)
        config.save(context)
        // Loading ignores the receiver's own fields: the saved config comes back even though
        // contentType differs.
        assertEquals(config, PlayerConfig(contentType = "other").load(context))
    }
}
