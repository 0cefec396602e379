// A plain stand-in for the egcs device, the hardware that the UdpIO bridge talks to and that no
// machine here has. It listens on a UDP port of 127.0.0.1, prints each command it gets, keeps fsm
// and count, and answers command 6 with a status packet in the layout that MainActivity reads.
@file:OptIn(ExperimentalUnsignedTypes::class)

package stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import tordeno.byteutil.getAsInt
import tordeno.byteutil.getAsShort
import tordeno.byteutil.setAsInt

class EgcsDevice(port: Int = 0) {
    val socket = DatagramSocket(port, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = socket.localPort
    var fsm = 0
    var count = 0

    fun start(): EgcsDevice {
        Thread({ while (!socket.isClosed) serve() }, "egcs-device").apply { isDaemon = true }.start()
        return this
    }

    private fun serve() {
        val packet = DatagramPacket(ByteArray(1024), 1024)
        try { socket.receive(packet) } catch (e: Exception) { return }
        val data = packet.data.toUByteArray()
        if (getAsInt(data, 0) != 20200519) return
        val command = data[4].toInt()
        val packetCount = getAsShort(data, 5).toInt()
        println("egcs device: command 0x%02x count %d".format(command, packetCount))
        when (command) {
            0x11 -> { fsm = 1; count = packetCount }
            0x12 -> fsm = 0
            0x15 -> { fsm = 0; count = 0 }
            0x06 -> {
                val reply = UByteArray(18)
                setAsInt(reply, 0, 20200519)
                setAsInt(reply, 4, 1) // chip id
                reply[8] = 0xA6u
                reply[9] = fsm.toUByte()
                reply[12] = count.toUByte()
                socket.send(DatagramPacket(reply.toByteArray(), reply.size, packet.socketAddress))
            }
        }
    }

    fun close() = socket.close()
}
