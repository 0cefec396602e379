/*
 * These tests drive the UdpIO bridge against a local DatagramSocket that plays the device. They
 * check the exact bytes of each command packet, the path of a status reply back to the page, and
 * shutdown on destroy. Sends are checked by a blocking receive. Replies travel through the app's
 * receive loop and the main looper, so nextScript polls for them.
 */
package com.zenbevo.egcsPad

import android.os.Looper
import android.webkit.WebView
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.EgcsDevice

@RunWith(RobolectricTestRunner::class)
class UdpIOTest {
    /**
     * The controller is kept, not just the activity, so the last test can call destroy().
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val webView = shadowOf(activity.get().findViewById<WebView>(R.id.wv_main))
    private val udpIO = webView.getJavascriptInterface("UdpIO") as MainActivity.WebBridge_UdpIO
    /**
     * Port 0 takes any free port, and soTimeout makes receive throw after 5 s instead of hanging
     * when nothing arrives.
     */
    private val device = DatagramSocket(0, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 5000 }
    private val ip = "127.0.0.1"

    @After
    fun close() = device.close()

    /**
     * Only length bytes of the 1024-byte buffer count, masked to 0..255 so they compare with plain
     * ints.
     */
    private fun received(): DatagramPacket = DatagramPacket(ByteArray(1024), 1024).also { device.receive(it) }

    private fun DatagramPacket.bytes() = data.take(length).map { it.toInt() and 0xFF }

    private fun receivedBytes() = received().bytes()

    // header 20200519 little-endian, command, count as a little-endian short, zeros to 18 bytes
    private fun packet(command: Int, count: Int = 0) =
        listOf(71, 60, 52, 1, command, count and 0xFF, count shr 8) + List(11) { 0 }

    /** Runs the main looper until the page is given a script, or the wait passes. */
    private fun nextScript(waitMillis: Long = 5000): String? {
        val before = webView.lastEvaluatedJavascript
        val end = System.currentTimeMillis() + waitMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // Identity comparison notices a new evaluation even when its text equals the previous
            // script.
            if (webView.lastEvaluatedJavascript !== before) return webView.lastEvaluatedJavascript
            Thread.sleep(10)
        }
        return null
    }

    @Test
    fun sendRawDataSendsLowBytes() {
        // Each number is sent as its low byte: 257 = 0x101 gives 1 and -1 gives 255.
        udpIO.sendRawData(ip, device.localPort, "[1,2,257,-1]")
        assertEquals(listOf(1, 2, 1, 255), receivedBytes())
    }

    @Test
    fun startPacket() {
        udpIO.sendPacket_start(ip, device.localPort, 0x1234)
        // The count 0x1234 goes out little-endian, as bytes 0x34 then 0x12.
        assertEquals(packet(0x11, 0x1234), receivedBytes())
    }

    @Test
    fun stopPacket() {
        udpIO.sendPacket_stop(ip, device.localPort)
        assertEquals(packet(18), receivedBytes())
    }

    @Test
    fun saveConfigLoadConfigRebootPackets() {
        udpIO.sendPacket_saveConfig(ip, device.localPort, 300)
        // 300 = 0x12C is sent as the bytes 44, 1.
        assertEquals(packet(0x13, 300), receivedBytes())
        udpIO.sendPacket_loadConfig(ip, device.localPort, 7)
        assertEquals(packet(0x14, 7), receivedBytes())
        udpIO.sendPacket_reboot(ip, device.localPort, 1)
        assertEquals(packet(0x15, 1), receivedBytes())
    }

    @Test
    fun statusFromDeviceReachesPage() {
        // Start sets the device's fsm to 1 and count to 5, and the following status request makes
        // it answer with both.
        val egcs = EgcsDevice().start()
        try {
            udpIO.sendPacket_start(ip, egcs.port, 5)
            udpIO.sendPacket_update_status(ip, egcs.port)
            assertEquals("""onUdpStatus({"count":5,"fsm":1})""", nextScript())
        } finally {
            egcs.close()
        }
    }

    @Test
    fun onlyStatusCodeA6ReachesPage() {
        udpIO.sendPacket_update_status(ip, device.localPort)
        // The request's source address is the app's socket, so answering it reaches the app's
        // receive loop.
        val request = received()
        assertEquals(packet(6), request.bytes())
        // This 13-byte reply puts status code 0xA6 at byte 8, fsm 1 at byte 9 and count 9 at byte
        // 12.
        val reply = byteArrayOf(71, 60, 52, 1, 0, 0, 0, 0, 0xA6.toByte(), 1, 0, 0, 9)
        device.send(DatagramPacket(reply, reply.size, request.socketAddress))
        assertEquals("""onUdpStatus({"count":9,"fsm":1})""", nextScript())
        reply[12] = 8
        // One copy has 0xA5 as its status code and the other a changed first header byte; neither
        // may produce any script within 1 s.
        for ((offset, wrong) in listOf(8 to 0xA5.toByte(), 0 to 70.toByte())) {
            val bad = reply.copyOf().also { it[offset] = wrong }
            device.send(DatagramPacket(bad, bad.size, request.socketAddress))
            assertEquals(null, nextScript(1000))
        }
    }

    @Test
    fun destroyClosesSocketAndEndsReceiveLoop() {
        val uncaught = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions thrown on other threads, such as the receive loop hitting the closed socket,
        // are collected here and restored afterwards so later tests keep the old handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            activity.destroy()
            Thread.sleep(200)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertTrue(udpIO.mUdpSocket.isClosed)
        assertEquals(listOf<Throwable>(), uncaught)
    }
}
