// Stand-in for media3's datasource classes (androidx.media3 is not served here): DataSource,
// DataSpec, DataSourceException and DefaultDataSource, which reads file: and http(s): URIs.
package androidx.media3.datasource

import android.content.Context
import android.net.Uri
import androidx.media3.common.PlaybackException
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

interface DataSource {
    fun interface Factory {
        fun createDataSource(): DataSource
    }

    fun open(dataSpec: DataSpec): Long

    fun read(buffer: ByteArray, offset: Int, length: Int): Int

    fun close()
}

class DataSpec(@JvmField val uri: Uri)

class DataSourceException(message: String?, cause: Throwable?, @JvmField val reason: Int) : IOException(message, cause)

class DefaultDataSource(@Suppress("UNUSED_PARAMETER") context: Context) : DataSource {
    class Factory(private val context: Context) : DataSource.Factory {
        override fun createDataSource() = DefaultDataSource(context)
    }

    private var input: InputStream? = null

    override fun open(dataSpec: DataSpec): Long {
        val uri = dataSpec.uri
        try {
            if (uri.scheme == "http" || uri.scheme == "https") {
                val connection = URL(uri.toString()).openConnection() as HttpURLConnection
                if (connection.responseCode !in 200..299) {
                    throw DataSourceException("Response code: ${connection.responseCode}", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
                }
                input = connection.inputStream
                return connection.contentLengthLong
            }
            // Only file: and http(s): URIs are read in this stub, and any other scheme throws.
            // Media3's DefaultDataSource also opens content:, asset:, data: and raw resource URIs,
            // and it reads a URI with no scheme as a file.
            if (uri.scheme != "file") throw DataSourceException("Unsupported URI: $uri", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
            input = FileInputStream(uri.path)
            return File(uri.path!!).length()
        } catch (e: FileNotFoundException) {
            throw DataSourceException(e.message, e, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND)
        } catch (e: DataSourceException) {
            throw e
        } catch (e: IOException) {
            throw DataSourceException(e.message, e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int) = input!!.read(buffer, offset, length)

    override fun close() {
        input?.close()
        input = null
    }
}
