package com.syrera.habar.utils.ntp

import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Reads the current time from a time server over SNTP (RFC 4330).
 */
object RxSntpClient {

    private const val NTP_PORT = 123
    private const val TIMEOUT_MS = 10000
    private const val PACKET_SIZE = 48
    private const val RECEIVE_TIME_OFFSET = 32
    private const val TRANSMIT_TIME_OFFSET = 40

    /**
     * Seconds from 1900, where NTP time starts, to 1970.
     */
    private const val SECONDS_1900_TO_1970 = (365L * 70L + 17L) * 24L * 60L * 60L

    /**
     * The time server as "host" or "host:port"; the JVM system property habar.ntp.host sets
     * another one.
     */
    private val server: String
        get() = System.getProperty("habar.ntp.host", "pool.ntp.org")

    /**
     * The server's time now, in milliseconds since 1970, delivered on the main thread.
     */
    @JvmStatic
    fun getSntpTime(): Single<Long> = Single.fromCallable { requestTime() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    private fun requestTime(): Long {
        val address = InetAddress.getByName(server.substringBefore(':'))
        val port = server.substringAfter(':', NTP_PORT.toString()).toInt()
        DatagramSocket().use { socket ->
            socket.soTimeout = TIMEOUT_MS
            val buffer = ByteArray(PACKET_SIZE)
            // Leap indicator 0, version 3, mode 3 (client).
            buffer[0] = 0x1B
            val requestTime = System.currentTimeMillis()
            writeTimestamp(buffer, TRANSMIT_TIME_OFFSET, requestTime)
            socket.send(DatagramPacket(buffer, buffer.size, address, port))
            socket.receive(DatagramPacket(buffer, buffer.size))
            val responseTime = System.currentTimeMillis()
            // The clock offset is the mean of the two legs' differences; the network delay drops
            // out of it.
            val offset = ((readTimestamp(buffer, RECEIVE_TIME_OFFSET) - requestTime) +
                    (readTimestamp(buffer, TRANSMIT_TIME_OFFSET) - responseTime)) / 2
            return responseTime + offset
        }
    }

    private fun readTimestamp(buffer: ByteArray, offset: Int): Long {
        val seconds = readUnsigned32(buffer, offset)
        val fraction = readUnsigned32(buffer, offset + 4)
        return (seconds - SECONDS_1900_TO_1970) * 1000 + fraction * 1000L / 0x100000000L
    }

    private fun readUnsigned32(buffer: ByteArray, offset: Int): Long =
            (0..3).fold(0L) { value, i -> (value shl 8) or (buffer[offset + i].toLong() and 0xFF) }

    private fun writeTimestamp(buffer: ByteArray, offset: Int, millis: Long) {
        val seconds = millis / 1000 + SECONDS_1900_TO_1970
        val fraction = millis % 1000 * 0x100000000L / 1000
        for (i in 0..3) {
            buffer[offset + i] = (seconds shr (24 - 8 * i)).toByte()
            buffer[offset + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
        }
    }
}
