// A stand-in for an NTP server, used by the tests and by the start class.
// Written for this project.
package com.welberen.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NtpStub {
	private static final long SECONDS_1900_TO_1970 = 2208988800L;

	private final DatagramSocket socket;
	private volatile long offsetMillis;

	public NtpStub(long offsetMillis) throws IOException {
		this.offsetMillis = offsetMillis;
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 123));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				serve();
			}
		}, "NtpStub");
		thread.setDaemon(true);
		thread.start();
	}

	public void setOffset(long offsetMillis) {
		this.offsetMillis = offsetMillis;
	}

	public void stop() {
		socket.close();
	}

	private void serve() {
		byte[] buf = new byte[48];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
				long received = System.currentTimeMillis() + offsetMillis;
				if (packet.getLength() < 48) {
					continue;
				}
				// Unlike a real NTP server, this reply sets only version, mode, a fixed stratum 1
				// and the originate, receive and transmit timestamps, shifted by offsetMillis.
				// Reference ID, reference timestamp, root delay and dispersion stay zero.
				byte[] reply = new byte[48];
				int version = buf[0] & 0x38;
				reply[0] = (byte) ((version == 0 ? 0x20 : version) | 4);
				reply[1] = 1;
				System.arraycopy(buf, 40, reply, 24, 8);
				writeTimestamp(reply, 32, received);
				writeTimestamp(reply, 40, System.currentTimeMillis() + offsetMillis);
				socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			} catch (IOException e) {
				// socket closed by stop(), or a single bad exchange: keep serving while open
			}
		}
	}

	private static void writeTimestamp(byte[] buf, int pos, long millis) {
		long seconds = Math.floorDiv(millis, 1000L);
		long fraction = Math.floorMod(millis, 1000L) * 0x100000000L / 1000L;
		writeInt(buf, pos, seconds + SECONDS_1900_TO_1970);
		writeInt(buf, pos + 4, fraction);
	}

	private static void writeInt(byte[] buf, int pos, long value) {
		buf[pos] = (byte) (value >> 24);
		buf[pos + 1] = (byte) (value >> 16);
		buf[pos + 2] = (byte) (value >> 8);
		buf[pos + 3] = (byte) value;
	}
}
