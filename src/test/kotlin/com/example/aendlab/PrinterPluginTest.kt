/*
 * Checks the printer plugin end to end through DartSide, with a fresh activity and a subscribed
 * listener for each test. Each test compares answer strings, the sequence of state fields and the
 * single paper file. slowLog holds whichever thread writes a chosen log line for 300 ms and opens
 * a latch when it starts. With it a test can send a call, wait until that call is inside the
 * plugin, and overlap a second call with it.
 */
package com.example.aendlab

import android.os.Looper
import com.example.aendlab.example.DartSide
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.OutputStream
import java.io.PrintStream
import java.util.concurrent.CountDownLatch

/**
 * Upper-case and colon-separated, the form getRemoteDevice accepts; the bad-MAC test uses dashes
 * instead.
 */
private const val MAC = "00:11:22:AA:BB:CC"

/** Every job through MainActivity and the Flutter stand-in's messenger, as the example drives it. */
@RunWith(RobolectricTestRunner::class)
class PrinterPluginTest {
    private val dart = DartSide().apply { listen() }

    private fun states() = dart.events.map { (it as Map<*, *>)["state"] }

    private fun connect(mac: String = MAC) = dart.call("connect", mapOf("mac" to mac, "name" to "SPP-R200III"))

    private fun assertError(code: String, answer: String) = assertTrue(answer, answer.startsWith("error $code:"))

    /** Makes the plugin's log line holding [text] take a while, like a slow link; the latch opens when it starts. */
    private fun slowLog(text: String) = CountDownLatch(1).also { reached ->
        ShadowLog.stream = object : PrintStream(OutputStream.nullOutputStream()) {
            override fun println(line: String?) {
                // Each matching line opens the latch, then sleeps 300 ms on the thread that logged
                // it; the test thread goes on once the latch is open.
                if (line != null && text in line) { reached.countDown(); Thread.sleep(300) }
            }
        }
    }

    @After
    fun quietLog() {
        // ShadowLog.stream is static, so without this reset a slow stream would carry into later
        // tests.
        ShadowLog.stream = null
    }

    @Test
    fun startWiresBothChannels() {
        // listen() in setup reached the state channel's handler.
        assertEquals("success: disconnected", dart.call("getStatus"))
    }

    @Test
    fun startScanListsPairedDevices() {
        dart.pair("SPP-R200III", MAC)
        assertEquals("success: [{name=SPP-R200III, mac=$MAC}]", dart.call("startScan"))
    }

    @Test
    fun connectEmitsConnectingThenConnectedAndReconnectReemits() {
        dart.pair("SPP-R200III", MAC)
        assertEquals("success: true", connect())
        assertEquals(listOf("connecting", "connected"), states())
        assertEquals("success: connected", dart.call("getStatus"))
        // Connecting again to the same printer answers true and emits connected once more, with no
        // new connecting.
        assertEquals("success: true", connect())
        assertEquals(listOf("connecting", "connected", "connected"), states())
    }

    @Test
    fun printRawPrintsBarcodesInOrderFallingBackToText() {
        dart.pair("SPP-R200III", MAC)
        connect()
        // Each GS-delimited BARC marker is a barcode: the 13 digits come out as EAN-13 and
        // ORDER-42 as Code 93, the empty marker prints nothing, and the non-ASCII 코드 is printed as
        // plain text.
        val text = "A\n\u001DBARC:8801234567890\u001D\n\u001DBARC:ORDER-42\u001D\nB\n\u001DBARC:\u001D\u001DBARC:코드\u001D"
        assertEquals("success: true", dart.call("printRaw", mapOf("text" to text)))
        assertEquals(
            "A\n[EAN-13 barcode: 8801234567890]\n8801234567890\n[Code 93 barcode: ORDER-42]\nORDER-42\nB\n코드\n",
            dart.paper().values.single()
        )
    }

