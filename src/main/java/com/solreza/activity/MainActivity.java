/*
 * Lists the phone's paired Bluetooth devices in a dialog, connects a BluetoothService to the one
 * tapped and shows the service's state messages as the window title; the service sits in a static
 * field for code outside the activity.
 */
package com.solreza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solreza.service.BluetoothService;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: offers the paired devices and connects the link, which HandleCard uses
 * through mService, to the one picked.
 */
public class MainActivity extends Activity {
	public static BluetoothService mService;

	/**
	 * Built on the main looper, so messages posted by the service's background thread set the
	 * title on the UI thread. STATE_CONNECTED carries the device name in msg.obj, and STATE_NONE,
	 * posted after a connection fails or ends, falls to default.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BluetoothService.STATE_CONNECTING:
				setTitle(R.string.title_connecting);
				break;
			case BluetoothService.STATE_CONNECTED:
				setTitle(getString(R.string.title_connected_to, msg.obj));
				break;
			default:
				setTitle(R.string.title_not_connected);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mService = new BluetoothService(mHandler);
		final List<BluetoothDevice> devices =
				new ArrayList<BluetoothDevice>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.select_device);
		// With nothing paired the dialog shows only a message, so no connection can start.
		if (devices.isEmpty()) {
			builder.setMessage(R.string.none_paired);
		} else {
			String[] names = new String[devices.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = devices.get(i).getName();
			}
			builder.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mService.connect(devices.get(which));
				}
			});
		}
		builder.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing the socket ends the reader thread's loop, which then posts STATE_NONE.
		mService.stop();
	}
}
