/*
 * Replays a JSON-lines script against MainActivity under Robolectric, printing each answer, state
 * event and page of paper. main hands the script path to the Session test by system property.
 * Session builds one DartSide, subscribes to the state stream, and applies each line as a pairing,
 * a Bluetooth switch or a method call. DartSide sends calls through the stub messenger and waits
 * for their answers by idling the main looper.
 */
package com.example.aendlab.example

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Looper
import com.example.aendlab.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.system.exitProcess

/**
 * Plays the Dart side of the app: starts MainActivity under Robolectric (Android here), then sends
 * the calls of a JSON-lines file through the Flutter stand-in's messenger.
 */
fun main(args: Array<String>) {
    // JUnit creates Session itself, so the path travels by system property; without an argument
    // example/calls.jsonl is used.
    System.setProperty("calls", args.firstOrNull() ?: "example/calls.jsonl")
    val result = JUnitCore.runClasses(Session::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** The Dart side of one started app: its method calls and what it hears on the state stream. */
class DartSide(private val echo: Boolean = false) {
    val activity: MainActivity
    val messenger get() = activity.flutterEngine.dartExecutor.binaryMessenger
    val events = mutableListOf<Any?>()
    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * setBondedDevices replaces the adapter's whole bonded set, so pair passes every device paired
     * so far, not just the new one.
     */
    private val paired = mutableSetOf<BluetoothDevice>()

    init {
        // The user has Bluetooth on and allowed the app to use it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun listen() = messenger.listen("aendlab/printer/state", null, EventChannel.EventSink { event ->
        events.add(event)
        if (echo) println("  event: $event")
    })

    fun pair(name: String, mac: String) {
        // Throws IllegalArgumentException unless mac is a valid upper-case, colon-separated
        // address.
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        paired.add(device)
        shadowOf(adapter).setBondedDevices(paired)
    }

    /** Sends a method call and waits for its answer. */
    fun call(method: String, args: Map<String, Any?>? = null): String = await(send(method, args))

    /** Sends a method call; its answer arrives in the returned reference. */
    fun send(method: String, args: Map<String, Any?>? = null): AtomicReference<String> {
        // Stays null until a callback sets a text such as "success: true"; tests compare these
        // strings.
        val answer = AtomicReference<String>()
        messenger.invokeMethod("aendlab/printer", method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { answer.set("success: $result") }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer.set("error $errorCode: $errorMessage")
            }
            override fun notImplemented() { answer.set("notImplemented") }
        })
        return answer
    }

    /** Waits for a sent call's answer, letting the main looper run meanwhile. */
    fun await(answer: AtomicReference<String>): String {
        // The answer may come from a task posted to the main looper or from another thread, so
        // each round drains the looper and then sleeps briefly.
        while (answer.get() == null) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // A final drain runs tasks posted alongside the answer, such as state events, before the
        // caller reads them.
        shadowOf(Looper.getMainLooper()).idle()
        return answer.get()
    }

    /** What the printer replacement put on paper, per printer. */
    fun paper(): Map<String, String> = activity.filesDir.listFiles { f -> f.name.endsWith(".paper") }!!
        .associate { it.name to it.readText() }
}

@RunWith(RobolectricTestRunner::class)
class Session {
    @Test
    fun run() {
        val dart = DartSide(echo = true)
        dart.listen()
        File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }.forEach { line ->
            val call = JSONObject(line)
            println("> $line")
            when {
                call.has("pair") -> call.getJSONObject("pair").let { dart.pair(it.getString("name"), it.getString("mac")) }
                call.has("bluetooth") -> shadowOf(dart.adapter).setEnabled(call.getBoolean("bluetooth"))
                else -> {
                    val args = call.optJSONObject("args")
                    // Values stay raw JSON, so nested objects remain JSONObject and null becomes
                    // JSONObject.NULL; a line without args sends a null map.
                    val map = args?.keys()?.asSequence()?.associateWith { args.get(it) }
                    println("  " + dart.call(call.getString("method"), map))
                }
            }
        }
        dart.paper().forEach { (name, text) -> println("--- paper $name ---\n$text") }
    }
}
