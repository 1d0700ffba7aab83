/*
 * Bridges Flutter calls to a receipt printer through the BXL config loader and the JPOS POSPrinter
 * API; register creates one plugin and one stream handler for an engine and binds them to the two
 * channels. Dart requests reach onMethodCall and are dispatched by name: scan only lists already
 * bonded Bluetooth devices, connect writes a config entry under a logical name derived from the
 * MAC and then opens that device, and printRaw splits text into plain and barcode segments.
 * Connect and print run on new threads and answer their Result from there, while disconnect and
 * forgetPrinter run on the calling thread; all four hold printerLock while they use posPrinter.
 * State changes are pushed through the shared stream handler, and status and connectedMac record
 * the current connection so later calls can check it.
 */
package com.example.aendlab.printer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.util.Log
import com.bxl.config.editor.BXLConfigLoader
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import jpos.JposException
import jpos.POSPrinter
import jpos.POSPrinterConst
import jpos.config.JposEntry
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread

private const val TAG = "PrinterPlugin"

private const val METHOD_CHANNEL = "aendlab/printer"

private const val EVENT_CHANNEL = "aendlab/printer/state"

/**
 * Flutter ↔ Bixolon SDK 브리지.
 *
 * - MethodChannel `METHOD_CHANNEL` : startScan / connect / disconnect / forgetPrinter / printRaw / getStatus
 * - EventChannel  `EVENT_CHANNEL`  : 연결 상태 변화 push (PrinterState 구독)
 *
 * connect 와 printRaw 의 JPOS POSPrinter 호출은 백그라운드 스레드에서 실행한다.
 */
