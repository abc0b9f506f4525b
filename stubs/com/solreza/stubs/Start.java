// The start on the host: Robolectric stands in for the phone. It does the host's part (Bluetooth
// on, the terminal's stand-in paired, BLUETOOTH_CONNECT granted), starts MainActivity, picks the
// terminal in its list as a user would, then runs the card operations of both HandleCard classes.
package com.solreza.stubs;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.solreza.action.HandleCard;
import com.solreza.activity.MainActivity;
import com.solreza.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
	public static final String NAME = "POS Terminal";
	public static final byte[] SERIAL = {0x12, 0x34, 0x56, 0x78};
	public static final byte[] KEY = {-1, -1, -1, -1, -1, -1};

	/** Turns Bluetooth on, grants BLUETOOTH_CONNECT and pairs a device named NAME. */
	public static BluetoothDevice pair() {
		shadowOf(RuntimeEnvironment.getApplication())
				.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName(NAME);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return device;
	}

	/** A card with SERIAL and KEY whose block n holds the bytes n*16 to n*16+15. */
	public static Terminal terminal(BluetoothDevice device) throws Exception {
		byte[][] blocks = new byte[64][16];
		for (int i = 0; i < 64 * 16; i++) {
			blocks[i / 16][i % 16] = (byte) i;
		}
		return new Terminal(device, SERIAL, KEY, blocks);
	}

	/** Starts MainActivity, picks the first device in its list and waits for the link. */
	public static MainActivity open() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		String connected = activity.getString(R.string.title_connected_to, NAME);
		for (int i = 0; i < 200 && !connected.contentEquals(activity.getTitle()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	@Test
	public void run() throws Exception {
		Terminal terminal = terminal(pair());
		MainActivity activity = open();
		HandleCard action = new HandleCard();
		com.solreza.util.HandleCard util = new com.solreza.util.HandleCard();
		StringBuilder out = new StringBuilder("== " + activity.getTitle() + "\n");
		long serial = util.RF_Request();
		out.append("card serial (util, action): " + serial + ", " + action.RF_Request() + "\n");
		out.append("log in (util, action): " + util.RF_AuthM1Card((byte) 0, (byte) 0, serial, KEY)
				+ ", " + action.RF_AuthM1Card((byte) 0, (byte) 0, serial, KEY) + "\n");
		out.append("block 4 read (util): " + util.RF_read((byte) 4) + "\n");
		out.append("block 4 read (action): " + action.RF_read((byte) 4) + "\n");
		byte[] data = HandleCard.toByteArray("00112233445566778899aabbccddeeff");
		out.append("block 5 written (util): " + util.RF_Write((byte) 5, data)
				+ ", read back: " + util.RF_read((byte) 5) + "\n");
		data = HandleCard.toByteArray("0000cafe000000000000000000000000");
		out.append("block 6 written (action): " + action.RF_Write((byte) 6, data)
				+ ", read back: " + action.RF_read((byte) 6) + "\n");
		out.append("MF_test: " + util.MF_test() + "\n");
		util.RF_Beep();
		action.RF_Beep();
		action.print("Coffee", "0042", "T-01", "007", HandleCard.byteArrayToHexString(SERIAL, 4, ""),
				"2026-12-17 10:00", "SALE", "1", "000001", "000123", "2027-12", "REF9", "10", "110",
				"12.50", "87.50");
		out.append("halt (util, action): " + util.MF_Halt() + ", " + action.MF_Halt() + "\n");
		out.append("read after halt (util): \"" + util.RF_read((byte) 4) + "\"\n");
		out.append("beeps heard: " + terminal.beeps + "\n");
		out.append("printed:\n" + terminal.printed());
		System.out.println(out);
	}
}
