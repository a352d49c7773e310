/*
 * Exercises the LocalAudioCache module through Host against a local TestServer that serves a
 * 1000-byte audio file and a 10-byte image. Files land in a fixed folder under external storage,
 * which the module writes only after Host grants all-files access. Tests that expect success grant
 * it first, and one checks that without it nothing is downloaded.
 */
package com.teltetix.audio

import android.os.Environment
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import example.Host
import example.TestServer
import java.io.File
import java.util.concurrent.ExecutionException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalAudioCacheModuleTest {
    private val host = Host()
    private val server = TestServer(mapOf("/a.mp3" to ByteArray(1000) { 1 }, "/cover.png" to ByteArray(10)))
    /**
     * The fixed folder the module writes audio to; images go to a sibling folder.
     */
    private val cacheDir = File(Environment.getExternalStorageDirectory(), "元气听书/.audio_cache")

    /**
     * Frees the server's port after each test.
     */
    @After
    fun stopServer() = server.stop()

    private fun call(method: String, vararg args: String) = host.call("""["LocalAudioCache", "$method"${args.joinToString("") { ", $it" }}]""")

    @Test
    fun downloadsAudioOnceThenFindsSizesAndDeletesIt() {
        host.call("""["grantAllFilesAccess"]""")
        // The id 12.9 reaches the module as a Double, and the file is named 12.mp3, so the
        // fraction is dropped.
        val path = call("cacheAudio", "12.9", "\"${server.url("/a.mp3")}\"")
        assertEquals("file://${cacheDir.path}/12.mp3", path)
        assertEquals(path, call("cacheAudio", "12", "\"${server.url("/a.mp3")}\""))
        // The second cacheAudio for id 12 returns the cached path without downloading again.
        assertEquals(1, server.requests.size)
        assertEquals(path, call("getCachedAudioPath", "12"))
        assertEquals(1000.0, call("getAudioCacheSizeBytes"))
        assertEquals(1, call("deleteAudioCache", "[12]", "[]"))
        assertNull(call("getCachedAudioPath", "12"))
        call("cacheAudio", "13", "\"${server.url("/a.mp3")}\"")
        assertEquals(1, call("deleteAudioCache", "[]", "[\"file://${cacheDir.path}/13.mp3\"]"))
        call("cacheAudio", "14", "\"${server.url("/a.mp3")}\"")
        assertEquals(true, call("clearAudioCache"))
        assertEquals(0.0, call("getAudioCacheSizeBytes"))
    }

    @Test
    fun aFailedDownloadRejectsAndLeavesNoFile() {
        // Without all-files access the call rejects before any request is made.
        assertThrows(ExecutionException::class.java) { call("cacheAudio", "1", "\"${server.url("/a.mp3")}\"") }
        assertEquals(0, server.requests.size)
        host.call("""["grantAllFilesAccess"]""")
        val error = assertThrows(ExecutionException::class.java) { call("cacheAudio", "1", "\"${server.url("/missing.mp3")}\"") }
        // Host turns a rejection's code into the message of the exception's cause.
        assertEquals("LOCAL_AUDIO_CACHE_DOWNLOAD_FAILED", error.cause!!.message)
        // Apart from names beginning .write_, the folder is empty after the 404.
        assertEquals(emptyList<String>(), cacheDir.list()!!.filter { !it.startsWith(".write_") })
    }

    @Test
    fun deleteKeepsFilesOutsideTheCacheFolder() {
        host.call("""["grantAllFilesAccess"]""")
        val sibling = File(cacheDir.path + "_old", "1.mp3").apply { parentFile!!.mkdirs(); writeText("x") }
        // The sibling folder shares the cache folder's name as a prefix; neither its direct path
        // nor one reached through .. from inside the cache folder counts as cached, so 0 files are
        // deleted.
        assertEquals(0, call("deleteAudioCache", "[]", "[\"${sibling.path}\", \"${cacheDir.path}/../.audio_cache_old/1.mp3\"]"))
        assertTrue(sibling.exists())
    }

    @Test
    fun cachesAnImageUnderTheKeysMd5() {
        host.call("""["grantAllFilesAccess"]""")
        val path = call("cacheImage", "\"book/1\"", "\"${server.url("/cover.png")}\"")
        // Images go to .image_cache beside the audio folder, named by a 32-hex-digit string
        // derived from the key plus the .png of the url.
        assertEquals("file://${cacheDir.parent}/.image_cache/d3d24c848fde5058d27935cf6fcdc7d3.png", path)
    }

    @Test
    fun reportsTheCacheFolderAndItsPermission() {
        assertEquals(cacheDir.path, call("getPublicAudioCacheDirectory"))
        assertEquals(false, call("hasPublicAudioCachePermission"))
        host.call("""["grantAllFilesAccess"]""")
        assertEquals(true, call("hasPublicAudioCachePermission"))
        val status = (call("getPublicAudioCacheStatus") as ReadableMap).toHashMap()
        // sdkInt is the SDK Robolectric runs this test under; the folder does not exist yet
        // because nothing was written, but it is reported writable.
        assertEquals(mapOf("directory" to cacheDir.path, "sdkInt" to 35, "externalStorageManager" to true, "permissionGranted" to true,
            "directoryExists" to false, "directoryWritable" to true), status)
    }

    @Test
    fun opensTheAllFilesAccessSettings() {
        assertEquals(true, call("openPublicAudioCachePermissionSettings"))
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The intent opens the all-files-access screen for this app's package.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
        assertEquals("package:${RuntimeEnvironment.getApplication().packageName}", intent.dataString)
    }
}
