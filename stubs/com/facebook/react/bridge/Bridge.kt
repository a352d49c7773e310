// Stand-in for React Native's bridge (com.facebook.react.bridge): its JS engine and JNI libraries
// don't run on the JVM. Only what the project and the example host call; maps and arrays are
// backed by plain Java maps and lists.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

enum class ReadableType { Null, Boolean, Number, String, Map, Array }

class Dynamic(private val value: Any?) {
    fun getType(): ReadableType = when (value) {
        null -> ReadableType.Null
        is Boolean -> ReadableType.Boolean
        is Number -> ReadableType.Number
        is String -> ReadableType.String
        is ReadableMap -> ReadableType.Map
        else -> ReadableType.Array
    }

    fun asString(): String? = value as String?
}

class ReadableMapKeySetIterator(private val keys: Iterator<String>) {
    fun hasNextKey() = keys.hasNext()
    fun nextKey() = keys.next()
}

open class ReadableMap(protected val values: MutableMap<String, Any?> = LinkedHashMap()) {
    fun hasKey(name: String) = values.containsKey(name)
    fun getString(name: String) = values[name] as? String
    fun getMap(name: String) = values[name] as? ReadableMap
    fun getArray(name: String) = values[name] as? ReadableArray
    fun getBoolean(name: String) = values.getValue(name) as Boolean
    fun getDouble(name: String) = (values.getValue(name) as Number).toDouble()
    fun getInt(name: String) = (values.getValue(name) as Number).toInt()
    fun getDynamic(name: String) = Dynamic(values[name])
    fun keySetIterator() = ReadableMapKeySetIterator(values.keys.iterator())
    fun toHashMap(): HashMap<String, Any?> = values.mapValuesTo(HashMap()) { plain(it.value) }
}

class WritableMap(values: MutableMap<String, Any?> = LinkedHashMap()) : ReadableMap(values) {
    fun putString(key: String, value: String?) { values[key] = value }
    fun putDouble(key: String, value: Double) { values[key] = value }
    fun putInt(key: String, value: Int) { values[key] = value }
    fun putBoolean(key: String, value: Boolean) { values[key] = value }
    fun putMap(key: String, value: ReadableMap?) { values[key] = value }
}

open class ReadableArray(protected val values: MutableList<Any?> = ArrayList()) {
    fun size() = values.size
    fun getMap(index: Int) = values[index] as? ReadableMap
    fun getString(index: Int) = values[index] as? String
    fun getDouble(index: Int) = (values[index] as Number).toDouble()
    fun toArrayList(): ArrayList<Any?> = values.mapTo(ArrayList(), ::plain)
}

class WritableArray(values: MutableList<Any?> = ArrayList()) : ReadableArray(values) {
    fun pushMap(map: ReadableMap?) { values.add(map) }
}

private fun plain(value: Any?): Any? = when (value) {
    is ReadableMap -> value.toHashMap()
    is ReadableArray -> value.toArrayList()
    else -> value
}

object Arguments {
    @JvmStatic fun createMap() = WritableMap()
    @JvmStatic fun createArray() = WritableArray()

    @JvmStatic fun makeNativeMap(map: Map<String, Any?>) = WritableMap(map.mapValuesTo(LinkedHashMap()) { native(it.value) })

    @JvmStatic fun makeNativeArray(list: List<Any?>) = WritableArray(list.mapTo(ArrayList(), ::native))

    @Suppress("UNCHECKED_CAST")
    private fun native(value: Any?): Any? = when (value) {
        is Map<*, *> -> makeNativeMap(value as Map<String, Any?>)
        is List<*> -> makeNativeArray(value)
        else -> value
    }
}

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, throwable: Throwable?)
}

/**
 * In this stub, emitDeviceEvent only passes the event name and data to jsEventHandler and drops
 * them while no handler is set; React Native instead sends them to JavaScript as a device event.
 */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    var jsEventHandler: ((String, Any?) -> Unit)? = null
    fun emitDeviceEvent(eventName: String, data: Any?) { jsEventHandler?.invoke(eventName, data) }
}

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)

interface NativeModule {
    fun getName(): String
}

/**
 * This stub ignores the context argument, while React Native's ReactContextBaseJavaModule keeps it
 * and returns it from getReactApplicationContext().
 */
abstract class ReactContextBaseJavaModule(@Suppress("UNUSED_PARAMETER") context: ReactApplicationContext) : NativeModule

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}
