package com.solreza.activity;

import android.Manifest;
import android.bluetooth.BluetoothSocket;

import com.solreza.action.HandleCard;
import com.solreza.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and the link that HandleCard's replies come through. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final HandleCard action = new HandleCard();
	private final com.solreza.util.HandleCard util = new com.solreza.util.HandleCard();

	@Test
	public void connectsToThePairedDevicePicked() throws Exception {
		Start.pair();
		MainActivity activity = Start.open();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.select_device), dialog.getTitle().toString());
		assertEquals(Start.NAME, dialog.getItems()[0].toString());
		// Start.open waits up to 200 rounds for this title, so the check fails if the link never
		// came up.
		assertEquals(activity.getString(R.string.title_connected_to, Start.NAME), activity.getTitle().toString());
	}

	@Test
	public void saysWhenNoneIsPairedOrTheConnectionFails() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		// The permission is granted but nothing is paired, so the dialog shows a message instead
		// of items.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(activity.getString(R.string.none_paired),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		BluetoothSocket socket = Start.pair().createRfcommSocketToServiceRecord(UUID.randomUUID());
		socket.close(); // its connect() fails
		activity = Start.open();
		// The failed connect posts STATE_NONE, and open's wait runs out without reaching the
		// connected title.
		assertEquals(activity.getString(R.string.title_not_connected), activity.getTitle().toString());
	}

	@Test
	public void takesWholeFramesAndRefusesABadBcc() throws Exception {
		BluetoothSocket socket = Start.pair().createRfcommSocketToServiceRecord(UUID.randomUUID());
		Start.open();
		// Noise, then a good reply (bcc 0x3e); then two replies whose bcc, 0x3f, is wrong.
		final byte[][] replies = {
				{0x55, 2, 0, 7, 0x31, 0, 0, 0x12, 0x34, 0x56, 0x78, 0x3e, 3},
				{2, 0, 7, 0x31, 0, 0, 0x12, 0x34, 0x56, 0x78, 0x3f, 3},
				{2, 0, 7, 0x31, 0, 0, 0x12, 0x34, 0x56, 0x78, 0x3f, 3}};
		// Stands in for the terminal. Each reply is fed only after nine request bytes have been
		// read, so it follows its own request.
		new Thread(() -> {
			try {
				for (byte[] reply : replies) {
					shadowOf(socket).getOutputStreamSink().read(new byte[9]);
					shadowOf(socket).getInputStreamFeeder().write(reply);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}).start();
		// The leading 0x55 is skipped because receive waits for a 0x02.
		assertEquals(0x12345678L, util.RF_Request());
		// These frames differ from the first only in their bcc, so the zeros show each class
		// refusing them.
		assertEquals(0L, util.RF_Request());
		assertEquals(0L, action.RF_Request());
	}

	@Test
	public void withNothingAnsweringFindGivesZeroAndHaltTrue() throws Exception {
		Start.pair();
		Start.open();
		// No Terminal is made here, so no reply ever comes.
		assertEquals(0L, util.RF_Request());
		assertEquals(0L, action.RF_Request());
		assertTrue(util.MF_Halt());
		assertTrue(action.MF_Halt());
	}
}
