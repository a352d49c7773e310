/*
 * Builds the React module after storing the React context on the playback service's companion,
 * which RemoteControls uses to reach JS.
 */
package com.norrivo.trackplayer

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactPackage

class TrackPlayerPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(TrackPlayerModule(reactContext.also { TrackPlayerPlaybackService.reactContext = it }))
}
