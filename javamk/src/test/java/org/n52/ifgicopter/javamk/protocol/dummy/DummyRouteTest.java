/*
 * Runs the simulated copter on the waypoint file and checks the positions, radii, headings and OSD
 * frames it reports. It then runs MKExample in a child JVM on a broken waypoint file to check that
 * it falls back to random positions.
 */
package org.n52.ifgicopter.javamk.protocol.dummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.n52.ifgicopter.javamk.CommandReceive;
import org.n52.ifgicopter.javamk.MKDataHandler;
import org.n52.ifgicopter.javamk.MKDataListener;
import org.n52.ifgicopter.javamk.incoming.Data3D;
import org.n52.ifgicopter.javamk.incoming.FollowMeData;
import org.n52.ifgicopter.javamk.incoming.OSDData;

/**
 * The simulated copter with config/dummy_waypoints.csv (the module's working directory).
 */
public class DummyRouteTest {

	@Test
	public void followMePositionsWalkTheDensifiedRoute() throws Exception {
		final List<CommandReceive> received = Collections.synchronizedList(new ArrayList<CommandReceive>());
		MKDataHandler handler = new MKDataHandler();
		handler.addListener(new MKDataListener() {
			public void receivedCommand(CommandReceive command) {
				received.add(command);
			}
		});
		handler.startDummy();
		// This covers the 30 s until the first data plus about ten one-second passes.
		Thread.sleep(40500);
		handler.shutdown();

		List<double[]> positions = new ArrayList<double[]>();
		List<Integer> radius = new ArrayList<Integer>();
		int osd = 0;
		int headings = 0;
		synchronized (received) {
			for (CommandReceive c : received) {
				if (c instanceof FollowMeData) {
					positions.add(((FollowMeData) c).getWaypoint().getPosition().getAsDegrees());
					radius.add((int) ((FollowMeData) c).getWaypoint().getToleranceRadius());
				}
				else if (c instanceof OSDData) {
					osd++;
					assertEquals(3, ((OSDData) c).getNaviData().getVersion());
				}
				else if (c instanceof Data3D) {
					int head = ((Data3D) c).getData3D().getHeading();
					// Heading is in tenths of a degree, so this allows 4 degrees on either side of
					// north, wrapping at 3600.
					assertTrue(head < 40 || (head >= 3560 && head < 3600));
					headings++;
				}
			}
		}
		// one pass a second, each with two headings
		assertTrue(positions.size() >= 10);
		// The -1 allows the last pass to lose one heading at shutdown.
		assertTrue(headings >= 2 * positions.size() - 1);
		// the route starts at the first waypoint, then seven positions scattered around it
		assertEquals(7.5820, positions.get(0)[0], 1e-6);
		assertEquals(51.9470, positions.get(0)[1], 1e-6);
		assertEquals(50.0, positions.get(0)[2], 1e-9);
		for (int i = 0; i < 9; i++) {
			assertEquals(7.5820, positions.get(i)[0], 1.1e-5);
			assertEquals(51.9470, positions.get(i)[1], 1.1e-5);
			// The ninth position, the segment start, has radius 0; the eight before it have 5.
			assertEquals(i == 8 ? 0 : 5, (int) radius.get(i));
		}
		// the segment start (radius 0) brings a second OSD frame
		assertEquals(2, osd);
	}

	@Test
	public void aWaypointFileWithAWrongNumberGivesRandomPositions() throws Exception {
		// the example's dummy mode, run where config/dummy_waypoints.csv has a field that is no number
		File dir = Files.createTempDirectory("dummy").toFile();
		new File(dir, "config").mkdir();
		FileWriter w = new FileWriter(new File(dir, "config/dummy_waypoints.csv"));
		// The second field is not a number.
		w.write("7.5820;x;50\n");
		w.close();
		// The child uses the same java binary and class path as the test, with stderr merged so
		// only one stream has to be read.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "org.n52.ifgicopter.javamk.example.MKExample", "dummy")
				.directory(dir).redirectErrorStream(true).start();
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			long end = System.currentTimeMillis() + 40000;
			String line;
			while ((line = r.readLine()) != null && !line.startsWith("FollowMeData: ")) {
				assertTrue("no position within 40 s", System.currentTimeMillis() < end);
			}
			// The printed position starts with latitude; 51.947 is the random mode's fixed point,
			// as checked in DummyRandomTest.
			assertTrue(line, line.startsWith("FollowMeData: GPS Position: 51.947"));
		}
		finally {
			// The child waits for Enter and its sensor thread never ends, so it has to be killed.
			p.destroy();
		}
	}
}
