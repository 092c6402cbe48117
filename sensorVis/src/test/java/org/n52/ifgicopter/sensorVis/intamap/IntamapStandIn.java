package org.n52.ifgicopter.sensorVis.intamap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test helper: the INTAMAP stand-in of stubs/intamap-wps on a free port, with the lines it prints.
 */
class IntamapStandIn {

	/**
	 * Synchronized because the reader thread adds lines while the test thread reads them.
	 */
	final List<String> output = Collections.synchronizedList(new ArrayList<String>());

	final String url;

	private final Process process;

	IntamapStandIn() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		this.url = "http://localhost:" + port + "/intamap";
		// The script path is relative, so this only works with the sensorVis module as working
		// directory.
		this.process = new ProcessBuilder("java", "../stubs/intamap-wps/IntamapService.java", String.valueOf(port))
				.redirectErrorStream(true).start();
		final BufferedReader r = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
		new Thread(new Runnable() {
			public void run() {
				try {
					String line;
					while ((line = r.readLine()) != null) {
						output.add(line);
					}
				}
				catch (IOException e) {
					// stopped
				}
			}
		}).start();
		// Waits for the server's start-up line, at most 150 × 100 ms = 15 s, and then returns
		// without error even if nothing was printed.
		for (int i = 0; i < 150 && this.output.isEmpty(); i++) {
			Thread.sleep(100);
		}
	}

	void stop() {
		this.process.destroy();
	}
}
