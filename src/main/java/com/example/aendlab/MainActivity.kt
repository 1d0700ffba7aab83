/*
 * Hosts the Flutter screen and, after the default engine setup, binds the printer bridge's method
 * and event channels to that engine.
 */
package com.example.aendlab

import com.example.aendlab.printer.PrinterPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        PrinterPlugin.register(flutterEngine, this)
    }
}
