package de.beltatix.phonerset.PhonelightMessages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.beltatix.phonerset.CallerLine.THCallerLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PhonelightMessagesTest {

	@Test
	public void dialAcceptCarriesLocationLineAudioStudioOwnerAndNumber() {
		THCallerLine line = new THCallerLine(1, 3, 1, 2, new ArrayList<>());
		byte[] bytes = new PhonelightDialAccept(1, line, 1, 2, 1, "0401").toBytes();
		assertArrayEquals(new byte[]{(byte) 0x86, 1, 3, 1, 2, 1, '0', '4', '0', '1'},
				java.util.Arrays.copyOf(bytes, 10));
	}

	@Test
	public void lineStatusFrameIsParsedIntoItsFields() {
		ByteBuffer frame = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		// header, version, length, type, line 2, state 5, audio 1, location 1, locks, owner 1,
		// audio mode, flags (hold ready + on air), transfer state, hold state, then the strings
		frame.put(new byte[]{(byte) 0xFE, 1, 0, (byte) 0xC3, 2, 5, 1, 1, 0, 1, 1, 0, 3, 0, 0});
		for (String s : new String[]{"0401234", "Meier", "Anna", "Berlin", ""}) {
			frame.put(s.getBytes(StandardCharsets.UTF_8)).put((byte) 0);
		}
		frame.putShort((short) 0).putShort((short) 0).put((byte) 0xFD);
		frame.flip();
		PhonelightLineStatus status = new PhonelightLineStatus(frame);
		assertEquals(2, status.getCallerLineIdx());
		assertEquals(5, status.lineState);
		assertTrue(status.lineLocked);
		assertTrue(status.holdReady);
		assertTrue(status.onAirIndication);
		assertEquals("0401234", status.phoneNumber);
		assertEquals("Meier", status.name);
		assertEquals("Berlin", status.city);
	}
}
