/*
 * Declares every call the React Native module offers to JS, left abstract for the module class:
 * setup and config updates, transport, queue editing, state getters, setters, preloading and
 * cache, the sleep timer, and listener bookkeeping. Numeric arguments, indices included, are typed
 * Double because JS numbers reach native code as doubles.
 */
package com.norrivo.trackplayer

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

abstract class TrackPlayerSpec(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    abstract fun setupPlayer(map: ReadableMap)
    abstract fun updateProgressSyncHeaders(headers: ReadableMap)
    abstract fun setCommands(commands: ReadableMap)
    abstract fun setBrowseTree(categories: ReadableArray)
    abstract fun destroy()
    abstract fun play()
    abstract fun pause()
    abstract fun stop()
    abstract fun retry()
    /**
     * These values are in seconds, unlike the service's seek_to command, which takes milliseconds.
     */
    abstract fun seekTo(positionSeconds: Double)
    abstract fun seekBy(offsetSeconds: Double)
    abstract fun skipToNext()
    abstract fun skipToPrevious()
    abstract fun skipToIndex(index: Double)
    abstract fun setMediaItem(map: ReadableMap)
    abstract fun setMediaItems(data: ReadableArray, startIndex: Double)
    abstract fun addMediaItem(map: ReadableMap)
    abstract fun addMediaItems(data: ReadableArray)
    abstract fun insertMediaItem(index: Double, map: ReadableMap)
    abstract fun insertMediaItems(index: Double, data: ReadableArray)
    abstract fun replaceMediaItem(index: Double, map: ReadableMap)
    abstract fun removeMediaItem(index: Double)
    abstract fun removeMediaItems(fromIndex: Double, toIndex: Double)
    abstract fun moveMediaItem(fromIndex: Double, toIndex: Double)
    abstract fun clear()
    abstract fun updateMetadata(index: Double, metadata: ReadableMap)
    abstract fun getPlaybackState(): String
    abstract fun getProgress(): WritableMap
    abstract fun getActiveMediaItem(): WritableMap?
    abstract fun getActiveMediaItemIndex(): Double?
    abstract fun getQueue(): WritableArray
    abstract fun isPlaying(): Boolean
    abstract fun getVolume(): Double
    abstract fun getPlaybackSpeed(): Double
    abstract fun getRepeatMode(): String
    abstract fun isShuffleEnabled(): Boolean
    abstract fun getSleepTimer(): WritableMap?
    abstract fun cancelSleepTimer()
    abstract fun setPlaybackSpeed(speed: Double)
    abstract fun setVolume(volume: Double)
    abstract fun setRepeatMode(mode: String)
    abstract fun setShuffleEnabled(enabled: Boolean)
    /**
     * priority has no counterpart in Preloader.preload, which takes only a URI.
     */
    abstract fun preload(item: ReadableMap, priority: Double)
    abstract fun cancelPreload(item: ReadableMap)
    abstract fun clearCache()
    /**
     * addListener and removeListeners are the pair that React Native's NativeEventEmitter calls on
     * a module that emits events.
     */
    abstract fun addListener(eventType: String?)
    abstract fun removeListeners(count: Double)
    abstract fun sleepAfterTime(seconds: Double, fadeOutSeconds: Double)
    abstract fun sleepAfterMediaItemAtIndex(index: Double)
}
