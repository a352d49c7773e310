package events

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap

/** An event for JS: its class name is the event's name, [toWritableMap] its body. */
interface Event {
    fun toWritableMap(): WritableMap
}

object Events {
    /**
     * The event name is the class's simple name, so renaming an event class changes what JS must
     * listen for.
     */
    fun emit(context: ReactApplicationContext, event: Event) = context.emitDeviceEvent(event.javaClass.simpleName, event.toWritableMap())
}
