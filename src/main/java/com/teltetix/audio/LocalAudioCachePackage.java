/*
 * Registers a single LocalAudioCacheModule with React Native, built with the application context
 * passed in.
 */
package com.teltetix.audio;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactPackage;

import java.util.Collections;
import java.util.List;

public final class LocalAudioCachePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new LocalAudioCacheModule(reactContext));
    }
}
