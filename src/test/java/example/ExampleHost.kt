/*
 * Runs the TrackPlayer and LocalAudioCache native modules inside Robolectric with no JS side. Host
 * turns each JSON line, such as ["TrackPlayer", "play"], into a reflective call on the module's
 * @ReactMethod, converts arguments to bridge types, waits for any promise and records emitted
 * events. Host also starts the playback service and registers it for binding; after every call it
 * idles the main looper and restarts the service if it stopped itself. ExampleHost replays a file
 * of such lines with printing on; wavFile makes silent WAV inputs and TestServer serves bytes over
 * local HTTP while recording requests.
 */
package example

import android.app.AppOpsManager
import android.content.ComponentName
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.norrivo.trackplayer.TrackPlayerPackage
import com.norrivo.trackplayer.TrackPlayerPlaybackService
import com.teltetix.audio.LocalAudioCachePackage
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** The example host (README): runs the file of calls named by -Dcalls. */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val host = Host(::println)
        // Blank lines are skipped; a rejection (ExecutionException) was already printed by invoke,
        // so only other failures are printed here, and either way the run goes on.
        File(System.getProperty("calls")).forEachLine { line ->
            if (line.isNotBlank()) runCatching { host.call(line) }.onFailure { if (it !is ExecutionException) println("error $it") }
        }
    }
}

class Host(private val print: (String) -> Unit = {}) {
    // Filled by the event handler and read by tests while calls may still add to it; copy-on-write
    // lets readers iterate without conflicts.
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication()).apply {
        jsEventHandler = { name, data ->
            events.add(name to data)
            print("event $name ${json(data)}")
        }
    }
    // Modules are keyed by getName(), which is the first element of each call line.
    val modules = (TrackPlayerPackage().createNativeModules(context) + LocalAudioCachePackage().createNativeModules(context))
        .associateBy { it.getName() }
    // Replaced by call whenever the service stops itself.
    var service = startService()

    init {
        // Gives external storage a directory; all-files access starts at the default mode, which
        // the modules treat as not granted until grantAllFilesAccess.
        ShadowEnvironment.addExternalDir("sdcard")
        allFilesAccess(AppOpsManager.MODE_DEFAULT)
    }

    fun allFilesAccess(mode: Int) = shadowOf(context.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName, mode)

    private fun startService() = Robolectric.buildService(TrackPlayerPlaybackService::class.java).create().also {
        // Binding to the service's component returns this instance's binder, so MediaController
        // and MediaBrowser connect to it.
        shadowOf(RuntimeEnvironment.getApplication())
            .setComponentNameAndServiceForBindService(ComponentName(context, TrackPlayerPlaybackService::class.java), it.get().onBind(null))
    }

    fun call(line: String): Any? {
        val call = JSONArray(line)
        // Every element after the first is converted to plain Kotlin values; for module calls the
        // first of these is the method name.
        val args = (1 until call.length()).map { plain(call.get(it)) }
        val result = when (call.getString(0)) {
            "wait" -> repeat((call.getDouble(1) * 20).toInt()) {
                Thread.sleep(50) // for the modules' own threads
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            }
            "grantAllFilesAccess" -> allFilesAccess(AppOpsManager.MODE_ALLOWED)
            else -> invoke(call.getString(0), args[0] as String, args.drop(1))
        }
        // Runs whatever the call posted to the main looper before the result is returned.
        shadowOf(Looper.getMainLooper()).idle()
        // A service that stopped itself is destroyed and replaced, so later calls and connections
        // reach a live one.
        if (shadowOf(service.get()).isStoppedBySelf) service.destroy().also { service = startService() }
        return result
    }

    private fun invoke(moduleName: String, methodName: String, args: List<Any?>): Any? {
        val module = modules.getValue(moduleName)
        // Takes the first public @ReactMethod with that name; overloads are not told apart.
        val method = module.javaClass.methods.first { it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) }
        val promise = CompletableFuture<Any?>()
        val values = args.iterator()
        // Values are consumed in parameter order, skipping the Promise, and converted by declared
        // type; Double::class.java is the primitive double, so whole JSON numbers, parsed as
        // Integer, are widened.
        val parameters = method.parameterTypes.map { type ->
            when (type) {
                Promise::class.java -> object : Promise {
                    override fun resolve(value: Any?) { promise.complete(value) }
                    // The reject code becomes the exception's message, which callers read through
                    // the ExecutionException's cause.
                    override fun reject(code: String, throwable: Throwable?) { promise.completeExceptionally(IllegalStateException(code, throwable)) }
                }
                ReadableMap::class.java -> Arguments.makeNativeMap(values.next() as Map<String, Any?>)
                ReadableArray::class.java -> Arguments.makeNativeArray(values.next() as List<Any?>)
                Double::class.java -> (values.next() as Number).toDouble()
                else -> values.next()
            }
        }
        val returned = method.invoke(module, *parameters.toTypedArray())
        if (method.returnType != Void.TYPE) print("$moduleName.$methodName -> ${json(returned)}")
        // Methods without a Promise return directly; promise methods block for up to 30 s, and a
        // rejection or timeout is printed and rethrown.
        if (Promise::class.java !in method.parameterTypes) return returned
        return try {
            promise.get(30, TimeUnit.SECONDS).also { print("$moduleName.$methodName resolved ${json(it)}") }
        } catch (e: Exception) {
            print("$moduleName.$methodName rejected ${e.cause?.message}: ${e.cause?.cause}")
            throw e
        }
    }

    private fun plain(value: Any?): Any? = when (value) {
        // Maps JSON null to Kotlin null and turns JSON objects and arrays into Map and List
        // recursively, which the bridge conversions in invoke expect.
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
    }

    // Bridge maps and arrays are unwrapped to Java collections so JSONObject.wrap can print them.
    private fun json(value: Any?) = JSONObject.wrap(
        when (value) {
            is ReadableMap -> value.toHashMap()
            is ReadableArray -> value.toArrayList()
            else -> value
        },
    )
}

fun wavFile(seconds: Double): File {
    // 8000 one-byte mono samples per second: 1.0 s gives 8000 samples and an 8044-byte file.
    val samples = (seconds * 8000).toInt()
    // Standard 44-byte WAV header: RIFF size 36 + data, a 16-byte fmt chunk, PCM format 1, one
    // channel, 8000 Hz, byte rate 8000, block align 1, 8 bits, then the data size.
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + samples)
        .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
        .put("data".toByteArray()).putInt(samples)
    // A sample value of 128 is silence in unsigned 8-bit PCM.
    return File.createTempFile("track", ".wav").apply { writeBytes(header.array() + ByteArray(samples) { 128.toByte() }) }
}

class TestServer(private val files: Map<String, ByteArray>, private val pieceDelayMs: Long = 0) {
    val requests = CopyOnWriteArrayList<HttpExchange>()
    /**
     * Port 0 lets the system pick a free port; url reads it back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.setAttribute("body", exchange.requestBody.readBytes().decodeToString())
            requests.add(exchange)
            val body = files[exchange.requestURI.path]
            // Unknown paths get a 404 with length -1, meaning no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out ->
                body?.asList()?.chunked(1000)?.forEach {
                    out.write(it.toByteArray())
                    out.flush()
                    Thread.sleep(pieceDelayMs)
                }
            }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * Stops at once, without waiting for exchanges in progress.
     */
    fun stop() = server.stop(0)
}
