/*
 * Stand-in for an INTAMAP interpolation web service (a server that can't be had here). It is a
 * small HTTP server on this machine that takes the request IntamapInterpolator sends (key=value
 * lines: observedProperty, method, output and the output's value, then one "lon;lat;value" line
 * a position) and computes the answer from those observations with inverse-distance weighting
 * (power 2) whatever the method: the weighted mean, the weighted variance around it, the weighted
 * probability of exceeding the value given for probabilityGreaterThan, or the weighted quantile
 * for the probability given for quantile. It answers key=value lines: report, sector (min lat,
 * max lat, min lon, max lon of the observations, widened by a tenth), width, height and values:
 * height rows (west to east) of width values (south to north).
 *
 * java stubs/intamap-wps/IntamapService.java [PORT]   (default 8099, path /intamap)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IntamapService implements HttpHandler {

	static final int WIDTH = 20;
	static final int HEIGHT = 20;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/intamap", new IntamapService());
		server.start();
		System.out.println("INTAMAP stand-in on http://localhost:" + port + "/intamap");
	}

	public void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String answer;
		try {
			answer = interpolate(exchange);
		}
		catch (RuntimeException e) {
			code = 400;
			answer = "error=" + e.getMessage() + "\n";
		}
		System.out.println(code + " " + answer.split("\n")[0]);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	String interpolate(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		List<double[]> obs = new ArrayList<double[]>();
		BufferedReader in = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.contains("=")) {
				params.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			}
			else if (line.split(";").length == 3) {
				String[] v = line.split(";");
				obs.add(new double[] { Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]) });
			}
		}
		if (obs.isEmpty()) {
			throw new IllegalArgumentException("No observations");
		}
		String output = params.containsKey("output") ? params.get("output") : "mean";
		double given = 0;
		if (output.equals("probabilityGreaterThan") || output.equals("quantile")) {
			try {
				given = Double.parseDouble(params.get(output));
			}
			catch (RuntimeException e) {
				throw new IllegalArgumentException("The " + output + " needs a number, not '" + params.get(output) + "'");
			}
		}
		else if (!output.equals("mean") && !output.equals("variance")) {
			throw new IllegalArgumentException("Unknown output " + output);
		}

		double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE, minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
		for (double[] o : obs) {
			minLon = Math.min(minLon, o[0]);
			maxLon = Math.max(maxLon, o[0]);
			minLat = Math.min(minLat, o[1]);
			maxLat = Math.max(maxLat, o[1]);
		}
		double padLon = Math.max((maxLon - minLon) / 10, 0.0001);
		double padLat = Math.max((maxLat - minLat) / 10, 0.0001);
		minLon -= padLon;
		maxLon += padLon;
		minLat -= padLat;
		maxLat += padLat;

		StringBuilder values = new StringBuilder();
		for (int row = 0; row < HEIGHT; row++) {
			double lon = minLon + (maxLon - minLon) * row / (HEIGHT - 1);
			for (int col = 0; col < WIDTH; col++) {
				double lat = minLat + (maxLat - minLat) * col / (WIDTH - 1);
				values.append(String.format(Locale.ROOT, "%.6g ", cell(obs, lon, lat, output, given)));
			}
		}
		return "report=Inverse distance weighting (power 2) of " + obs.size() + " observations of "
				+ params.get("observedProperty") + ", " + output + (output.equals("probabilityGreaterThan")
						|| output.equals("quantile") ? " " + given : "") + ", method " + params.get("method") + "\n"
				+ "sector=" + minLat + "," + maxLat + "," + minLon + "," + maxLon + "\n" + "width=" + WIDTH + "\n"
				+ "height=" + HEIGHT + "\n" + "values=" + values.toString().trim() + "\n";
	}

	static double cell(final List<double[]> obs, double lon, double lat, String output, double given) {
		double[] w = new double[obs.size()];
		double sum = 0;
		for (int i = 0; i < w.length; i++) {
			double dx = (obs.get(i)[0] - lon) * Math.cos(Math.toRadians(lat));
			double dy = obs.get(i)[1] - lat;
			double d2 = dx * dx + dy * dy;
			w[i] = d2 == 0 ? 1e30 : 1 / d2;
			sum += w[i];
		}
		double mean = 0;
		for (int i = 0; i < w.length; i++) {
			w[i] /= sum;
			mean += w[i] * obs.get(i)[2];
		}
		if (output.equals("mean")) {
			return mean;
		}
		double result = 0;
		if (output.equals("variance")) {
			for (int i = 0; i < w.length; i++) {
				result += w[i] * (obs.get(i)[2] - mean) * (obs.get(i)[2] - mean);
			}
			return result;
		}
		if (output.equals("probabilityGreaterThan")) {
			for (int i = 0; i < w.length; i++) {
				result += obs.get(i)[2] > given ? w[i] : 0;
			}
			return result;
		}
		// weighted quantile: the smallest value whose cumulated weight reaches the probability
		Integer[] order = new Integer[w.length];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		Arrays.sort(order, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return Double.compare(obs.get(a)[2], obs.get(b)[2]);
			}
		});
		double cumulated = 0;
		for (Integer i : order) {
			cumulated += w[i];
			if (cumulated >= given - 1e-12) {
				return obs.get(i)[2];
			}
		}
		return obs.get(order[order.length - 1])[2];
	}
}
