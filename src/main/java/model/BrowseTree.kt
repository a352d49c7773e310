/*
 * A library tree of categories and their media items. It is saved as one JSON string in shared
 * preferences and parsed from a JS array. load returns an empty tree when nothing has been saved.
 */
package model

import android.content.Context
import androidx.core.content.edit
import com.facebook.react.bridge.ReadableArray
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class BrowseTree(val categories: List<Category>) {
    @Serializable
    data class Category(val id: String, val title: String?, val items: List<MediaItemSpec>)

    /**
     * Matches the media ID that MediaItemSpec.toMediaItem assigns: id, else url, else an empty
     * string.
     */
    fun find(mediaId: String) = categories.flatMap { it.items }.find { (it.id ?: it.url.orEmpty()) == mediaId }

    fun store(context: Context) {
        context.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE).edit {
            putString("browse_tree", Json.encodeToString(serializer(), this@BrowseTree))
        }
    }

    companion object {
        fun load(context: Context) = context.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE).getString("browse_tree", null)
            ?.let { Json.decodeFromString(serializer(), it) } ?: BrowseTree(emptyList())

        /**
         * Null entries are skipped, a missing id becomes an empty string, and a missing items
         * array becomes an empty list.
         */
        fun parse(categories: ReadableArray) = BrowseTree(
            (0 until categories.size()).mapNotNull { categories.getMap(it) }.map { category ->
                val items = category.getArray("items")
                Category(
                    category.getString("id").orEmpty(),
                    category.getString("title"),
                    (0 until (items?.size() ?: 0)).mapNotNull { items?.getMap(it)?.let(MediaItemSpec::fromMap) },
                )
            },
        )
    }
}
