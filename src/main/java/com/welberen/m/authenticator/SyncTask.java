/*
 * Fetches network time over NTP on a background thread and delivers it once on the main thread.
 * start asks each server in list order through NtpClient, with a 30-second socket timeout. It
 * repeats whole passes until one server answers or cancel is called, and the first answer ends the
 * loop. NtpClient sends a single 48-byte client request and derives the time from four timestamps.
 * Local elapsed time is measured on the monotonic clock.
 */
package com.welberen.m.authenticator;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SyncTask {
	/**
	 * Volatile so the worker thread sees a cancel made from another thread.
	 */
	private volatile boolean stopped;
	private final int timeoutMillis = 30 * 1000;
	private final String tag = SyncTask.class.getSimpleName();
	
	public static String[] servers = {"time1.aliyun.com", "time2.aliyun.com"};

	private long queryServer(String server) {
		Log.i(tag, "get time from " + server);
		NtpClient client = new NtpClient();//初始化
		// -1 marks a failed or timed-out query.
		return client.requestTime(server, timeoutMillis) ? client.getNtpTime() : -1;//请求服务器同步时间，并获取同步时间
	}

	public void cancel() {
		this.stopped = true;
	}

	public void start(final SyncListener listener) {
		new Thread() {
			public void run() {
				// The flag is checked only between passes. After cancel, the current pass still
				// finishes, and a later server in it can still deliver a time.
				while (!SyncTask.this.stopped) {
					for (int i = 0; i < servers.length; i++) {
						final long time = queryServer(servers[i]);
						if (time != -1) {
							// Together with the break below, this ends the outer loop after the
							// first success.
							stopped = true;
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									if(listener != null){
										listener.onTimeSync(time);
									}
								}
							});
							break;
						}
					}
					
				}
			}
		}.start();
	}
	
	public interface SyncListener {
		
		public void onTimeSync(long time);

	}

	public static class NtpClient {
		private long ntpTime;
		private long syncElapsed;
		private long roundTripDelay;

		/**
		 * Reads four bytes as an unsigned big-endian 32-bit value by mapping negative bytes back
		 * to 128–255. Byte -1 becomes 0x7F + 0x80 = 255, so FF FF FF FF reads as 4294967295.
		 */
		private long readTimestamp(byte[] buf, int pos) {
			int byte0 = buf[pos];
			int byte1 = buf[pos + 1];
			int byte2 = buf[pos + 2];
			int byte3 = buf[pos + 3];
			if ((byte0 & 0x80) == 0x80) {
				byte0 = (byte0 & 0x7f) + 0x80;
			}
			if ((byte1 & 0x80) == 0x80) {
				byte1 = (byte1 & 0x7f) + 0x80;
			}
			if ((byte2 & 0x80) == 0x80) {
				byte2 = (byte2 & 0x7f) + 0x80;
			}
			if ((byte3 & 0x80) == 0x80) {
				byte3 = (byte3 & 0x7f) + 0x80;
			}
			return ((long) byte0 << 24) + ((long) byte1 << 16)
					+ ((long) byte2 << 8) + byte3;
		}

		private void writeTimestamp(byte[] buf, int pos, long time) {
			long seconds = time / 1000L;
			long milliseconds = time - seconds * 1000L;
			// NTP counts seconds from 1900-01-01; 2208988800L seconds lie between 1900 and 1970
			seconds += 2208988800L;
			// write seconds in big endian format
			buf[pos++] = (byte) (seconds >> 24);
			buf[pos++] = (byte) (seconds >> 16);
			buf[pos++] = (byte) (seconds >> 8); 
			buf[pos++] = (byte) (seconds >> 0);
			// The millisecond part is scaled to 2^32, so 500 ms becomes 0x80000000. Only its top
			// three bytes are written; the last byte gets random data.
			long fraction = milliseconds * 0x100000000L / 1000L;
			// write fraction in big endian format
			buf[pos++] = (byte) (fraction >> 24);
			buf[pos++] = (byte) (fraction >> 16);
			buf[pos++] = (byte) (fraction >> 8);
			buf[pos++] = (byte) (Math.random() * 255.0);
		}

		private long readNtpMillis(byte[] buf, int pos) {
			long seconds = readTimestamp(buf, pos);
			long fraction = readTimestamp(buf, pos + 4);
			// Inverse of writeTimestamp: shifts from the 1900 epoch to 1970 and scales the
			// fraction back to milliseconds.
			return (seconds - 2208988800L) * 1000L + fraction * 1000L
					/ 0x100000000L;
		}

		public long getNtpTime() {
			return ntpTime;
		}

		public boolean requestTime(String host, int timeout) {
			DatagramSocket socket = null;
			try {
				socket = new DatagramSocket();
				socket.setSoTimeout(timeout);//超时时间
				InetAddress address = InetAddress.getByName(host);//地址
				byte[] buf = new byte[0x30];//字节数组
				DatagramPacket request = new DatagramPacket(buf, buf.length,
						address, 123);//1.指定如何让客户机给服务器发送数据报,包括要发送到的缓冲区、数字地址和接收端口号，请求数据帧
				// 0x1B sets leap indicator 0, version 3 and mode 3 (client) in the first byte.
				buf[0] = 0x1B;
				long requestTime = System.currentTimeMillis();//发送请求前的时间点
				long requestTicks = SystemClock.elapsedRealtime();//发送请求前的时间点
				// The local send time goes in the transmit field at offset 40, and the server
				// echoes it back as the originate timestamp at 24.
				writeTimestamp(buf, 40, requestTime);
				socket.send(request);
				DatagramPacket response = new DatagramPacket(buf, buf.length);
				socket.receive(response);//3.查看服务器回发信息
				long responseTicks = SystemClock.elapsedRealtime();
				// Response wall time is the send time plus monotonic elapsed time, so a clock
				// change during the request does not skew it.
				long responseTime = requestTime + (responseTicks - requestTicks);
				long originateTime = readNtpMillis(buf, 24);//本地记录的客户端发送数据包的时刻点
				long receiveTime = readNtpMillis(buf, 32);//记录了服务器接收到客户端请求数据包的时刻点。
				long transmitTime = readNtpMillis(buf, 40);//记录了服务器响应请求数据包的时刻点
				// Standard NTP offset. T1=1000, T2=1600, T3=1610 and T4=1020 give (600 + 590) / 2
				// = 595, so ntpTime = 1615 and roundTripDelay = 20 − 10 = 10.
				long clockOffset = ((receiveTime - originateTime)
						+ (transmitTime - responseTime)) / 2;
				ntpTime = responseTime + clockOffset;
				syncElapsed = responseTicks;
				roundTripDelay = responseTicks - requestTicks
						- (transmitTime - receiveTime);
			} catch (Exception e) {
				// Any failure, a receive timeout included, gives false; the socket is closed
				// either way.
				return false;
			} finally {
				if (socket != null) {
					socket.close();
				}
			}
			return true;
		}
	}
}
