package com.solreza;

import com.solreza.action.HandleCard;
import com.solreza.stubs.Start;
import com.solreza.stubs.Terminal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The card operations of both HandleCard classes, through MainActivity's link to the terminal. */
@RunWith(RobolectricTestRunner.class)
public class HandleCardTest {
	private static final long SERIAL = 0x12345678L;
	private static final String BLOCK4 = "404142434445464748494a4b4c4d4e4f";
	private final HandleCard action = new HandleCard();
	private final com.solreza.util.HandleCard util = new com.solreza.util.HandleCard();
	private Terminal terminal;

	@Before
	public void connect() throws Exception {
		terminal = Start.terminal(Start.pair());
		Start.open();
	}

	private void logIn() {
		// Terminal checks only the serial and key, not the two leading arguments.
		assertTrue(util.RF_AuthM1Card((byte) 1, (byte) 0, SERIAL, Start.KEY));
	}

	@Test
	public void findsTheCard() {
		assertEquals(SERIAL, util.RF_Request());
		assertEquals(SERIAL, action.RF_Request());
	}

	@Test
	public void logsInWithTheCardsKeyOnly() {
		assertTrue(util.RF_AuthM1Card((byte) 0, (byte) 0, SERIAL, Start.KEY));
		assertTrue(action.RF_AuthM1Card((byte) 0, (byte) 0, SERIAL, Start.KEY));
		assertFalse(util.RF_AuthM1Card((byte) 0, (byte) 0, SERIAL, new byte[6]));
		assertFalse(action.RF_AuthM1Card((byte) 0, (byte) 0, SERIAL, new byte[6]));
	}

	@Test
	public void readsABlockAfterALogIn() {
		// Before a log-in, Terminal answers with status 1 and no data.
		assertEquals("", util.RF_read((byte) 4));
		assertEquals(0L, (long) action.RF_read((byte) 4));
		logIn();
		assertEquals(BLOCK4, util.RF_read((byte) 4));
		// 0x40414243 is block 4's first four bytes.
		assertEquals(0x40414243L, (long) action.RF_read((byte) 4));
	}

	@Test
	public void writesABlockAndReadsItBack() {
		logIn();
		byte[] data = HandleCard.toByteArray("00112233445566778899aabbccddeeff");
		assertTrue(util.RF_Write((byte) 5, data));
		assertEquals("00112233445566778899aabbccddeeff", util.RF_read((byte) 5));
		// Terminal copies a written block out of the frame, so this change leaves block 5 alone;
		// block 6 then starts 7f 11 22 33.
		data[0] = 0x7f;
		assertTrue(action.RF_Write((byte) 6, data));
		assertEquals(0x7f112233L, (long) action.RF_read((byte) 6));
	}

	@Test
	public void haltEndsTheLogIn() {
		logIn();
		// Halt clears Terminal's log-in, so the next read is refused.
		assertTrue(util.MF_Halt());
		assertEquals("", util.RF_read((byte) 4));
		logIn();
		assertTrue(action.MF_Halt());
		assertEquals(0L, (long) action.RF_read((byte) 4));
		logIn();
		assertEquals(BLOCK4, util.RF_read((byte) 4));
	}

	@Test
	public void beepsReachTheTerminal() {
		// Terminal counts a beep without replying, so there is no answer to wait on.
		util.RF_Beep();
		action.RF_Beep();
		util.RF_Request(); // answered after both beeps
		assertEquals(2, terminal.beeps);
	}

	@Test
	public void printsTheReceiptTwice() {
		action.print("Coffee", "0042", "T-01", "007", "12345678", "2026-12-17 10:00", "SALE", "1",
				"000001", "000123", "2027-12", "REF9", "10", "110", "12.50", "87.50");
		action.MF_Halt(); // answered after the receipt
		// Terminal keeps every byte outside 0x02 frames and three-byte sequences led by 0x1B as
		// printed text, decoded as GB2312.
		String printed = terminal.printed();
		String copy = printed.substring(0, printed.length() / 2);
		assertEquals(copy + copy, printed);
		assertTrue(copy.startsWith("            POS签购单\n"));
		assertTrue(copy.contains("\n商品名称(TRADENAME)：Coffee\n"));
		assertTrue(copy.contains("\n余额(BALANCE):：87.50\n"));
	}

	@Test
	public void mfTestReadsBlockOne() {
		// Terminal serves reads only after a log-in and none comes first here, so MF_test's own
		// steps reach block 1 (0x10 to 0x1f).
		assertEquals("101112131415161718191a1b1c1d1e1f", util.MF_test());
	}

	@Test
	public void convertsHexAndNumbers() {
		byte[] bytes = {0x0a, (byte) 0xff, 0x01, 0x7f};
		// Only the first two bytes are converted; this class puts the separator after each byte,
		// including the last.
		assertEquals("0a ff ", HandleCard.byteArrayToHexString(bytes, 2, " "));
		assertEquals("0aff", com.solreza.util.HandleCard.byteArrayToHexString(bytes, 2, ""));
		assertArrayEquals(new byte[] {0x1a, (byte) 0xf0}, HandleCard.toByteArray("1aF0"));
		assertArrayEquals(new byte[] {0x1a, (byte) 0xf0}, com.solreza.util.HandleCard.toByteArray("1aF0"));
		// uintToBytes keeps the low 32 bits, so 0x7ff01ff01 comes back as 0xff01ff01.
		assertEquals(0xff01ff01L, HandleCard.bytesToUint(HandleCard.uintToBytes(0x7ff01ff01L)));
		assertEquals(0xff01ff01L, com.solreza.util.HandleCard.bytesToUint(
				com.solreza.util.HandleCard.uintToBytes(0x7ff01ff01L)));
		assertArrayEquals(new byte[] {0x0a, (byte) 0xff, 0x01, 0x7f}, HandleCard.uintToBytes(0x0aff017fL));
		assertArrayEquals(bytes, com.solreza.util.HandleCard.uintToBytes(0x0aff017fL));
	}
}
