// Stand-in for media3's DefaultMediaSourceFactory (androidx.media3 is not served here): it hands the
// player the data source factory that it loads media through.
package androidx.media3.exoplayer.source

import androidx.media3.datasource.DataSource

class DefaultMediaSourceFactory(internal val dataSourceFactory: DataSource.Factory)
