/*
 * Stand-in for the MK flight controller, a device that can't be had here. It is not the
 * controller's firmware: it sits at the far end of a pseudo-terminal pair made by socat, decodes
 * the frames it gets with its own code, and answers what the library sends: a version request
 * ('v') with the version it is ('V'), a waypoint ('w') with the number of waypoints it now holds
 * ('W'); the reset waypoint (position status 0) empties its list. A waypoint is kept at the place
 * its index names. It prints the command of each frame it takes and, after each waypoint, the
 * list it holds.
 *
 * java stubs/mk-device/MKDevice.java PORT [--drop N] [--silent] [--split]
 *   --drop N   takes waypoint N (counted from 1, resets not counted) but does not confirm it once
 *   --silent   answers nothing
 *   --split    writes each answer in two parts, 200 ms apart
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MKDevice {

	/** software major, minor, protocol major, minor, software patch */
	static final int[] VERSION = { 0, 28, 11, 0, 3 };

	static final int WAYPOINT_SIZE = 30;

	public static void main(String[] args) throws Exception {
		List<String> options = Arrays.asList(args);
		int drop = options.contains("--drop") ? Integer.parseInt(options.get(options.indexOf("--drop") + 1)) : -1;
		boolean silent = options.contains("--silent");
		boolean split = options.contains("--split");

		InputStream in = new FileInputStream(args[0]);
		OutputStream out = new FileOutputStream(args[0]);
		List<int[]> waypoints = new ArrayList<int[]>();
		int received = 0;
		System.out.println("MK stand-in on " + args[0]);

		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) {
			if (b != 13) {
				frame.write(b);
				continue;
			}
			byte[] f = frame.toByteArray();
			frame.reset();
			int[] data = decode(f);
			if (data == null) {
				System.out.println("dropped a frame that is not one: " + new String(f, "US-ASCII"));
				continue;
			}
			System.out.println("frame " + (char) f[2]);
			int address = f[1] - 'a';
			byte[] answer = null;
			if (f[2] == 'v') {
				answer = encode(address, 'V', VERSION);
			}
			else if (f[2] == 'w' && data.length >= WAYPOINT_SIZE) {
				int[] wp = Arrays.copyOf(data, WAYPOINT_SIZE);
				if (wp[12] == 0) {
					waypoints.clear();
				}
				else {
					received++;
					int place = wp[18] - 1;
					if (place >= 0 && place < waypoints.size()) {
						waypoints.set(place, wp);
					}
					else {
						waypoints.add(wp);
					}
				}
				System.out.println("holds " + waypoints.size() + describe(waypoints));
				if (received == drop && wp[12] != 0) {
					drop = -1;
					System.out.println("confirmation dropped");
				}
				else {
					answer = encode(address, 'W', new int[] { waypoints.size() });
				}
			}
			if (answer != null && !silent) {
				if (split) {
					out.write(answer, 0, answer.length / 2);
					out.flush();
					Thread.sleep(200);
					out.write(answer, answer.length / 2, answer.length - answer.length / 2);
				}
				else {
					out.write(answer);
				}
				out.flush();
			}
		}
	}

	static String describe(List<int[]> waypoints) {
		StringBuilder sb = new StringBuilder();
		for (int[] wp : waypoints) {
			sb.append(" | index ").append(wp[18]).append(": ").append(int32(wp, 0) / 1e7).append(' ')
					.append(int32(wp, 4) / 1e7).append(' ').append(int32(wp, 8) / 1e3);
		}
		return sb.toString();
	}

	static int int32(int[] d, int o) {
		return d[o] | d[o + 1] << 8 | d[o + 2] << 16 | d[o + 3] << 24;
	}

	/** @return the data of a frame (without byte 13), or null when it is no frame or its check fails */
	static int[] decode(byte[] f) {
		if (f.length < 5 || f[0] != '#' || (f.length - 5) % 4 != 0) {
			return null;
		}
		int sum = 0;
		for (int i = 0; i < f.length - 2; i++) {
			sum += f[i];
		}
		sum %= 4096;
		if (f[f.length - 2] - '=' != sum / 64 || f[f.length - 1] - '=' != sum % 64) {
			return null;
		}
		int[] data = new int[(f.length - 5) / 4 * 3];
		int bits = 0;
		int count = 0;
		int n = 0;
		for (int i = 3; i < f.length - 2; i++) {
			bits = (bits << 6) | (f[i] - '=');
			count += 6;
			if (count >= 8) {
				count -= 8;
				data[n++] = (bits >> count) & 0xFF;
			}
		}
		return data;
	}

	static byte[] encode(int address, char command, int[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('#');
		out.write('a' + address);
		out.write(command);
		for (int i = 0; i < data.length; i += 3) {
			int group = data[i] << 16 | (i + 1 < data.length ? data[i + 1] : 0) << 8 | (i + 2 < data.length ? data[i + 2] : 0);
			for (int shift = 18; shift >= 0; shift -= 6) {
				out.write('=' + ((group >> shift) & 0x3F));
			}
		}
		int sum = 0;
		for (byte x : out.toByteArray()) {
			sum += x;
		}
		sum %= 4096;
		out.write('=' + sum / 64);
		out.write('=' + sum % 64);
		out.write(13);
		return out.toByteArray();
	}
}