    @Test
    fun disconnectWaitsForThePrintInProgress() {
        dart.pair("SPP-R200III", MAC)
        connect()
        val printing = slowLog("바코드 인쇄 실패")
        val print = dart.send("printRaw", mapOf("text" to "A\n\u001DBARC:코드\u001D"))
        // Past the latch the print is held inside the plugin while disconnect is sent; the whole
        // text still reaching paper shows that the print finished.
        printing.await()
        assertEquals("success: true", dart.call("disconnect"))
        assertEquals("success: true", dart.await(print))
        assertEquals("A\n코드\n", dart.paper().values.single())
    }

    @Test
    fun disconnectEmitsDisconnectedWithTheMac() {
        dart.pair("SPP-R200III", MAC)
        connect()
        assertEquals("success: true", dart.call("disconnect"))
        assertEquals(mapOf("state" to "disconnected", "mac" to MAC, "message" to null), dart.events.last())
        assertEquals("success: disconnected", dart.call("getStatus"))
        // The link is closed, so a new connect opens it again.
        assertEquals("success: true", connect())
    }

    @Test
    fun forgetPrinterClearsTheStateWithoutAnEvent() {
        dart.pair("SPP-R200III", MAC)
        connect()
        // No event is emitted, so states stays at the two connect events; forgetting again with
        // nothing connected still answers true.
        assertEquals("success: true", dart.call("forgetPrinter"))
        assertEquals(listOf("connecting", "connected"), states())
        assertEquals("success: disconnected", dart.call("getStatus"))
        assertEquals("success: true", dart.call("forgetPrinter"))
    }

    @Test
    fun aNewListenerGetsTheLastStateOnce() {
        dart.pair("SPP-R200III", MAC)
        connect()
        val replayed = mutableListOf<Any?>()
        // Subscribes a second listener directly; once the looper is drained, it must have received
        // the last event exactly once.
        dart.messenger.listen("aendlab/printer/state", null, EventChannel.EventSink { replayed.add(it) })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(dart.events.last()), replayed)
    }

    @Test
    fun scanFailsWithBluetoothOff() {
        shadowOf(dart.adapter).setEnabled(false)
        assertError("ERR_BT_DISABLED", dart.call("startScan"))
    }

    @Test
    fun connectRejectsBadMacAndUnsupportedModel() {
        // A dashed MAC and an unlisted model are both rejected before any state event, so states
        // stays empty.
        assertError("ERR_INVALID_MAC", connect("00-11-22-AA-BB-CC"))
        assertError("ERR_UNSUPPORTED_MODEL", dart.call("connect", mapOf("mac" to MAC, "name" to "SPP-R310")))
        assertEquals(emptyList<Any?>(), states())
    }

    @Test
    fun connectToAnUnpairedPrinterFails() {
        assertError("ERR_CONNECT_FAILED", connect())
        assertEquals(listOf("connecting", "error"), states())
        assertEquals("success: disconnected", dart.call("getStatus"))
    }

    @Test
    fun aConnectWaitsForTheFailingConnectBeforeIt() {
        dart.pair("SPP-R200III", MAC)
        // Holds the log line of the connect to the unpaired ...DD address, which will fail, so the
        // connect to MAC is sent while that one is still running.
        val failing = slowLog("connect(00:11:22:AA:BB:DD)")
        val first = dart.send("connect", mapOf("mac" to "00:11:22:AA:BB:DD", "name" to "SPP-R200III"))
        failing.await()
        assertEquals("success: true", connect())
        assertError("ERR_CONNECT_FAILED", dart.await(first))
        // The later connect wins: the earlier failure leaves the printer neither disconnected nor
        // unable to print.
        assertEquals("success: connected", dart.call("getStatus"))
        assertEquals("success: true", dart.call("printRaw", mapOf("text" to "A")))
    }

    @Test
    fun printRawAndDisconnectNeedAConnection() {
        assertError("ERR_NOT_CONNECTED", dart.call("printRaw", mapOf("text" to "A")))
        assertError("ERR_NOT_CONNECTED", dart.call("disconnect"))
    }

    @Test
    fun unknownMethodAndMissingArgument() {
        assertEquals("notImplemented", dart.call("reboot"))
        // A connect without a mac is reported as ERR_SDK, not ERR_INVALID_MAC.
        assertError("ERR_SDK", dart.call("connect", mapOf("name" to "SPP-R200III")))
    }
}