class PrinterPlugin private constructor(
    private val context: Context,
    private val streamHandler: PrinterStateStreamHandler
) : MethodChannel.MethodCallHandler {

    companion object {
        /**
         * The plugin and the event channel share one stream handler instance, so events the plugin
         * emits reach whichever Dart listener subscribes. Only the application context is kept,
         * not the activity.
         */
        fun register(flutterEngine: FlutterEngine, activity: Activity) {
            val streamHandler = PrinterStateStreamHandler()
            val plugin = PrinterPlugin(activity.applicationContext, streamHandler)
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, METHOD_CHANNEL)
                .setMethodCallHandler(plugin)
            EventChannel(flutterEngine.dartExecutor.binaryMessenger, EVENT_CHANNEL)
                .setStreamHandler(streamHandler)
        }
    }

    /**
     * Loads the saved device configuration. If opening fails for any reason, a new empty
     * configuration is created instead, so later addEntry calls have a file to work on.
     */
    private val bxlConfigLoader: BXLConfigLoader = BXLConfigLoader(context).also {
        try {
            it.openFile()
        } catch (e: Exception) {
            it.newFile()
        }
    }

    /**
     * One printer object serves every connection; connect reuses it by tearing down any previous
     * session before it opens a new logical name.
     */
    private val posPrinter: POSPrinter = POSPrinter(context)

    /**
     * Held by the connect and print workers, disconnect and forgetPrinter, so only one of them
     * drives posPrinter at a time.
     */
    private val printerLock = ReentrantLock()

    /**
     * Holds "disconnected", "connecting" or "connected". It is written from worker threads and
     * read on the platform thread, hence volatile; connect, disconnect and printRaw read it to
     * decide whether to proceed.
     */
    @Volatile
    private var status: String = "disconnected"
    /**
     * MAC of the open printer. It is set only after a successful connect and cleared by disconnect
     * and forgetPrinter; connect compares against it to skip reconnecting the same device.
     */
    private var connectedMac: String? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Only exceptions thrown before a worker thread starts land here, for example a missing
        // "mac" or "text" argument failing the !! check, and they are reported as ERR_SDK. Worker
        // threads answer result themselves.
        try {
            when (call.method) {
                "startScan" -> startScan(result)
                "connect" -> connect(call.argument<String>("mac")!!, call.argument<String>("name") ?: "", result)
                "disconnect" -> disconnect(result)
                "printRaw" -> printRaw(call.argument<String>("text")!!, result)
                "forgetPrinter" -> forgetPrinter(result)
                "getStatus" -> result.success(status)
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            Log.e(TAG, "onMethodCall ${call.method} 실패", e)
            result.error("ERR_SDK", e.message ?: "알 수 없는 오류", null)
        }
    }

    // ── scan ─────────────────────────────────────────────────────────────────────

    private fun startScan(result: MethodChannel.Result) {
        // This is null on devices without Bluetooth, and that case is reported with the same code
        // as a disabled adapter.
        val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            result.error("ERR_BT_DISABLED", "이 기기는 블루투스를 지원하지 않습니다", null)
            return
        }
        if (!adapter.isEnabled) {
            result.error("ERR_BT_DISABLED", "블루투스를 켜주세요", null)
            return
        }
        try {
            // No discovery is run: only devices already bonded with the phone are returned, as
            // name/mac maps, and an empty list is a normal success. Reading bonded devices can
            // throw SecurityException when the Bluetooth permission is not granted.
            val bonded = adapter.bondedDevices.map { d ->
                mapOf("name" to (d.name ?: "(이름 없음)"), "mac" to d.address)
            }
            Log.d(TAG, "페어링된 디바이스: ${bonded.size}개")
            result.success(bonded)
        } catch (e: SecurityException) {
            result.error("ERR_PERMISSION_DENIED", "블루투스 권한이 필요합니다", null)
        } catch (e: Exception) {
            result.error("ERR_SCAN_FAILED", e.message ?: "스캔 실패", null)
        }
    }

    // ── connect ──────────────────────────────────────────────────────────────────

    private fun connect(mac: String, deviceName: String, result: MethodChannel.Result) {
        // The MAC must be six colon-separated hex pairs, for example 00:11:22:33:44:55.
        // Dash-separated or bare forms are rejected before any state changes.
        if (!mac.matches(Regex("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$"))) {
            result.error("ERR_INVALID_MAC", "MAC 형식이 잘못되었습니다: $mac", null)
            return
        }
        val productName = resolveProductName(deviceName)
        if (productName == null) {
            result.error(
                "ERR_UNSUPPORTED_MODEL",
                "지원 모델을 확인할 수 없습니다: $deviceName (SPP-R200II/III만 지원)",
                null
            )
            return
        }
        // Already connected to this MAC: the state is re-emitted so listeners refresh, and true is
        // answered without touching the printer.
        if (status == "connected" && connectedMac == mac) {
            streamHandler.emit("connected", mac)
            result.success(true)
            return
        }

        // Set on the calling thread before the worker starts, so getStatus and the stream show
        // connecting at once, even while the worker waits for printerLock.
        status = "connecting"
        streamHandler.emit("connecting", mac)

        thread(name = "bixolon-connect") {
            printerLock.lock()
            try {
                // Tears down whatever session the shared posPrinter still holds, including one for
                // a different MAC, so the open below starts from a closed device.
                cleanupOpenSession()

                // 같은 logicalName 의 기존 entry 가 있으면 지우고 다시 등록한다.
                val logicalName = "BIXOLON_BT_${mac.replace(":", "")}"
                // For 00:11:22:33:44:55 the logical name is BIXOLON_BT_001122334455, so
                // reconnecting the same printer replaces its entry rather than adding a second
                // one.
                bxlConfigLoader.entries
                    .firstOrNull { (it as JposEntry).logicalName == logicalName }
                    ?.let { bxlConfigLoader.removeEntry(logicalName) }

                // The entry carries the model resolved from the device name and the MAC as the
                // Bluetooth address. saveFile persists it before open, which is given the same
                // logical name.
                bxlConfigLoader.addEntry(
                    logicalName,
                    BXLConfigLoader.DEVICE_CATEGORY_POS_PRINTER,
                    productName,
                    BXLConfigLoader.DEVICE_BUS_BLUETOOTH,
                    mac
                )
                bxlConfigLoader.saveFile()

                // The JPOS order is open, then claim exclusive access waiting up to 10_000 ms,
                // then enable; the cleanup helpers undo these steps in reverse. With async mode
                // off, each later print call returns only once it has completed.
                posPrinter.open(logicalName)
                posPrinter.claim(10_000)
                posPrinter.setDeviceEnabled(true)
                posPrinter.setAsyncMode(false)

                // The connection is recorded only after every step above has succeeded, so a
                // failure anywhere leaves connectedMac untouched.
                connectedMac = mac
                status = "connected"
                streamHandler.emit("connected", mac)
                result.success(true)
            } catch (e: JposException) {
                Log.e(TAG, "connect($mac) JposException", e)
                // Any failure, JPOS or otherwise, releases and closes the partly opened device,
                // resets status, and reports both an error event and ERR_CONNECT_FAILED.
                cleanupAfterFailure()
                status = "disconnected"
                streamHandler.emit("error", mac, e.message)
                result.error("ERR_CONNECT_FAILED", e.message ?: "연결 실패", null)
            } catch (e: Exception) {
                Log.e(TAG, "connect($mac) 예외", e)
                cleanupAfterFailure()
                status = "disconnected"
                streamHandler.emit("error", mac, e.message)
                result.error("ERR_CONNECT_FAILED", e.message ?: "연결 실패", null)
            } finally {
                // The lock is released in every case, so disconnect, forgetPrinter and print calls
                // waiting on it can proceed.
                printerLock.unlock()
            }
        }
    }

    /**
     * 디바이스 이름에서 SPP 코드(`SPP-R200II` / `SPP-R200III`)를 추출한다.
     * 매칭되지 않으면 null 반환 (호출자가 에러 처리).
     *
     * - 하이픈/공백 등 표기 차이는 정규화하여 무시한다.
     * - R200II → SPP-R200II, R200III → SPP-R200III (R200II 보다 긴 패턴 먼저 검사)
     */
    private fun resolveProductName(deviceName: String): String? {
        // Case and separators are dropped first, for example "spp r200iii" becomes "SPPR200III",
        // which contains R200III and maps to SPP-R200III.
        val normalized = deviceName.uppercase().filter { it.isLetterOrDigit() }
        return when {
            normalized.contains("R200III") -> "SPP-R200III"
            normalized.contains("R200II") -> "SPP-R200II"
            else -> null
        }
    }

    /** connect 실패 시 부분 open/claim 상태를 정리한다. */
    private fun cleanupAfterFailure() {
        // Each step has its own try, so a failure in release still lets close run. Exceptions are
        // discarded because the connect error is already being reported.
        try {
            if (posPrinter.claimed) posPrinter.release()
        } catch (_: Exception) {}
        try {
            posPrinter.close()
        } catch (_: Exception) {}
    }

    /** connect 시작 시 기존 세션 정리. */
    private fun cleanupOpenSession() {
        try {
            // Unlike cleanupAfterFailure, this also disables the device first, undoing the full
            // open, claim and enable sequence that a previous connect may have completed.
            if (posPrinter.deviceEnabled) posPrinter.setDeviceEnabled(false)
        } catch (_: Exception) {}
        try {
            if (posPrinter.claimed) posPrinter.release()
        } catch (_: Exception) {}
        try {
            posPrinter.close()
        } catch (_: Exception) {}
    }

    // ── disconnect ───────────────────────────────────────────────────────────────

    private fun disconnect(result: MethodChannel.Result) {
        // Only a connected printer can be disconnected; while status is connecting, this returns
        // ERR_NOT_CONNECTED.
        if (status != "connected") {
            result.error("ERR_NOT_CONNECTED", "연결되어 있지 않습니다", null)
            return
        }
        // The lock is taken on the calling thread, so this waits for any running print or connect
        // worker to finish.
        printerLock.lock()
        try {
            // Teardown is skipped if the device is not claimed, and any error from it is only
            // logged. The state below is reset and true is returned regardless.
            if (posPrinter.claimed) {
                posPrinter.setDeviceEnabled(false)
                posPrinter.release()
                posPrinter.close()
            }
        } catch (e: Exception) {
            Log.w(TAG, "disconnect 정리 중 예외 (무시)", e)
        } finally {
            // The old MAC is captured before it is cleared, so the disconnected event still names
            // the printer.
            val mac = connectedMac
            status = "disconnected"
            connectedMac = null
            streamHandler.emit("disconnected", mac)
            printerLock.unlock()
            result.success(true)
        }
    }

    /** 연결되어 있으면 SDK 자원을 정리하고, 상태 이벤트 없이 연결 정보를 비운다. */
    private fun forgetPrinter(result: MethodChannel.Result) {
        // Unlike disconnect, this answers true in any state and silently discards teardown errors.
        printerLock.lock()
        try {
            if (status == "connected" && posPrinter.claimed) {
                posPrinter.setDeviceEnabled(false)
                posPrinter.release()
                posPrinter.close()
            }
        } catch (_: Exception) {
        } finally {
            printerLock.unlock()
        }
        // Status and MAC are cleared after the lock is released, even when teardown threw.
        status = "disconnected"
        connectedMac = null
        result.success(true)
    }

    // ── printRaw ─────────────────────────────────────────────────────────────────

    private fun printRaw(text: String, result: MethodChannel.Result) {
        // Checked on the calling thread; a connect still in progress counts as not connected.
        if (status != "connected") {
            result.error("ERR_NOT_CONNECTED", "프린터가 연결되어 있지 않습니다", null)
            return
        }
        // The lock keeps this print from interleaving with another print or with a connect,
        // disconnect or forget on the shared posPrinter. Because async mode is off, success is
        // answered only after printMixed has returned.
        thread(name = "bixolon-print") {
            printerLock.lock()
            try {
                // text 안에 \x1DBARC:<data>\x1D 마커가 있으면 바코드로, 아니면 일반 텍스트로 처리.
                printMixed(text)
                Log.d(TAG, "인쇄 완료 (${text.length} chars)")
                result.success(true)
            } catch (e: JposException) {
                Log.e(TAG, "인쇄 실패 (Jpos)", e)
                result.error("ERR_PRINT_FAILED", e.message ?: "출력 실패", null)
            } catch (e: Exception) {
                Log.e(TAG, "인쇄 예외", e)
                result.error("ERR_PRINT_FAILED", e.message ?: "출력 실패", null)
            } finally {
                printerLock.unlock()
            }
        }
    }

    private fun printMixed(text: String) {
        // Matches a GS-delimited BARC marker plus one optional trailing newline. For
        // "A\n<GS>BARC:123<GS>\nB" this prints "A\n" as text, then 123 as a barcode, then "B"; the
        // newline after the marker is consumed along with it.
        val pattern = Regex("""\u001DBARC:([^\u001D]*)\u001D\n?""")
        var cursor = 0
        for (match in pattern.findAll(text)) {
            val before = text.substring(cursor, match.range.first)
            if (before.isNotEmpty()) posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, before)
            printBarcodeOrText(match.groupValues[1])
            // The cursor moves past the marker and its newline, so the text between markers is
            // printed in order and nothing is printed twice.
            cursor = match.range.last + 1
        }
        // Text after the last marker, or the whole text when there is no marker, is printed here.
        val tail = text.substring(cursor)
        if (tail.isNotEmpty()) posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, tail)
    }

    private fun printBarcodeOrText(data: String) {
        // An empty marker, with nothing between BARC: and the closing GS, prints nothing at all.
        if (data.isEmpty()) return
        // 후보 심볼로지를 순차 시도하고, 모두 실패하면 일반 텍스트로 폴백.
        val candidates: List<Int> = when {
            // Example: 8801234567890 tries EAN-13 and then Code 93, while any other data tries only Code 93.
            data.length == 13 && data.all { it.isDigit() } -> listOf(
                POSPrinterConst.PTR_BCS_EAN13,
                POSPrinterConst.PTR_BCS_Code93
            )
            else -> listOf(POSPrinterConst.PTR_BCS_Code93)
        }
        // EAN-13 is printed with width 3 and Code 93 with width 2, both at height 80, centered,
        // with the readable text below. The first symbology the printer accepts ends the method.
        for (sym in candidates) {
            val width = if (sym == POSPrinterConst.PTR_BCS_EAN13) 3 else 2
            try {
                posPrinter.printBarCode(
                    POSPrinterConst.PTR_S_RECEIPT,
                    data,
                    sym,
                    80,
                    width,
                    POSPrinterConst.PTR_BC_CENTER,
                    POSPrinterConst.PTR_BC_TEXT_BELOW
                )
                return
            } catch (e: Exception) {
                Log.w(TAG, "바코드 인쇄 실패 (symbology=$sym, data=$data)", e)
            }
        }
        // Reached only when every symbology threw. The data is printed as plain text, with a
        // newline added so that the following text starts on a new line, as it does after a
        // barcode.
        posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, data + "\n")
    }
}
