package org.n52.ifgicopter.javamk.protocol.dummy;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineSegment;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.ifgicopter.javamk.MKDataHandler;
import org.n52.ifgicopter.javamk.incoming.Data3D;
import org.n52.ifgicopter.javamk.incoming.FollowMeData;
import org.n52.ifgicopter.javamk.incoming.OSDData;
import org.n52.ifgicopter.javamk.protocol.AbstractCommLayer;
import org.n52.ifgicopter.javamk.structs.WaypointStruct;

/**
 * Transport without hardware. A background thread feeds generated OSD, follow-me and heading data
 * to the handler, and outgoing messages are only logged.
 */
public class DummyCommLayer extends AbstractCommLayer {

	/**
	 * This flag is static, so once one instance sets it to true, every later instance also uses
	 * random positions.
	 */
	protected static boolean USE_RANDOM = false;

	/**
	 * Hides the inherited logger of the same name; the methods here log through this one.
	 */
	public static Log COMMAND_LOGGER = LogFactory.getLog(COMMAND_LOGGER_IDENTIFIER);

	private Thread thread;

	/**
	 * Cleared by shutdown(). The worker loop checks it once per pass, so it stops only after the
	 * current pass of about one second finishes.
	 */
	private volatile boolean running = true;

	private Random rand = new Random();

	// file containing waypoints if not random positions used
	private String waypointFilePath = "config/dummy_waypoints.csv";

	private File waypointFile;

	// the waypoints to follow if not random positions used
	private List<WaypointStruct> waypoints;

	// if this is enabled the waypoints are linearized, the graph is approximated using the positions of the waypoints
	private boolean proximateRoute = true;

	// route approximation: represents the connections between the waypoints, positions are calculated using this object
	private LineString route;

	// route approximation
	private int posPerMin = 200;

	/**
	 * Together with posPerMin this sets how many steps the route is divided into: 200 * 5 = 1000.
	 */
	private int periodInMin = 5;

