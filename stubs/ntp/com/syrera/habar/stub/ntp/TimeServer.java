// Stands in for the public NTP server the app asks for the time (utils/ntp/RxSntpClient): an SNTP server on
// 127.0.0.1 that answers with this machine's clock moved by a set offset, so a test can make the device's
// clock look wrong. start() points the app at it through the system property habar.ntp.host.
package com.syrera.habar.stub.ntp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class TimeServer {
    private static final long SECONDS_1900_TO_1970 = (365L * 70L + 17L) * 24L * 60L * 60L;
    private static DatagramSocket socket;
    private static volatile long offsetMillis;

    private TimeServer() {
    }

    /** Starts once per JVM; the answers are the real time plus the offset. */
    public static synchronized void start(long offset) {
        offsetMillis = offset;
        if (socket != null) return;
        try {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("habar.ntp.host", "127.0.0.1:" + socket.getLocalPort());
        Thread thread = new Thread(TimeServer::serve, "time-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** The time this server answers with; the chat stand-in's clock. */
    public static long now() {
        return System.currentTimeMillis() + offsetMillis;
    }

    private static void serve() {
        byte[] buffer = new byte[48];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                long now = now();
                // Leap indicator 0, version 3, mode 4 (server), stratum 1.
                buffer[0] = 0x1C;
                buffer[1] = 1;
                write(buffer, 32, now);
                write(buffer, 40, now);
                socket.send(new DatagramPacket(buffer, buffer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void write(byte[] buffer, int at, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = millis % 1000 * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[at + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[at + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
