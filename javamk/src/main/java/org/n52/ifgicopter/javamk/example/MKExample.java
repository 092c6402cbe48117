package org.n52.ifgicopter.javamk.example;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.n52.ifgicopter.javamk.CommandReceive;
import org.n52.ifgicopter.javamk.MKDataHandler;
import org.n52.ifgicopter.javamk.MKDataListener;
import org.n52.ifgicopter.javamk.incoming.Data3D;
import org.n52.ifgicopter.javamk.incoming.FollowMeData;
import org.n52.ifgicopter.javamk.incoming.NumberOfWaypoints;
import org.n52.ifgicopter.javamk.incoming.OSDData;
import org.n52.ifgicopter.javamk.outgoing.SendWaypointCommand;
import org.n52.ifgicopter.javamk.sender.WaypointsSender;
import org.n52.ifgicopter.javamk.structs.WaypointStruct;

/**
 * Prints every message from the MK: the simulated copter ("dummy"), a named serial port ("port
 * NAME") or the port that answers a version request ("find"). "--sensor NAME" also prints what
 * arrives on an extra sensor port; the simulated copter always reads its simulated sensor. A
 * last argument names a file of "lon;lat;alt" lines that is uploaded as a waypoint list. Enter
 * stops it.
 */
public class MKExample implements MKDataListener {

	public static void main(String[] args) throws Exception {
		List<String> rest = new ArrayList<String>(Arrays.asList(args));
		if (rest.isEmpty()) {
			System.out.println("Arguments: dummy | port NAME | find, then [--sensor NAME] [waypoints.csv]");
			return;
		}
		String sensorPort = null;
		int s = rest.indexOf("--sensor");
		if (s >= 0) {
			sensorPort = rest.get(s + 1);
			rest.remove(s + 1);
			rest.remove(s);
		}

		MKDataHandler handler = new MKDataHandler();
		handler.addListener(new MKExample());
		String mode = rest.remove(0);
		if ("dummy".equals(mode)) {
			handler.startDummy();
			sensorPort = "dummy";
			System.out.println("Simulated copter started, its first data come after 30 s.");
		}
		else if ("port".equals(mode)) {
			System.out.println("Opened " + handler.openPort(rest.remove(0)));
		}
		else {
			System.out.println("MK found on " + handler.findMKPort());
		}
		if (sensorPort != null) {
			readSensor((SerialPort) handler.getOpenPortByIdentifier(sensorPort));
		}
		handler.freeUnneededPorts();

		if (!rest.isEmpty()) {
			WaypointsSender sender = new WaypointsSender(readWaypoints(rest.get(0)), handler);
			sender.start();
			sender.join();
		}
		System.in.read();
		handler.shutdown();
		// the simulated sensor port's thread has no end
		System.exit(0);
	}

	private static void readSensor(SerialPort port) throws Exception {
		final InputStream in = port.getInputStream();
		// gnu.io needs the listener before the notification: a port that find() tried has none
		port.addEventListener(new SerialPortEventListener() {
			public void serialEvent(SerialPortEvent event) {
				StringBuilder sb = new StringBuilder();
				try {
					while (in.available() > 0) {
						sb.append((char) in.read());
					}
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				System.out.println("Sensor: " + sb);
			}
		});
		port.notifyOnDataAvailable(true);
	}

	private static SendWaypointCommand[] readWaypoints(String file) throws IOException {
		List<SendWaypointCommand> commands = new ArrayList<SendWaypointCommand>();
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line;
		while ((line = br.readLine()) != null) {
			String[] v = line.split(";");
			if (v.length == 3) {
				commands.add(new SendWaypointCommand(new WaypointStruct((int) (Double.parseDouble(v[0]) * 10000000),
						(int) (Double.parseDouble(v[1]) * 10000000), (int) (Double.parseDouble(v[2]) * 1000), 5)));
			}
		}
		br.close();
		return commands.toArray(new SendWaypointCommand[commands.size()]);
	}

	public void receivedCommand(CommandReceive command) {
		String values;
		if (command instanceof OSDData) {
			values = ((OSDData) command).getNaviData().toString();
		}
		else if (command instanceof FollowMeData) {
			values = ((FollowMeData) command).getWaypoint().toString();
		}
		else if (command instanceof Data3D) {
			values = "heading " + ((Data3D) command).getData3D().getHeading();
		}
		else if (command instanceof NumberOfWaypoints) {
			values = "waypoints " + ((NumberOfWaypoints) command).getWaypointCount();
		}
		else {
			values = Arrays.toString(command.getData());
		}
		System.out.println(command.getClass().getSimpleName() + ": " + values);
	}
}
