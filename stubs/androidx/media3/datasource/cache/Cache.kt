// Stand-in for media3's cache classes (androidx.media3 is not served here): SimpleCache keeps each
// key's bytes, from position 0, in a file under the cache's folder, with the key and its content
// length beside it; CacheDataSource reads through it; CacheWriter fills it.
package androidx.media3.datasource.cache

import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InterruptedIOException
import java.security.MessageDigest

class LeastRecentlyUsedCacheEvictor(internal val maxBytes: Long)

class ContentMetadata internal constructor(private val contentLength: Long) {
    companion object {
        @JvmStatic fun getContentLength(contentMetadata: ContentMetadata) = contentMetadata.contentLength
    }
}

/**
 * This stub takes no lock on the folder, so two instances can share it. Media3's SimpleCache
 * refuses a folder that another instance is still using until that instance is released, and its
 * release() here does nothing.
 */
class SimpleCache(private val cacheDir: File, private val evictor: LeastRecentlyUsedCacheEvictor) {
    init {
        cacheDir.mkdirs()
    }

    val keys: Set<String>
        get() = cacheDir.listFiles { file -> file.name.endsWith(".meta") }!!.mapTo(HashSet()) { it.readText().substringAfter('\n') }

    internal fun dataFile(key: String) =
        File(cacheDir, MessageDigest.getInstance("SHA-1").digest(key.toByteArray()).joinToString("") { "%02x".format(it) })

    private fun metaFile(key: String) = File(dataFile(key).path + ".meta")

    fun getContentMetadata(key: String) =
        ContentMetadata(metaFile(key).takeIf { it.exists() }?.readText()?.substringBefore('\n')?.toLong() ?: C.LENGTH_UNSET)

    fun getCachedBytes(key: String, position: Long, length: Long): Long {
        val cached = dataFile(key).length() - position
        return maxOf(0, if (length == C.LENGTH_UNSET) cached else minOf(cached, length))
    }

    fun removeResource(key: String) {
        dataFile(key).delete()
        metaFile(key).delete()
    }

    internal fun setContentLength(key: String, length: Long) = metaFile(key).writeText("$length\n$key")

    /**
     * Eviction in this stub runs only when a write is closed, and it ranks files by last
     * modification. Media3's least-recently-used evictor ranks entries by when they were last
     * touched.
     */
    internal fun evict() {
        val files = cacheDir.listFiles { file -> !file.name.endsWith(".meta") }!!.sortedBy { it.lastModified() }
        var total = files.sumOf { it.length() }
        for (file in files) {
            if (total <= evictor.maxBytes) break
            total -= file.length()
            file.delete()
            File(file.path + ".meta").delete()
        }
    }

    fun release() {}
}

class CacheDataSource(private val cache: SimpleCache, private val upstream: DataSource) : DataSource {
    class Factory : DataSource.Factory {
        private lateinit var cache: SimpleCache
        private lateinit var upstreamFactory: DataSource.Factory

        fun setCache(cache: SimpleCache) = apply { this.cache = cache }

        fun setUpstreamDataSourceFactory(upstreamFactory: DataSource.Factory) = apply { this.upstreamFactory = upstreamFactory }

        override fun createDataSource() = CacheDataSource(cache, upstreamFactory.createDataSource())
    }

    private var cached: FileInputStream? = null
    private var output: FileOutputStream? = null

    override fun open(dataSpec: DataSpec): Long {
        val key = dataSpec.uri.toString()
        val file = cache.dataFile(key)
        val length = ContentMetadata.getContentLength(cache.getContentMetadata(key))
        if (length != C.LENGTH_UNSET && file.length() == length) {
            cached = FileInputStream(file)
            return length
        }
        val upstreamLength = upstream.open(dataSpec)
        cache.setContentLength(key, upstreamLength)
        output = FileOutputStream(file)
        return upstreamLength
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        cached?.let { return it.read(buffer, offset, length) }
        val read = upstream.read(buffer, offset, length)
        if (read > 0) output!!.write(buffer, offset, read)
        return read
    }

    override fun close() {
        cached?.close()
        cached = null
        output?.let {
            it.close()
            cache.evict()
        }
        output = null
        upstream.close()
    }
}

/**
 * The progress listener is never called in this stub, while media3's CacheWriter reports progress
 * to it.
 */
class CacheWriter(
    private val dataSource: CacheDataSource,
    private val dataSpec: DataSpec,
    temporaryBuffer: ByteArray?,
    @Suppress("UNUSED_PARAMETER") progressListener: ProgressListener?,
) {
    fun interface ProgressListener {
        fun onProgress(requestLength: Long, bytesCached: Long, newBytesCached: Long)
    }

    private val buffer = temporaryBuffer ?: ByteArray(128 * 1024)

    @Volatile private var isCanceled = false

    /** Blocks until the whole content is cached; throws InterruptedIOException once canceled. */
    fun cache() {
        try {
            dataSource.open(dataSpec)
            while (dataSource.read(buffer, 0, buffer.size) != C.RESULT_END_OF_INPUT) {
                if (isCanceled) throw InterruptedIOException()
            }
        } finally {
            dataSource.close()
        }
    }

    fun cancel() {
        isCanceled = true
    }
}
