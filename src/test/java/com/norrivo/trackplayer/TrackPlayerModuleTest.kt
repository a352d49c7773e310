/*
 * Drives the TrackPlayer native module end to end under Robolectric. Each call goes through Host
 * as a JSON line, and the tests check results, emitted events and the playback service's state.
 * Most tests start from setUpQueue, whose three items are silent WAV files of one, two and one
 * seconds, so positions and item changes after a given wait can be worked out. Each wait sleeps
 * and also advances the main looper in 50 ms steps, and timing assertions rest on that clock.
 * Cache, preload and progress-sync tests serve files or accept posts through a local TestServer.
 */
package com.norrivo.trackplayer

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionToken
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import example.Host
import example.TestServer
import java.io.File
import org.json.JSONObject
import example.wavFile
import com.google.common.util.concurrent.ListenableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackPlayerModuleTest {
    private val host = Host()
    private val one = wavFile(1.0).path
    private val two = wavFile(2.0).path

    /**
     * Arguments are raw JSON text, so strings must carry their own quotes (as in "\"all\"") while
     * numbers, objects and arrays go in as written; e.g. call("seekTo", "1.5") sends
     * ["TrackPlayer", "seekTo", 1.5].
     */
    private fun call(method: String, vararg args: String) = host.call("""["TrackPlayer", "$method"${args.joinToString("") { ", $it" }}]""")

    private fun wait(seconds: Double) = host.call("[\"wait\", $seconds]")

    /**
     * Each queue entry comes back as a map after toArrayList and only its id is kept; an empty
     * queue gives an empty list.
     */
    private fun queueIds() = (call("getQueue") as ReadableArray).toArrayList().map { (it as Map<*, *>)["id"] }

    private fun position() = (call("getProgress") as ReadableMap).getDouble("position")

    /**
     * Item b gives its url as an object with a uri field rather than a string, so both url forms
     * pass through every test that starts here; the final "0" makes the first item active.
     */
    private fun setUpQueue(config: String = "{}") {
        call("setupPlayer", config)
        call("setMediaItems", """[{"id": "a", "url": "$one", "title": "A"}, {"id": "b", "url": {"uri": "$two"}}, {"id": "c", "url": "$one"}]""", "0")
    }

    @Test
    fun gettersGiveDefaultsBeforeSetup() {
        assertEquals("idle", call("getPlaybackState"))
        // Before setupPlayer every progress field reads 0.0 and there is no active index, rather
        // than the calls failing.
        assertEquals(mapOf("position" to 0.0, "duration" to 0.0, "buffered" to 0.0, "cached" to 0.0), (call("getProgress") as ReadableMap).toHashMap())
        assertNull(call("getActiveMediaItemIndex"))
        assertEquals(1.0, call("getVolume"))
        assertEquals("off", call("getRepeatMode"))
    }

    @Test
    fun playsTheQueueThroughTheServiceToItsEnd() {
        setUpQueue()
        call("play")
        assertEquals(true, call("isPlaying"))
        // Duration is in seconds: item a is the one-second file.
        assertEquals(1.0, (call("getProgress") as ReadableMap).getDouble("duration"), 0.0)
        assertEquals("A", (call("getActiveMediaItem") as ReadableMap).getString("title"))
        // After 1.5 s item a (1 s) has ended and playback is 0.5 s into item b; indexes come back
        // as Doubles, hence 1.0.
        wait(1.5)
        assertEquals(1.0, call("getActiveMediaItemIndex"))
        assertEquals(0.5, position(), 0.01)
        // At 4.5 s in total, b has ended at 3 s and c at 4 s, so the queue has ended.
        wait(3.0)
        assertEquals("ended", call("getPlaybackState"))
        val names = host.events.map { it.first }
        assertTrue(names.containsAll(listOf("QueueChanged", "PlaybackStateChanged", "IsPlayingChanged", "MediaItemTransition", "MetadataSnapshot")))
        val transition = host.events.last { it.first == "MediaItemTransition" }.second as ReadableMap
        assertEquals(2, transition.getInt("index"))
        assertEquals("file://$one", transition.getMap("mediaItem")!!.getString("url"))
    }

    @Test
    fun destroyStopsTheServiceAndSetupWorksAgain() {
        setUpQueue()
        // Kept before destroy because Host.call replaces a service that stopped itself with a
        // fresh one.
        val service = host.service.get()
        call("destroy")
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals("idle", call("getPlaybackState"))
        // This setup runs against the fresh service Host started after the old one stopped.
        setUpQueue()
        call("play")
        assertEquals(true, call("isPlaying"))
    }

    @Test
    fun pauseStopAndRetry() {
        setUpQueue()
        call("play")
        call("pause")
        assertEquals(false, call("isPlaying"))
        call("stop")
        assertEquals("idle", call("getPlaybackState"))
        // retry prepares again after stop, taking the state from idle back to ready.
        call("retry")
        assertEquals("ready", call("getPlaybackState"))
    }

    @Test
    fun seeksAndSkips() {
        setUpQueue()
        // Moves to item b, the two-second file, so seeks up to 1.5 s stay inside it.
        call("skipToNext")
        call("seekTo", "1.5")
        assertEquals(1.5, position(), 0.0)
        call("seekBy", "-1")
        assertEquals(0.5, position(), 0.0)
        // At 0.5 s into b this goes to the previous item, index 0, rather than back to the start
        // of b.
        call("skipToPrevious")
        assertEquals(0.0, call("getActiveMediaItemIndex"))
        // Index 3 is past the end of the three-item queue, so the active item stays at 0.
        call("skipToIndex", "3")
        assertEquals(0.0, call("getActiveMediaItemIndex"))
        call("skipToIndex", "2")
        assertEquals(2.0, call("getActiveMediaItemIndex"))
    }

    @Test
    fun editsTheQueueAndKeepsTheActiveItem() {
        setUpQueue()
        // The active item is b at index 1; the edits below shift its index but must keep b active.
        call("skipToNext")
        call("addMediaItem", """{"id": "d", "url": "$one"}""")
        call("insertMediaItems", "0", """[{"id": "e", "url": "$one"}, {"id": "f", "url": "$one"}]""")
        assertEquals(listOf("e", "f", "a", "b", "c", "d"), queueIds())
        // Queue before: e f a b c d; moving index 5 to 0 gives d e f a b c, removing the range 1
        // to 3 drops e and f (end excluded) giving d a b c, and replacing index 3 turns c into g.
        call("moveMediaItem", "5", "0")
        call("removeMediaItems", "1", "3")
        call("replaceMediaItem", "3", """{"id": "g", "url": "$one"}""")
        assertEquals(listOf("d", "a", "b", "g"), queueIds())
        // b has moved from index 1 to index 2.
        assertEquals(2.0, call("getActiveMediaItemIndex"))
        call("clear")
        assertEquals(emptyList<Any>(), queueIds())
        // One QueueChanged per edit: setMediaItems, add, insert, move, remove, replace and clear
        // make seven.
        assertEquals(7, host.events.count { it.first == "QueueChanged" })
    }

    @Test
    fun updatesMetadataOfAQueuedItem() {
        setUpQueue()
        call("updateMetadata", "0", """{"title": "New", "artworkUrl": "https://example.com/a.jpg"}""")
        // Index 7 names no queued item; the call must not throw for the test to go on, and the
        // item at 0 keeps the first update.
        call("updateMetadata", "7", """{"title": "Lost"}""")
        val item = (call("getActiveMediaItem") as ReadableMap)
        assertEquals("New", item.getString("title"))
        // Updating metadata leaves the item's url as it was.
        assertEquals("file://$one", item.getString("url"))
        val snapshot = host.events.last { it.first == "MetadataSnapshot" }.second as ReadableMap
        assertEquals("https://example.com/a.jpg", snapshot.getString("artworkUrl"))
    }

    @Test
    fun settingsAreAppliedAndVolumeClamped() {
        setUpQueue()
        // A volume of 3 is clamped to the top of the range, 1.0.
        call("setVolume", "3")
        call("setPlaybackSpeed", "2")
        call("setRepeatMode", "\"all\"")
        call("setShuffleEnabled", "true")
        assertEquals(1.0, call("getVolume"))
        assertEquals(2.0, call("getPlaybackSpeed"))
        assertEquals("all", call("getRepeatMode"))
        assertEquals(true, call("isShuffleEnabled"))
        call("play")
        wait(0.4)
        // At speed 2, 0.4 s of wall time moves the position by 0.8 s.
        assertEquals(0.8, position(), 0.01)
    }

    @Test
    fun aMissingFileIsASourceError() {
        call("setupPlayer", "{}")
        call("setMediaItem", """{"id": "x", "url": "/no/such/file.wav"}""")
        // single also fails if more than one error event was emitted.
        val error = host.events.single { it.first == "PlayerErrorEvent" }.second as ReadableMap
        assertEquals("source", error.getString("code"))
        assertEquals("idle", call("getPlaybackState"))
        assertEquals(0.0, (call("getProgress") as ReadableMap).getDouble("duration"), 0.0)
    }

    @Test
    fun playbackFillsTheMediaCacheAndClearCacheEmptiesIt() {
        setUpQueue("""{"cache": {}}""")
        // Right after setup the first item (1 s) already counts as fully cached; cached is
        // reported in seconds.
        assertEquals(1.0, (call("getProgress") as ReadableMap).getDouble("cached"), 0.0)
        call("clearCache")
        val cache = TrackPlayerPlaybackService.cache!!
        // Clearing finishes off the test thread, so this polls until the cache holds no keys; -1
        // asks for the bytes up to the end of the content.
        waitFor { cache.keys.isEmpty() }
        assertEquals(0L, cache.getCachedBytes("file://$one", 0, -1))
    }

    @Test
    fun timeSleepTimerCountsDownFadesAndPauses() {
        setUpQueue()
        // Repeat all keeps the queue from ending, so any pause comes from the timer.
        call("setRepeatMode", "\"all\"")
        call("play")
        // A 3 s timer whose last 1 s fades the volume out.
        call("sleepAfterTime", "3", "1")
        wait(1.0)
        assertEquals(mapOf("type" to "time", "remainingSeconds" to 2.0, "fadeOutSeconds" to 1.0), (call("getSleepTimer") as ReadableMap).toHashMap())
        wait(1.5)
        // At 2.5 s the fade, begun at 2 s, is halfway done, so the volume is about 0.5.
        assertEquals(0.5, call("getVolume") as Double, 0.11)
        wait(0.6)
        assertEquals(false, call("isPlaying"))
        // Once the timer has paused playback, the volume is back at 1.0 and the timer is cleared.
        assertEquals(1.0, call("getVolume"))
        assertNull(call("getSleepTimer"))
    }

    @Test
    fun itemSleepTimerPausesWhenPlaybackLeavesTheItem() {
        setUpQueue()
        call("play")
        // The timer is set on item b, which plays from 1 s to 3 s.
        call("sleepAfterMediaItemAtIndex", "1")
        assertEquals(1, (call("getSleepTimer") as ReadableMap).getInt("index"))
        wait(2.5)
        assertEquals(true, call("isPlaying"))
        wait(1.0)
        // By 3.5 s playback has moved on to c, index 2, and the timer has paused it there.
        assertEquals(false, call("isPlaying"))
        assertEquals(2.0, call("getActiveMediaItemIndex"))
        assertNull(call("getSleepTimer"))
    }

    @Test
    fun cancelledSleepTimerPausesNothing() {
        setUpQueue()
        call("play")
        call("sleepAfterTime", "1", "0")
        call("cancelSleepTimer")
        assertNull(call("getSleepTimer"))
        wait(1.5)
        assertEquals(true, call("isPlaying"))
    }

    private fun waitFor(done: () -> Boolean) {
        // Polls for about five seconds (250 × 20 ms) and returns without failing if the condition
        // never holds; the assertions after it catch that case.
        for (i in 0 until 250) if (!done()) Thread.sleep(20)
    }

    /**
     * Waits until at least the given number of bytes is cached for url, then returns the actual
     * count, which can be larger; with 0 it reads the count at once.
     */
    private fun cachedBytes(url: String, bytes: Long): Long {
        waitFor { TrackPlayerPlaybackService.cache!!.getCachedBytes(url, 0, -1) >= bytes }
        return TrackPlayerPlaybackService.cache!!.getCachedBytes(url, 0, -1)
    }

    @Test
    fun preloadAndThePreloadWindowFillTheCacheThatPlaybackReadsFrom() {
        // A WAV of n seconds is 44 + 8000·n bytes, so a.wav (two seconds) is 16044 bytes and b.wav
        // and c.wav are 8044 each.
        val server = TestServer(mapOf("/a.wav" to File(two).readBytes(), "/b.wav" to File(one).readBytes(), "/c.wav" to File(one).readBytes()))
        val (a, b, c) = listOf("/a.wav", "/b.wav", "/c.wav").map(server::url)
        call("setupPlayer", """{"cache": {"preloading": {"window": 1}}}""")
        // The preload fills the cache before any queue exists.
        call("preload", """{"url": {"uri": "$a"}}""", "1")
        assertEquals(16044L, cachedBytes(a, 16044))
        call("setMediaItems", """[{"url": "$a"}, {"url": "$b"}, {"url": "$c"}]""", "0")
        // a is fully cached from the preload, so 2 s are cached as soon as the queue is set.
        assertEquals(2.0, (call("getProgress") as ReadableMap).getDouble("cached"), 0.0)
        // A window of 1 preloads the item after the active one, b.
        assertEquals(8044L, cachedBytes(b, 8044))
        // a was fetched only once, by the preload, so playback read it from the cache; c, outside
        // the window, was not requested.
        assertEquals(listOf("/a.wav", "/b.wav"), server.requests.map { it.requestURI.path })
        server.stop()
    }

    @Test
    fun cancelPreloadStopsPartWay() {
        // Each 1000-byte piece is followed by a 50 ms pause, so the 16044-byte file takes 17
        // pieces, near 850 ms, which leaves time to cancel part way.
        val server = TestServer(mapOf("/a.wav" to File(two).readBytes()), pieceDelayMs = 50)
        val url = server.url("/a.wav")
        call("setupPlayer", """{"cache": {}}""")
        call("preload", """{"url": "$url"}""", "1")
        // Waits until the download has begun.
        cachedBytes(url, 1)
        call("cancelPreload", """{"url": "$url"}""")
        Thread.sleep(200)
        // Cached size once the cancel has settled; 300 ms later it must not have grown and must be
        // short of the whole file.
        val cached = cachedBytes(url, 0)
        Thread.sleep(300)
        assertTrue(cached < 16044)
        assertEquals(cached, cachedBytes(url, 0))
        server.stop()
    }

    @Test
    fun progressIsPostedWhilePlayingWithTheLatestHeaders() {
        val server = TestServer(emptyMap())
        // Progress is posted every second while playing, with a header that can be replaced later.
        call("setupPlayer", """{"progressSync": {"intervalSeconds": 1, "http": {"url": "${server.url("/sync")}", "headers": {"X-Token": "a"}}}}""")
        call("setMediaItem", """{"id": "a", "url": "$two"}""")
        call("play")
        wait(1.1)
        // The post is sent off the test thread, so the test polls before reading it.
        waitFor { server.requests.size == 1 }
        val body = JSONObject(server.requests[0].getAttribute("body") as String)
        // The body carries id, url, position and duration, here at the 1 s mark of the two-second
        // item.
        assertEquals("a file://$two 1 2", listOf("id", "url", "position", "duration").joinToString(" ") { body.getString(it) })
        assertEquals("a", server.requests[0].requestHeaders.getFirst("X-Token"))
        call("pause")
        wait(1.5)
        // The new header applies to posts sent after this call.
        call("updateProgressSyncHeaders", """{"X-Token": "b"}""")
        call("seekTo", "0")
        call("play")
        wait(1.1)
        waitFor { server.requests.size == 2 }
        // Exactly two requests means nothing was posted during the 1.5 s pause.
        assertEquals(2, server.requests.size)
        assertEquals("b", server.requests[1].requestHeaders.getFirst("X-Token"))
        server.stop()
    }

    /**
     * Idles the main looper so the asynchronous connection completes before the test blocks on the
     * future.
     */
    private fun <T> connected(future: ListenableFuture<T>): T {
        shadowOf(Looper.getMainLooper()).idle()
        return future.get()
    }

    /**
     * Points controllers and browsers at the playback service that Host registered for binding.
     */
    private val token get() = SessionToken(host.context, ComponentName(host.context, TrackPlayerPlaybackService::class.java))

    @Test
    fun remoteControlsGetTheOfferedCommandsAndIntervals() {
        setUpQueue()
        call("setCommands", """{"capabilities": ["playPause", "skipForward"], "forwardInterval": 1}""")
        val remote = connected(MediaController.Builder(host.context, token).buildAsync())
        // playPause maps to PLAY_PAUSE and skipForward to SEEK_FORWARD; CHANGE_MEDIA_ITEMS is
        // available though not listed, while SEEK_TO_NEXT and STOP are not.
        val commands = listOf(Player.COMMAND_PLAY_PAUSE, Player.COMMAND_SEEK_FORWARD, Player.COMMAND_CHANGE_MEDIA_ITEMS, Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_STOP)
        assertEquals(listOf(true, true, true, false, false), commands.map(remote::isCommandAvailable))
        // forwardInterval 1 makes seekForward move one second.
        remote.seekForward()
        assertEquals(1.0, position(), 0.0)
    }

    @Test
    fun remoteCommandsHandledByJsBecomeEvents() {
        setUpQueue()
        call("setCommands", """{"handling": "js"}""")
        val remote = connected(MediaController.Builder(host.context, token).buildAsync())
        // With js handling, the command is not applied; it becomes an event whose payload names
        // the command.
        remote.play()
        assertEquals(false, call("isPlaying"))
        assertEquals(mapOf("command" to "playPause"), (host.events.last().second as ReadableMap).toHashMap())
        // Hybrid handles commands natively except those listed in perCommandHandling, here seek.
        call("setCommands", """{"handling": "hybrid", "perCommandHandling": {"seek": "js"}}""")
        remote.seekTo(1500)
        // The controller seeks in milliseconds and the event reports seconds: 1500 becomes 1.5.
        assertEquals(mapOf("command" to "seek", "position" to 1.5), (host.events.last().second as ReadableMap).toHashMap())
        assertEquals(0.0, position(), 0.0)
        // play is not listed in perCommandHandling, so it is applied natively.
        remote.play()
        assertEquals(true, call("isPlaying"))
    }

    @Test
    fun aBrowserBrowsesTheTreeAndPlaysAnItemById() {
        call("setupPlayer", "{}")
        call("setBrowseTree", """[{"id": "books", "title": "Books", "items": [{"id": "a", "url": "$one", "title": "A"}]}]""")
        // Records the parent ids whose children the service reports as changed.
        val changed = mutableListOf<String>()
        val browser = connected(MediaBrowser.Builder(host.context, token).setListener(object : MediaBrowser.Listener {
            override fun onChildrenChanged(browser: MediaBrowser, parentId: String, itemCount: Int, params: MediaLibraryService.LibraryParams?) {
                changed.add(parentId)
            }
        }).buildAsync())
        val root = browser.getLibraryRoot(null).get().value!!
        val books = browser.getChildren(root.mediaId, 0, 10, null).get().value!!.single()
        assertEquals(listOf("books", "Books", true), listOf(books.mediaId, books.mediaMetadata.title, books.mediaMetadata.isBrowsable))
        val item = browser.getChildren("books", 0, 10, null).get().value!!.single()
        assertEquals(listOf("a", true), listOf(item.mediaId, item.mediaMetadata.isPlayable))
        // Only a media id is sent; the service resolves it to the tree item, whose url then shows
        // as the active item.
        browser.setMediaItem(MediaItem.Builder().setMediaId("a").build())
        browser.prepare()
        browser.play()
        assertEquals("file://$one", (call("getActiveMediaItem") as ReadableMap).getString("url"))
        assertEquals(true, call("isPlaying"))
        // Replacing the tree notifies once, for the root.
        call("setBrowseTree", """[{"id": "news", "title": "News", "items": []}]""")
        assertEquals(listOf(root.mediaId), changed)
        assertEquals("news", browser.getChildren(root.mediaId, 0, 10, null).get().value!!.single().mediaId)
    }

    @Test
    fun setupSettingsTakeEffectInThePlayerAndItsNotification() {
        setUpQueue("""{"contentType": "speech", "android": {"skipSilenceEnabled": true, "notification": {"channelId": "talks", "channelName": "Talks"}}}""")
        // Reaches the ExoPlayer inside the session's RemoteControls wrapper to read the applied
        // settings directly.
        val player = (host.service.get().sessions.single().player as RemoteControls).player as ExoPlayer
        assertEquals(listOf(C.AUDIO_CONTENT_TYPE_SPEECH, true), listOf(player.audioAttributes.contentType, player.skipSilenceEnabled))
        assertEquals("Talks", host.context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("talks").name)
        // The first pass runs with the default setup, which pauses on a noisy broadcast; the end
        // of that pass sets up with handleAudioBecomingNoisy false, so in the second pass playback
        // must continue.
        for (handlesNoisy in listOf(true, false)) {
            call("play")
            host.context.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            // The broadcast is delivered on the main looper, so it is idled before checking.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(!handlesNoisy, call("isPlaying"))
            call("destroy")
            setUpQueue("""{"handleAudioBecomingNoisy": false}""")
        }
    }
}
