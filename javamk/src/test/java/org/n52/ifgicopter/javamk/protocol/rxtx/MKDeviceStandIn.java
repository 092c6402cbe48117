package org.n52.ifgicopter.javamk.protocol.rxtx;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Test helper: socat pseudo-terminal pairs (the library's end "A", the far end "B") and the MK
 * stand-in of stubs/mk-device on a far end, all ended by stop().
 */
class MKDeviceStandIn {

	private final List<Process> processes = new ArrayList<Process>();

	final List<String> output = Collections.synchronizedList(new ArrayList<String>());

	private final File dir;

	private static int pairs = 0;

	MKDeviceStandIn() throws IOException {
		this.dir = Files.createTempDirectory("mk").toFile();
	}

	/** @return the path of the library's end of a new pair; the far end is that path + "-far" */
	String pair(String name) throws Exception {
		// RXTX locks a port by its base name (which must stay short), so each pair gets a name of
		// its own
		String a = new File(dir, name + (++pairs)).getPath();
		processes.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + a + "-far").start());
		for (int i = 0; i < 50 && !new File(a + "-far").exists(); i++) {
			Thread.sleep(100);
		}
		return a;
	}

	/** Starts the stand-in on the far end of the named pair, with its options. */
	void device(String port, String... options) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("java", "../stubs/mk-device/MKDevice.java", port + "-far"));
		command.addAll(Arrays.asList(options));
		final Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		processes.add(p);
		final BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		new Thread(new Runnable() {
			public void run() {
				try {
					String line;
					while ((line = r.readLine()) != null) {
						output.add(line);
					}
				}
				catch (IOException e) {
					// the stand-in was stopped
				}
			}
		}).start();
		waitFor("MK stand-in on");
	}

	/** Waits up to 15 s for a line of the stand-in that starts with the prefix. */
	String waitFor(String prefix) throws InterruptedException {
		for (int i = 0; i < 150; i++) {
			synchronized (output) {
				for (String line : output) {
					if (line.startsWith(prefix)) {
						return line;
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No line '" + prefix + "' in " + output);
	}

	void stop() {
		for (Process p : processes) {
			p.destroy();
		}
	}
}
