/*
 * Delivers printer state maps to Flutter's event channel, posting every send to the main looper so
 * emit can be called from the plugin's worker threads. The latest payload is kept and replayed
 * once to each new listener, so a screen that subscribes late still sees the current state.
 */
package com.example.aendlab.printer

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

class PrinterStateStreamHandler : EventChannel.StreamHandler {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The sink is null while nobody listens; emit then only updates lastPayload.
     */
    private var sink: EventChannel.EventSink? = null

    /**
     * 마지막으로 emit된 페이로드.
     * 새 listener 가 등록될 때 마지막 상태를 즉시 1회 replay 한다.
     */
    @Volatile
    private var lastPayload: Map<String, Any?>? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
        val payload = lastPayload
        if (payload != null) {
            mainHandler.post { events?.success(payload) }
        }
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    fun emit(state: String, mac: String? = null, message: String? = null) {
        val payload = mapOf("state" to state, "mac" to mac, "message" to message)
        lastPayload = payload
        // The sink is read when the posted task runs, so an event posted just before onCancel is
        // dropped.
        mainHandler.post { sink?.success(payload) }
    }
}
