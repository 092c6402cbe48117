/*
 * Checks, on the simulated transport, that an exclusive user blocks commands from other senders.
 * It also checks that a NumberOfWaypoints reaches the WaypointsSender only while that sender is
 * the exclusive user, and that listeners get every message that is not null.
 */
package org.n52.ifgicopter.javamk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.n52.ifgicopter.javamk.incoming.CommandReceiveFactory;
import org.n52.ifgicopter.javamk.incoming.NumberOfWaypoints;
import org.n52.ifgicopter.javamk.outgoing.GetVersionCommand;
import org.n52.ifgicopter.javamk.outgoing.SendWaypointCommand;
import org.n52.ifgicopter.javamk.sender.WaypointsSender;

public class MKDataHandlerTest {

	@Test
	public void exclusiveUserAndWhereTheWaypointCountGoes() throws Exception {
		MKDataHandler handler = new MKDataHandler();
		handler.startDummy();
		final List<NumberOfWaypoints> toSender = new ArrayList<NumberOfWaypoints>();
		final List<CommandReceive> toListener = new ArrayList<CommandReceive>();
		// Never started; it only serves as the exclusive user, and its processResponse records the
		// message instead of acting on it.
		WaypointsSender sender = new WaypointsSender(new SendWaypointCommand[0], handler) {
			@Override
			public void processResponse(NumberOfWaypoints num) {
				toSender.add(num);
			}
		};
		handler.addListener(new MKDataListener() {
			public void receivedCommand(CommandReceive command) {
				toListener.add(command);
			}
		});
		Object other = new Object();
		// The frame is encoded, stripped of byte 13 by frameToString and parsed back, so it
		// carries a waypoint count of 1.
		NumberOfWaypoints count = (NumberOfWaypoints) CommandReceiveFactory.parseCommand(
				CommandSend.frameToString(CommandSend.encodeFrame(2, 'W', new int[] { 1 })).getBytes());

		assertTrue(handler.sendCommand(new GetVersionCommand(), other));
		// No exclusive user is set yet, so the listener gets this message and the sender does not.
		handler.processCommandInstance(count);
		assertTrue(toSender.isEmpty());

		handler.setExclusiveUser(sender);
		assertFalse(handler.sendCommand(new GetVersionCommand(), other));
		assertTrue(handler.sendCommand(new GetVersionCommand(), sender));
		handler.processCommandInstance(count);
		handler.processCommandInstance(null);
		assertEquals(1, toSender.size());
		// The listener got count twice and the sender once, and the null frame reached neither.
		assertEquals(2, toListener.size());

		handler.setExclusiveUser(null);
		assertTrue(handler.sendCommand(new GetVersionCommand(), other));
		handler.shutdown();
	}
}
