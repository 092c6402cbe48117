/*
 * Checks frame coding in both directions. Messages built from values parse back to the same
 * fields, frames follow the shared layout, and bad frames give null. It also checks that the
 * factory picks the class by the command character and that the struct readers turn bytes into
 * signed or unsigned numbers.
 */
package org.n52.ifgicopter.javamk.incoming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.n52.ifgicopter.javamk.CommandReceive;
import org.n52.ifgicopter.javamk.CommandSend;
import org.n52.ifgicopter.javamk.outgoing.GetVersionCommand;
import org.n52.ifgicopter.javamk.outgoing.SendWaypointCommand;
import org.n52.ifgicopter.javamk.structs.GPSPosDevStruct;
import org.n52.ifgicopter.javamk.structs.NaviDataStruct;
import org.n52.ifgicopter.javamk.structs.WaypointStruct;

public class FrameTest {

	private static CommandReceive parse(byte[] frame) {
		// RXTXCommLayer hands on the bytes before byte 13
		assertEquals(13, frame[frame.length - 1]);
		return CommandReceiveFactory.parseCommand(Arrays.copyOf(frame, frame.length - 1));
	}

	private static byte[] frame(String text) {
		return text.getBytes();
	}

	@Test
	public void messagesBuiltFromValuesParseBack() {
		WaypointStruct ws = new WaypointStruct(-75820500, 519470000, 50000, 5, 7, 3);
		FollowMeData fm = new FollowMeData(ws);
		// getOriginalString already lacks byte 13, so it goes straight to the factory without the
		// parse helper.
		CommandReceive parsed = CommandReceiveFactory.parseCommand(frame(fm.getOriginalString()));
		assertTrue(parsed instanceof FollowMeData);
		WaypointStruct back = ((FollowMeData) parsed).getWaypoint();
		assertEquals(-75820500, back.getPosition().getLongitude());
		assertEquals(519470000, back.getPosition().getLatitude());
		assertEquals(50000, back.getPosition().getAltitude());
		// Status 1 and altitude rate 20 are not among the constructor arguments; the test expects
		// the struct to supply them itself.
		assertEquals(1, back.getPosition().getStatus());
		assertEquals(5, back.getToleranceRadius());
		assertEquals(7, back.getHoldTime());
		assertEquals(3, back.getIndex());
		assertEquals(20, back.getAltitudeRate());

		// 3599 is stored as 0x0F, 0x0E in bytes 4 and 5, and every other byte is 0, so nick reads
		// back as 0.
		Data3D d = (Data3D) CommandReceiveFactory.parseCommand(frame(new Data3D(3599).getOriginalString()));
		assertEquals(3599, d.getData3D().getHeading());
		assertEquals(0, d.getData3D().getAngleNick());

		int[] navi = new int[NaviDataStruct.STRUCT_SIZE];
		navi[0] = 3;
		// Version goes at offset 0 and longitude at offsets 1 to 4, lowest byte first, as
		// convertFromSigned32Bit reads them.
		navi[1] = 0xC0; navi[2] = 0x68; navi[3] = 0x78; navi[4] = 0x04;
		// 0xE8, 0x03 at offsets 51 and 52 give 0x03E8 = 1000 for the altimeter.
		navi[48] = 2; navi[49] = 4; navi[50] = 9; navi[51] = 0xE8; navi[52] = 0x03;
		OSDData osd = (OSDData) CommandReceiveFactory.parseCommand(frame(new OSDData(navi).getOriginalString()));
		assertEquals(3, osd.getNaviData().getVersion());
		assertEquals(75000000, osd.getNaviData().getCurrentPosition().getLongitude());
		assertEquals(2, osd.getNaviData().getWaypointIndex());
		assertEquals(4, osd.getNaviData().getWaypointNumber());
		assertEquals(9, osd.getNaviData().getSatellitesInUse());
		assertEquals(1000, osd.getNaviData().getAltimeter());
	}

	@Test
	public void frameCodingAndCheck() {
		// '#' + 'c' + 'v' = 252 = 3 * 64 + 60
		assertEquals("#cv@y\r", new String(new GetVersionCommand().getDataAsByteArray()));
		// 0x01 0x02 0x03 in six-bit groups: 0, 16, 8, 3
		byte[] f = CommandSend.encodeFrame(1, 'X', new int[] { 1, 2, 3 });
		assertEquals("#bX=ME@", new String(f, 0, 7));
		// two bytes are filled up to a group of three
		assertArrayEquals(new int[] { 0xFF, 0x80, 0 }, parse(CommandSend.encodeFrame(1, 'X', new int[] { 0xFF, 0x80 })).getData());

		byte[] wrong = CommandSend.encodeFrame(2, 'W', new int[] { 4 });
		// Index length - 2 is the second check character, the last byte before byte 13.
		wrong[wrong.length - 2]++;
		assertNull(parse(wrong));
		byte[] changedData = CommandSend.encodeFrame(2, 'W', new int[] { 4 });
		// Index 4 is the second data character; the byte sum is now one higher than the check
		// characters encode.
		changedData[4]++;
		assertNull(parse(changedData));
		// Two bytes, below the five-byte minimum.
		assertNull(CommandReceiveFactory.parseCommand(frame("#c")));
		// Long enough, but the first byte is not '#'.
		assertNull(CommandReceiveFactory.parseCommand(frame("xcW=@==")));
	}

	@Test
	public void factoryDispatchesByCommand() {
		assertTrue(parse(CommandSend.encodeFrame(2, 'V', new int[] { 0, 28, 11, 0, 3 })) instanceof VersionInfo);
		CommandReceive count = parse(CommandSend.encodeFrame(2, 'W', new int[] { 4 }));
		assertEquals(4, ((NumberOfWaypoints) count).getWaypointCount());
		// an unknown command still arrives as a plain message
		assertSame(CommandReceive.class, parse(CommandSend.encodeFrame(2, 'k', new int[] { 1 })).getClass());
	}

	@Test
	public void structDecoding() {
		assertEquals(-2, CommandReceive.convertFromSignedInt(0xFE, 0xFF));
		assertEquals(528, CommandReceive.convertFromSignedInt(0x10, 0x02));
		// These bytes make 0xFB879740, the two's complement of 75000000.
		assertEquals(-75000000, CommandReceive.convertFromSigned32Bit(0x40, 0x97, 0x87, 0xFB));
		// deviations are unsigned
		GPSPosDevStruct dev = new GPSPosDevStruct(new int[] { 0xFF, 0xFF, 0x10, 0x02 }, 0);
		// The same two bytes that convertFromSignedInt reads as -1 give 65535 here.
		assertEquals(65535, dev.getDistance());
		assertEquals(528, dev.getBearing());
	}

	@Test
	public void resetWaypointHasAnInvalidPosition() {
		SendWaypointCommand reset = new SendWaypointCommand(true);
		byte[] f = reset.getDataAsByteArray();
		CommandReceive parsed = parse(f);
		WaypointStruct back = new WaypointStruct(parsed.getData(), 0);
		// Status 0 marks the invalid position that the reset constructor sets.
		assertEquals(0, back.getPosition().getStatus());
		assertEquals('w', f[2]);
	}
}
