/*
 * Checks CommonUtil's byte escaping against PacketManager's unescaping and frame parsing, with no
 * device involved. Each frame test makes the PrefManager instance first, builds a PacketManager
 * with a null second argument, hands it wire bytes with push, undoes the escapes with
 * deleteSpecialCharacter, and then calls getOneFrame, which returns true when it has taken a good
 * frame and filled frameParsor. The last test shows how PrefManager answers a null context.
 */
package com.alnevex.otdrv3rt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alnevex.otdrv3rt.common.CommonUtil;
import com.alnevex.otdrv3rt.parser.PacketManager;
import com.alnevex.otdrv3rt.preference.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Frame escaping against PacketManager's unescaping, and the preferences PacketManager reaches without a context. */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static byte[] frameWithAllEscapes() {
		// STX, seq, len 14, cmd 0x02, ack to app, ctrl one time, rsv, data 0A 0D 7D 7E, ETX
		return new byte[] {0x7E, 0x0D, 14, 0, 0x02, 1, 3, 0x0A, 0x0A, 0x0D, 0x7D, 0x7E, 0x11, 0x7F};
	}

	private static byte[] escaped(byte[] frame) {
		ArrayList<Byte> list = CommonUtil.specialCharacterAdd(frame);
		return CommonUtil.convertToBytes(list);
	}

	@Test
	public void escapedFrameRoundTripsThroughPacketManager() {
		PrefManager.getInstance(app);
		PacketManager pm = new PacketManager(app, null);
		byte[] frame = frameWithAllEscapes();
		byte[] wire = escaped(frame);
		// The escaped frame is five bytes longer; wire[1] being 0x7D in the next test shows that
		// an escape byte goes before the byte it escapes.
		assertEquals(frame.length + 5, wire.length);

		pm.push(wire);
		pm.deleteSpecialCharacter();
		assertTrue(pm.getOneFrame());
		// seq and rsv come back as the original 0x0D and 0x0A, not as escape pairs.
		assertEquals(0x0D, pm.frameParsor.seq);
		assertEquals(0x0A, pm.frameParsor.rsv);
		// The data list is copied and turned into bytes; it holds five bytes, 0x11 included.
		assertArrayEquals(new byte[] {0x0A, 0x0D, 0x7D, 0x7E, 0x11}, CommonUtil.convertToBytes(new ArrayList<Byte>(pm.frameParsor.data)));
	}

	@Test
	public void escapePairSplitAcrossTwoReadsIsJoined() {
		PrefManager.getInstance(app);
		PacketManager pm = new PacketManager(app, null);
		byte[] wire = escaped(frameWithAllEscapes());
		int cut = 2; // wire[1] is the 0x7D that escapes seq 0x0D
		assertEquals(0x7D, wire[1]);
		byte[] first = new byte[cut], second = new byte[wire.length - cut];
		System.arraycopy(wire, 0, first, 0, cut);
		System.arraycopy(wire, cut, second, 0, second.length);

		pm.push(first);
		pm.deleteSpecialCharacter();
		// With the cut right after the escape byte, no frame is found yet; the held 0x7D must be
		// joined with the first byte of the next read.
		assertFalse(pm.getOneFrame());
		pm.push(second);
		pm.deleteSpecialCharacter();
		assertTrue(pm.getOneFrame());
		assertEquals(0x0D, pm.frameParsor.seq);
		assertEquals(5, pm.frameParsor.data.size());
	}

	@Test
	public void junkBeforeAFrameIsDroppedAndABadEtxFrameIsConsumed() {
		PrefManager.getInstance(app);
		PacketManager pm = new PacketManager(app, null);
		byte[] bad = frameWithAllEscapes();
		bad[bad.length - 1] = 0x55; // no ETX
		// Two junk bytes come before any STX.
		pm.push(new byte[] {0x0D, 0x01});
		pm.push(escaped(bad));
		pm.push(escaped(frameWithAllEscapes()));
		pm.deleteSpecialCharacter();
		// The first call consumes the bad-ETX frame and returns false, the second returns the good
		// one, and the third finds nothing left.
		assertFalse(pm.getOneFrame());
		assertTrue(pm.getOneFrame());
		assertEquals(0x7F, pm.frameParsor.etx);
		assertFalse(pm.getOneFrame());
	}

	@Test
	public void nullContextReturnsTheInstanceAnActivityMade() {
		PrefManager made = PrefManager.getInstance(app);
		made.setCoreSOR("7");
		// A null context returns the instance made earlier, and a fresh PrefManager reads the same
		// stored value, so values live in shared storage.
		assertSame(made, PrefManager.getInstance(null));
		assertEquals("7", new PrefManager(app).getCoreSOR());
	}
}
