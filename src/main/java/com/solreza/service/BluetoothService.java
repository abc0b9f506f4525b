/*
 * Opens one RFCOMM connection at a time on a background thread and reports its state to the given
 * Handler. Each received byte goes to receive, which builds one reply frame in the static buffer.
 * Once BluetoothRecvOK is set, later bytes are dropped until whoever reads the frame clears the
 * flag and BluetoothRecvBufLen. write sends requests over the same socket.
 */
package com.solreza.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The app's link to the terminal: an RFCOMM socket to its serial-port service. Each reply frame
 * (02 00 len ... bcc 03) is gathered into BluetoothRecvBuf, where HandleCard reads it.
 */
public class BluetoothService {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// What the link reports to its Handler, as Message.what.
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	public static byte[] BluetoothRecvBuf = new byte[255];
	public static int BluetoothRecvBufLen = 0;
	public static volatile boolean BluetoothRecvOK = false;

	private final Handler mHandler;
	private BluetoothSocket mSocket;
	private OutputStream mOut;

	public BluetoothService(Handler handler) {
		mHandler = handler;
	}

	/** Connects off the main thread, then reads the socket on that thread until it closes. */
	public synchronized void connect(final BluetoothDevice device) {
		// Closes any earlier socket first, which ends that connection's reader thread.
		stop();
		mHandler.obtainMessage(STATE_CONNECTING).sendToTarget();
		new Thread("BluetoothService") {
			@Override
			public void run() {
				try {
					BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					socket.connect();
					InputStream in = socket.getInputStream();
					// Set under the lock that write and stop take, since those run on other
					// threads.
					synchronized (BluetoothService.this) {
						mSocket = socket;
						mOut = socket.getOutputStream();
					}
					mHandler.obtainMessage(STATE_CONNECTED, device.getName()).sendToTarget();
					int b;
					while ((b = in.read()) >= 0) {
						receive((byte) b);
					}
				} catch (IOException e) {
					System.out.println("BluetoothService: " + e.getMessage());
				}
				// Reached after a failed connect as well as after the stream ends.
				mHandler.obtainMessage(STATE_NONE).sendToTarget();
			}
		}.start();
	}

	private static void receive(byte b) {
		// Bytes are dropped while a finished frame waits, before a 0x02 start byte (so leading
		// noise is skipped) and once the buffer is full.
		if (BluetoothRecvOK || (BluetoothRecvBufLen == 0 && b != 0x02)
				|| BluetoothRecvBufLen >= BluetoothRecvBuf.length) {
			return;
		}
		BluetoothRecvBuf[BluetoothRecvBufLen++] = b;
		// Byte 2 is the length, and a frame is three header bytes, len bytes, then bcc and 03; a
		// reply with len 7 completes at 7 + 5 = 12 bytes.
		if (BluetoothRecvBufLen > 2 && BluetoothRecvBufLen == (BluetoothRecvBuf[2] & 0xff) + 5) {
			BluetoothRecvOK = true;
		}
	}

	public void write(byte[] buffer, int offset, int count) {
		OutputStream out;
		synchronized (this) {
			// Only the reference is read under the lock, so a slow write doesn't hold up stop.
			// Before a connection or after stop, write does nothing.
			out = mOut;
		}
		if (out == null) {
			return;
		}
		try {
			out.write(buffer, offset, count);
			out.flush();
		} catch (IOException e) {
			System.out.println("BluetoothService: " + e.getMessage());
		}
	}

	public synchronized void stop() {
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
			System.out.println("BluetoothService: " + e.getMessage());
		}
		mSocket = null;
		// Cleared so that a later write is a no-op.
		mOut = null;
	}
}