	public DummyCommLayer(final MKDataHandler mk) {
		super(mk);

		// A missing file, or one that gives no position, switches to random positions. A read or
		// parse failure is printed.
		if (!USE_RANDOM) {
			// read the waypoint file:
			waypointFile = new File(waypointFilePath);
			if (!waypointFile.exists()) {
				USE_RANDOM = true;
			}
			else {
				try {
					waypoints = readWaypoints(waypointFile);
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				if (waypoints == null || waypoints.isEmpty()) {
					USE_RANDOM = true;
				}
			}
		}

		// Worker thread. After an initial 30 s wait, each pass sends an OSD frame when at the
		// route start, then one follow-me position, then two heading samples 500 ms apart.
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(30000);
				}
				catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// index walks the position list. nextWaypointIndex feeds the waypoint index of the
				// OSD frames, the one byte that changes, and restarts at 0 on each lap.
				int index = 0;
				int count = 0;
				int nextWaypointIndex = 0;
				if (!USE_RANDOM) {
					count = waypoints.size();
				}
				while (running) {

					// start: create OSD data
					if (index == 0) {
						int waypointIndex = nextWaypointIndex++;
						// fixed sample OSD frame, only one byte changes per frame
						int[] dat = new int[] {
								0x03,
								0xE0,
								0x8F,
								0x8A,
								0x04,
								0x3C,
								0x24,
								0xF5,
								0x1E,
								0x33,
								0x2A,

								1,
								1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
								15,

								0,
								0,
								0,
								0,

								0x31,

								0x93,
								0x8A,
								0x04,
								0x9D,
								0x24,
								0xF5,
								0x1E,
								0x1A,
								0xC5,
								0x0A,
								0x0B,
								0x01,
								0x3B,
								0x00,

								0x4F,

								0x0A,
								waypointIndex,
								0x01,
								0x06,
								0x6B,
								0x00,

								0x01,
								0x00,
								0x00,
								0x00,

								0x7A,
								0x09,
								0x00,

								0x27,
								0x00,

								0xE1,
								0x00,

								0x04,
								0x01,
								0xBF,
								0x00,
								0x01,
								0x00,
								0xF7,
								0x07,
								0x00,
								0x00,
								0x00,
								0x00,
								0x00,
								0x1E,
								0x05,

								0x00,
								0x41,
								0x01,
								0x00,
								0x00 };
						mk.processCommandInstance(new OSDData(dat));
					}
					// end: send OSD data

					FollowMeData fm;
					WaypointStruct ws;
					if (USE_RANDOM) {
						// Random position near 7.582 / 51.947 degrees plus up to 0.0001 degree,
						// scaled by 10^7 to int. For example 7.58205 becomes 75820500. Altitude
						// lies in 5000..5089.
						ws = new WaypointStruct(
								(int) ((7.582d + rand.nextDouble() / 10000) * 10000000),
								(int) ((51.947d + rand.nextDouble() / 10000) * 10000000),
								5000 + rand.nextInt(90),
								1);
					}
					else {
						ws = waypoints.get(index);
						// A tolerance radius of 0 marks the segment starts added by
						// calculateProximateRoute, so an extra OSD frame goes out at each route
						// vertex.
						if (ws.getToleranceRadius() == 0) {
							int waypointIndex = nextWaypointIndex++;
							int[] dat = new int[] {
									0x03,
									0xE0,
									0x8F,
									0x8A,
									0x04,
									0x3C,
									0x24,
									0xF5,
									0x1E,
									0x33,
									0x2A,

									1,
									1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
									15,

									0,
									0,
									0,
									0,

									0x31,

									0x93,
									0x8A,
									0x04,
									0x9D,
									0x24,
									0xF5,
									0x1E,
									0x1A,
									0xC5,
									0x0A,
									0x0B,
									0x01,
									0x3B,
									0x00,

									0x4F,

									0x0A,
									waypointIndex,
									0x01,
									0x06,
									0x6B,
									0x00,

									0x01,
									0x00,
									0x00,
									0x00,

									0x7A,
									0x09,
									0x00,

									0x27,
									0x00,

									0xE1,
									0x00,

									0x04,
									0x01,
									0xBF,
									0x00,
									0x01,
									0x00,
									0xF7,
									0x07,
									0x00,
									0x00,
									0x00,
									0x00,
									0x00,
									0x1E,
									0x05,

									0x00,
									0x41,
									0x01,
									0x00,
									0x00 };
							mk.processCommandInstance(new OSDData(dat));
						}
					}
					fm = new FollowMeData(ws);
					if (COMMAND_LOGGER.isInfoEnabled()) {
						COMMAND_LOGGER.info("[in] " + fm.getOriginalString());
					}
					mk.processCommandInstance(fm);

					int head;
					// Heading in tenths of a degree close to north, either 3560..3599 or 0..39.
					if (rand.nextBoolean()) {
						head = 3599 - rand.nextInt(40); // 360 - 0 degree +/- 4
					}
					else {
						head = rand.nextInt(40);
					}
					mk.processCommandInstance(new Data3D(head));
					try {
						Thread.sleep(500);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}

					// other heading
					if (rand.nextBoolean()) {
						head = 3599 - rand.nextInt(40); // 360 - 0 degree +/- 4
					}
					else {
						head = rand.nextInt(40);
					}
					mk.processCommandInstance(new Data3D(head));
					try {
						Thread.sleep(500);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}

					// In random mode index stays 0, so an OSD frame is sent on every pass.
					if (!USE_RANDOM) {
						index++;
						// Past the last position, wrap to the first position and restart nextWaypointIndex.
						if (index >= count) {
							index = 0;
							nextWaypointIndex = 0;
						}
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Reads "lon;lat;alt" lines in degrees. Lines without exactly three fields are skipped, and an
	 * unparsable number throws NumberFormatException. Each waypoint gets tolerance radius 5.
	 */
	private List<WaypointStruct> readWaypoints(final File f) throws NumberFormatException, IOException {
		List<WaypointStruct> wps = new ArrayList<WaypointStruct>();

		// reading stream
		FileInputStream fis = new FileInputStream(f);
		InputStreamReader isr = new InputStreamReader(fis);
		BufferedReader br = new BufferedReader(isr);

		try {
			// iterate over all lines
			while (br.ready()) {
				String l = br.readLine();
				String[] values = l.split(";");
				if (values.length != 3) {
					continue;
				}
				double lon = Double.parseDouble(values[0]);
				double lat = Double.parseDouble(values[1]);
				double alt = Double.parseDouble(values[2]);

				// create waypoint
				WaypointStruct waypoint = new WaypointStruct((int) (lon * 10000000), (int) (lat * 10000000), (int) (alt * 1000), 5);
				wps.add(waypoint);
			}
		}
		finally {
			br.close();
		}

		// With approximation on, the caller receives the densified route, not the raw waypoints; a
		// single waypoint makes no route and is kept as it is.
		// The LineString is built first because calculateProximateRoute reads it.
		if (this.proximateRoute && wps.size() > 1) {
			// graph approximation

			/* Points of the route */
			Coordinate[] points = new Coordinate[wps.size()];
			for (int i = 0; i < points.length; i++) {
				double[] deg = wps.get(i).getPosition().getAsDegrees();
				points[i] = new Coordinate(deg[0], deg[1], deg[2]);
			}// end:points value assignment
			/* setting routes */
			route = new LineString(new CoordinateArraySequence(points), new GeometryFactory());
			return calculateProximateRoute(wps);
		}

		return wps;
	}

	/**
	 * Calculate a sequence of positions which approximate the given route (wps).
	 * 
	 * @param wps
	 * @return positions along the route
	 */
	private List<WaypointStruct> calculateProximateRoute(final List<WaypointStruct> wps) {

		// route length
		double length = this.route.getLength();
		// The step length c is a thousandth of the route length in degrees. For a route of 0.01, c
		// = 0.00001.
		int numSegments = this.posPerMin * this.periodInMin;
		double c = length / numSegments;

		// construct the sequence of positions along each segment
		List<WaypointStruct> positionSequence = new ArrayList<WaypointStruct>();
		Coordinate[] coords = this.route.getCoordinates();
		LineSegment segment = null;
		Coordinate from;
		Coordinate to = null;
		for (int i = 0; i < coords.length - 1; i++) {
			from = coords[i];
			to = coords[i + 1];
			segment = new LineSegment(from, to);
			double segLength = segment.getLength();
			// Segments shorter than c give 0 and get no interior points. A segment of 0.003 with c
			// = 0.00001 gives 300.
			int segC = (int) Math.floor(segLength / c);

			// add the segment start
			int alt = wps.get(i).getPosition().getAltitude();
			// The altitude is taken from the waypoint at the segment start. The last waypoint is
			// never emitted itself.
			positionSequence.add(new WaypointStruct((int) (from.x * 10000000), (int) (from.y * 10000000), alt, 5));
			// add positions scattered around the segment start
			double lon;
			double lat;
			// Seven copies of the start, each shifted by up to 0.00001 degree per axis.
			for (int j = 0; j < 7; j++) {
				lon = (rand.nextBoolean() ? (from.x - rand.nextDouble() / 100000) : (from.x + rand.nextDouble() / 100000));
				lat = (rand.nextBoolean() ? (from.y - rand.nextDouble() / 100000) : (from.y + rand.nextDouble() / 100000));
				positionSequence.add(new WaypointStruct((int) (lon * 10000000), (int) (lat * 10000000), alt, 5));
			}
			// The start is repeated with radius 0 so that the worker loop sends an OSD frame here.
			positionSequence.add(new WaypointStruct((int) (from.x * 10000000), (int) (from.y * 10000000), alt, 0));

			// add regular waypoints
			if (segC > 0) {
				double a = (to.x - from.x) / segC;
				double b = (to.y - from.y) / segC;

				// j runs from 1 to segC - 1 because the start was already added and the end is the
				// next segment's start. That gives 299 points for segC = 300.
				for (int j = 1; j < segC; j++) {
					lon = from.x + j * a;
					lat = from.y + j * b;
					// modify
					lon = rand.nextBoolean() ? (lon - rand.nextDouble() / 100000) : (lon + rand.nextDouble() / 100000);
					lat = rand.nextBoolean() ? (lat - rand.nextDouble() / 100000) : (lat + rand.nextDouble() / 100000);

					alt = wps.get(i).getPosition().getAltitude();
					positionSequence.add(new WaypointStruct((int) (lon * 10000000), (int) (lat * 10000000), alt, 5));
				}
			}
		}

		return positionSequence;
	}

	@Override
	public void send(final byte[] msg) throws IOException {
		// Nothing is transmitted; the message is only logged at debug level.
		if (COMMAND_LOGGER.isDebugEnabled()) {
			COMMAND_LOGGER.debug("[OUT]: " + new String(msg));
		}
	}

	@Override
	public void shutdown() throws Exception {
		running = false;
	}

	@Override
	public Object getOpenPortByIdentifier(final String port) {
		// The port argument is ignored. Each call creates a new simulated port with its own event
		// thread.
		return new DummySensorSerialPort();
	}

	@Override
	public void freeUnneededPorts() {
		;
	}

	@Override
	public String getSerialPortName() {		
		return null;
	}

	@Override
	public String findMKPort() throws UnsupportedOperationException, Exception {
		throw new UnsupportedOperationException("Not implemented for DummyCommLayer.");
	}

	@Override
	public String openPort() throws Exception {
		return "";
	}
}
