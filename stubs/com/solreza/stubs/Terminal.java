// A stand-in for the Bluetooth POS terminal (M1 card reader and receipt printer), which is a
// device and is not rebuilt here. It sits on the device's end of Robolectric's Bluetooth socket,
// holds one card, answers the app's frames as the terminal does and keeps what is printed.
package com.solreza.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class Terminal extends Thread {
	private final byte[] serial;
	private final byte[] key;
	private final byte[][] blocks;
	private final InputStream in;
	private final OutputStream out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private boolean loggedIn;
	public volatile int beeps;

	public Terminal(BluetoothDevice device, byte[] serial, byte[] key, byte[][] blocks) throws IOException {
		this.serial = serial;
		this.key = key;
		this.blocks = blocks;
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		in = shadowOf(socket).getOutputStreamSink();
		out = shadowOf(socket).getInputStreamFeeder();
		setDaemon(true);
		start();
	}

	/** What the printer has received, as text. */
	public synchronized String printed() {
		return new String(printed.toByteArray(), Charset.forName("GB2312"));
	}

	@Override
	public void run() {
		try {
			int b;
			while ((b = in.read()) >= 0) {
				if (b == 0x02) {
					in.read();
					byte[] frame = new byte[in.read() + 2];
					for (int i = 0; i < frame.length; i++) {
						frame[i] = (byte) in.read();
					}
					answer(frame);
				} else if (b == 0x1B) {
					in.read();
					in.read();
				} else {
					synchronized (this) {
						printed.write(b);
					}
				}
			}
		} catch (IOException e) {
			System.out.println("Terminal: " + e.getMessage());
		}
	}

	// frame holds the bytes after the length: A7, the command, its data, bcc and 03.
	private void answer(byte[] frame) throws IOException {
		byte command = frame[1];
		int block = frame[2] & 0xff;
		switch (command) {
		case 0x31:
			reply(command, 0, new byte[] {0, serial[0], serial[1], serial[2], serial[3]});
			break;
		case 0x32:
			loggedIn = Arrays.equals(Arrays.copyOfRange(frame, 4, 8), serial)
					&& Arrays.equals(Arrays.copyOfRange(frame, 8, 14), key);
			reply(command, loggedIn ? 0 : 1, new byte[0]);
			break;
		case 0x33:
			boolean readable = loggedIn && block < blocks.length;
			reply(command, readable ? 0 : 1, readable ? blocks[block] : new byte[0]);
			break;
		case 0x34:
			boolean writable = loggedIn && block < blocks.length;
			if (writable) {
				blocks[block] = Arrays.copyOfRange(frame, 3, 19);
			}
			reply(command, writable ? 0 : 1, new byte[0]);
			break;
		case 0x38:
			loggedIn = false;
			reply(command, 0, new byte[0]);
			break;
		case (byte) 0x99:
			beeps++;
			break;
		}
	}

	// A reply: 02 00 len, the command, its status, the data, bcc (XOR of bytes 1 to len+2), 03.
	private void reply(byte command, int status, byte[] data) throws IOException {
		byte[] reply = new byte[data.length + 7];
		reply[0] = 0x02;
		reply[2] = (byte) (data.length + 2);
		reply[3] = command;
		reply[4] = (byte) status;
		System.arraycopy(data, 0, reply, 5, data.length);
		for (int i = 1; i < reply.length - 2; i++) {
			reply[reply.length - 2] ^= reply[i];
		}
		reply[reply.length - 1] = 0x03;
		out.write(reply);
		out.flush();
	}
}
