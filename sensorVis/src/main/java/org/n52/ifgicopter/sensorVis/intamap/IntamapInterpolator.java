/*
 * Sends the positions of sensor platforms that carry a numeric value of one property to an
 * interpolation service by HTTP POST on a background thread. The service's answer becomes an
 * IntamapInterpolation, which is stored by time and handed to every subscriber on the AWT event
 * thread. The interpolate overloads narrow the platforms' tracks to lists of positions; the last
 * overload filters them and takes a snapshot of the panel settings. request builds the body,
 * parses the answer and may write a TIFF. The requesting flag and lastPlatforms are shared with
 * newData, which starts a further request from sensor events only while none is running.
 */
package org.n52.ifgicopter.sensorVis.intamap;

import java.awt.EventQueue;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.ifgicopter.sensorVis.api.IInterpolationSubscriber;
import org.n52.ifgicopter.sensorVis.api.ISensorPlatform;
import org.n52.ifgicopter.sensorVis.api.ISensorPosition;
import org.n52.ifgicopter.sensorVis.api.ISensorSubscriber;
import org.n52.ifgicopter.sensorVis.impl.DataSensorPosition;

/**
 * Requests interpolations of one observed property from an INTAMAP interpolation service, with the
 * settings that the IntamapInterpolationPanel among its subscribers holds, and hands each result
 * to its subscribers. The services, methods and output folder come from intamap.properties. As a
 * sensor subscriber it passes new platforms to its panels and, while automatic interpolation is
 * on, interpolates again when a platform has new data.
 * <p>
 * The request is a text of "key=value" lines (observedProperty, method, output, the output's
 * value) followed by one "lon;lat;value" line a position. The answer is a text of "key=value"
 * lines: report, sector (min lat, max lat, min lon, max lon), width, height and values (the grid
 * as IntamapInterpolation describes it, separated by blanks).
 */
public class IntamapInterpolator implements ISensorSubscriber {

	private static Log log = LogFactory.getLog(IntamapInterpolator.class);

	/**
	 * Read from the root of the class path; when it can't be read, every key below falls back to
	 * its default.
	 */
	private static final String SETTINGS = "/intamap.properties";

	/**
	 * The output values the request can send; the last two also name the key of the threshold or
	 * quantile value sent with them.
	 */
	private static final String OUTPUT_MEAN = "mean";
	private static final String OUTPUT_VARIANCE = "variance";
	private static final String OUTPUT_PROBABILITY_GREATER_THAN = "probabilityGreaterThan";
	private static final String OUTPUT_QUANTILE = "quantile";

	/** Request time-out in seconds while the panel gives none. */
	private static final int DEFAULT_TIMEOUT = 10;

	/**
	 * Service URLs from the comma-separated "services" setting; the first one is used when no
	 * panel is registered.
	 */
	private String[] services;

	/**
	 * Method names from "methods", or the single name "automatic" when the setting is absent.
	 */
	private String[] methods;

	private String outputFolder;

	/**
	 * Copy-on-write, so the loops in received and newSensor iterate over a snapshot that a
	 * subscriber registered meanwhile doesn't disturb.
	 */
	private List<IInterpolationSubscriber> subscribers = new CopyOnWriteArrayList<IInterpolationSubscriber>();

	/**
	 * Results keyed by the time they arrived, guarded by synchronizing on the map itself, since
	 * the request thread writes it while the getters read it.
	 */
	private TreeMap<Date, IntamapInterpolation> interpolations = new TreeMap<Date, IntamapInterpolation>();

	/**
	 * Written by setInterpolateAutomatically and read in newData, which may run on different
	 * threads.
	 */
	private volatile boolean interpolateAutomatically = false;

	private String automaticObservedProperty;

	/**
	 * The platforms of the latest interpolate call; newData reuses them for automatic runs.
	 */
	private Collection<ISensorPlatform> lastPlatforms;

	/**
	 * True from just before a request thread starts until it ends; newData does nothing while it
	 * is set.
	 */
	private volatile boolean requesting = false;

	public IntamapInterpolator() {
		Properties settings = new Properties();
		try {
			// getResourceAsStream gives null for a missing resource; load then throws, the catch
			// leaves settings empty, and the defaults below apply.
			InputStream in = IntamapInterpolator.class.getResourceAsStream(SETTINGS);
			settings.load(in);
			in.close();
		}
		catch (Exception e) {
			log.error("Could not read the settings " + SETTINGS, e);
		}
		this.services = settings.getProperty("services", "").split(",");
		// No trimming is done, so spaces after the commas stay part of each name.
		this.methods = settings.getProperty("methods", "automatic").split(",");
		this.outputFolder = settings.getProperty("outputFolder", ".");
	}

	public String[] getServices() {
		return this.services;
	}

	public String[] getMethods() {
		return this.methods;
	}

	public String getOutputFolder() {
		return this.outputFolder;
	}

	public void registerSubscriber(IInterpolationSubscriber subscriber) {
		this.subscribers.add(subscriber);
	}

	/** Interpolates with all positions of the platforms. */
	public void interpolate(Collection<ISensorPlatform> platforms, String observedProperty) {
		// Each track is copied, so positions added to it later don't change this request.
		Collection<Collection<ISensorPosition>> positions = new ArrayList<Collection<ISensorPosition>>();
		for (ISensorPlatform platform : platforms) {
			positions.add(new ArrayList<ISensorPosition>(platform.getSensorTrack().getPositions()));
		}
		interpolate(platforms, observedProperty, positions);
	}

	/** Interpolates with the positions of each platform from its begin to its end. */
	public void interpolate(Collection<ISensorPlatform> platforms, String observedProperty,
			Collection<ISensorPosition> begins, Collection<ISensorPosition> ends) {
		Collection<Collection<ISensorPosition>> positions = new ArrayList<Collection<ISensorPosition>>();
		for (ISensorPlatform platform : platforms) {
			List<ISensorPosition> track = new ArrayList<ISensorPosition>(platform.getSensorTrack().getPositions());
			// begin is the first track index found in begins, end the last found in ends; e.g.
			// track [a, b, c, d] with b in begins and c in ends gives subList(1, 3) = [b, c].
			int begin = -1;
			int end = -1;
			for (int i = 0; i < track.size(); i++) {
				if (begins.contains(track.get(i)) && begin < 0) {
					begin = i;
				}
				if (ends.contains(track.get(i))) {
					end = i;
				}
			}
			// A platform without a begin, or whose end comes before its begin, contributes no
			// positions.
			if (begin >= 0 && end >= begin) {
				positions.add(track.subList(begin, end + 1));
			}
		}
		interpolate(platforms, observedProperty, positions);
	}

	/** Interpolates with the given positions of the platforms. */
	public void interpolate(Collection<ISensorPlatform> platforms, String observedProperty,
			Collection<Collection<ISensorPosition>> positions) {
		// Remembered for newData even when none of these platforms' positions ends up being used.
		this.lastPlatforms = new ArrayList<ISensorPlatform>(platforms);
		final List<ISensorPosition> used = new ArrayList<ISensorPosition>();
		for (Collection<ISensorPosition> c : positions) {
			for (ISensorPosition p : c) {
				// Only positions with a numeric value of the property reach the request, because
				// request casts each one to DataSensorPosition and its value to Number.
				if (p instanceof DataSensorPosition
						&& ((DataSensorPosition) p).getObservedProperty(observedProperty) instanceof Number) {
					used.add(p);
				}
			}
		}
		// Read now, on the caller's thread, so the request uses the settings as they were at the
		// time of the call.
		final Map<String, String> parameters = collectParameters(observedProperty);
		// Set before the thread starts, so a newData arriving right after this call already sees
		// the request as running.
		this.requesting = true;
		new Thread(new Runnable() {
			public void run() {
				try {
					request(parameters, used);
				}
				finally {
					requesting = false;
				}
			}
		}, "INTAMAP request").start();
	}

	/**
	 * The service, method and output from the panel; the first service and method and the mean
	 * without one.
	 */
	private Map<String, String> collectParameters(String observedProperty) {
		// Kept in insertion order, with the defaults first; the panel's values replace them below.
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		parameters.put("service", this.services[0]);
		parameters.put("observedProperty", observedProperty);
		parameters.put("method", this.methods[0]);
		parameters.put("output", OUTPUT_MEAN);
		parameters.put("saveTiff", "false");
		parameters.put("timeout", String.valueOf(DEFAULT_TIMEOUT));
		IntamapInterpolationPanel panel = getPanel();
		if (panel != null) {
			parameters.put("service", String.valueOf(panel.getServicesComboBox().getSelectedItem()));
			parameters.put("method", String.valueOf(panel.getMethodsComboBox().getSelectedItem()));
			// The checks run in this order, so mean wins when several boxes are ticked, and the
			// default mean stays when none is ticked.
			if (panel.getMeanCheckBox().isSelected()) {
				parameters.put("output", OUTPUT_MEAN);
			}
			else if (panel.getVarianceCheckBox().isSelected()) {
				parameters.put("output", OUTPUT_VARIANCE);
			}
			else if (panel.getProbabilityGTCheckBox().isSelected()) {
				parameters.put("output", OUTPUT_PROBABILITY_GREATER_THAN);
				// The threshold is stored under the output's own name, and request then sends it
				// as a line of its own.
				parameters.put(OUTPUT_PROBABILITY_GREATER_THAN, panel.getProbabilityGTField().getText().trim());
			}
			else if (panel.getQuantileCheckBox().isSelected()) {
				parameters.put("output", OUTPUT_QUANTILE);
				parameters.put(OUTPUT_QUANTILE, panel.getQuantileField().getText().trim());
			}
			parameters.put("saveTiff", String.valueOf(panel.getSaveTiffCheckBox().isSelected()));
			// Kept as text; request parses it with Integer.parseInt, so a value that isn't a
			// number ends up in the catch there.
			parameters.put("timeout", String.valueOf(panel.getTimeoutComboBox().getSelectedItem()));
		}
		return parameters;
	}

	/**
	 * Returns the first subscriber that is an IntamapInterpolationPanel, or null; settings are
	 * read from it and status messages go only to it.
	 */
	private IntamapInterpolationPanel getPanel() {
		for (IInterpolationSubscriber s : this.subscribers) {
			if (s instanceof IntamapInterpolationPanel) {
				return (IntamapInterpolationPanel) s;
			}
		}
		return null;
	}

	private void status(String message) {
		log.info(message);
		IntamapInterpolationPanel panel = getPanel();
		if (panel != null) {
			panel.addStatusMessage(message);
		}
	}

	private void request(Map<String, String> parameters, List<ISensorPosition> positions) {
		String observedProperty = parameters.get("observedProperty");
		String service = parameters.get("service");
		status("Requesting interpolation of " + observedProperty + " with " + positions.size() + " positions from "
				+ service + " ...");
		try {
			StringBuilder body = new StringBuilder();
			// The keys are written in this fixed order; service, saveTiff and timeout are not
			// sent. E.g. observedProperty=temp, method=automatic, output=mean, then one line per
			// position such as 7.6;51.9;21.5.
			for (String key : new String[] { "observedProperty", "method", "output", OUTPUT_PROBABILITY_GREATER_THAN,
					OUTPUT_QUANTILE }) {
				if (parameters.containsKey(key)) {
					body.append(key).append('=').append(parameters.get(key)).append('\n');
				}
			}
			for (ISensorPosition p : positions) {
				Number value = (Number) ((DataSensorPosition) p).getObservedProperty(observedProperty);
				body.append(p.getLon()).append(';').append(p.getLat()).append(';').append(value).append('\n');
			}

			HttpURLConnection connection = (HttpURLConnection) new URL(service).openConnection();
			int timeout = Integer.parseInt(parameters.get("timeout"));
			// Zero or less keeps the connection's own time-outs; 10 becomes 10000 ms for both
			// connecting and reading.
			if (timeout > 0) {
				connection.setConnectTimeout(timeout * 1000);
				connection.setReadTimeout(timeout * 1000);
			}
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			out.close();

			boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			// On an error code the body comes from the error stream, so the service's message can
			// be shown.
			InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
			Map<String, String> answer = new HashMap<String, String>();
			StringBuilder text = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line is kept, joined by blanks, for the failure message.
				text.append(line).append(' ');
				int eq = line.indexOf('=');
				// Lines are split at the first '=' only, so a value may contain '='; lines without
				// one, or starting with one, only go into the text.
				if (eq > 0) {
					answer.put(line.substring(0, eq), line.substring(eq + 1));
				}
			}
			reader.close();
			if (!ok) {
				status("Interpolation failed: " + connection.getResponseCode() + " " + text.toString().trim());
				return;
			}

			// A missing or malformed key throws here and ends in the catch below as a failed
			// interpolation.
			int width = Integer.parseInt(answer.get("width"));
			int height = Integer.parseInt(answer.get("height"));
			double[] sector = parseNumbers(answer.get("sector").split(","));
			// Trimmed first so leading blanks don't yield an empty first field; " +" splits on
			// runs of blanks.
			double[] values = parseNumbers(answer.get("values").trim().split(" +"));
			// The receipt time becomes the key in interpolations, so a result arriving in the same
			// millisecond as an earlier one replaces it.
			Date time = new Date();
			List<String> files = new ArrayList<String>();
			if (Boolean.parseBoolean(parameters.get("saveTiff"))) {
				files.add(saveTiff(observedProperty, time, values, width, height));
			}
			IntamapInterpolation interpolation = new IntamapInterpolation(observedProperty, parameters.get("method"),
					time, values, width, height, sector, answer.get("report"), files.toArray(new String[files.size()]),
					parameters, new ArrayList<ISensorPosition>(positions));
			received(interpolation);
		}
		catch (Exception e) {
			// Any failure, from a bad URL to a parse error, is logged and shown as a status
			// message; the subscribers get nothing.
			log.warn("Interpolation failed", e);
			status("Interpolation failed: could not use the service " + service + ": " + e);
		}
	}

	private static double[] parseNumbers(String[] texts) {
		double[] numbers = new double[texts.length];
		for (int i = 0; i < texts.length; i++) {
			// A text that isn't a number throws NumberFormatException out to request's catch.
			numbers[i] = Double.parseDouble(texts[i].trim());
		}
		return numbers;
	}

	private void received(final IntamapInterpolation interpolation) {
		synchronized (this.interpolations) {
			// The TreeMap keeps results sorted by time for getCurrentInterpolation.
			this.interpolations.put(interpolation.getTime(), interpolation);
		}
		status("Received interpolation of " + interpolation.getObservedProperty() + ": " + interpolation.getReport());
		// Subscribers are called on the AWT event thread, not on the request thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				for (IInterpolationSubscriber s : subscribers) {
					s.update(interpolation);
				}
			}
		});
	}

	/**
	 * Writes the grid as a one-band 32-bit float TIFF, north up, into the output folder.
	 *
	 * @return the path of the file
	 */
	private String saveTiff(String observedProperty, Date time, double[] values, int width, int height)
			throws IOException {
		// a grid row runs from south to north along one longitude: it becomes an image column
		ComponentColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false,
				Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
		// The image is height pixels wide and width pixels high. Grid value row*width+col goes to
		// image column row and image row width-1-col; e.g. with width 3 and height 2, values[4]
		// goes to pixel (1, 1) and values[5] to pixel (1, 0), the top row.
		WritableRaster raster = model.createCompatibleWritableRaster(height, width);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				raster.setSample(row, width - 1 - col, 0, values[row * width + col]);
			}
		}
		File folder = new File(this.outputFolder.trim());
		// mkdirs creates any missing parent folders; its result isn't checked, since a folder that
		// already exists is fine too.
		folder.mkdirs();
		// A timestamp down to the millisecond keeps the files of different requests apart.
		File file = new File(folder, observedProperty + "_" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(time)
				+ ".tif");
		// ImageIO.write returns false when no writer for the format is available; that becomes an
		// IOException, caught in request.
		if (!ImageIO.write(new BufferedImage(model, raster, false, null), "tiff", file)) {
			throw new IOException("No TIFF writer");
		}
		return file.getPath();
	}

	public IntamapInterpolation getCurrentInterpolation() {
		synchronized (this.interpolations) {
			// lastEntry is the newest result; the method returns null before the first one
			// arrives.
			return this.interpolations.isEmpty() ? null : this.interpolations.lastEntry().getValue();
		}
	}

	public IntamapInterpolation getInterpolation(Date time) {
		synchronized (this.interpolations) {
			// Only the exact Date under which a result was stored matches.
			return this.interpolations.get(time);
		}
	}

	public boolean isInterpolateAutomatically() {
		return this.interpolateAutomatically;
	}

	/**
	 * While on, new data of a platform bring a new interpolation of the property, with the
	 * platforms of the latest request (or the platform with new data) and the panel's settings.
	 */
	public void setInterpolateAutomatically(boolean automatically, String observedProperty) {
		// newData reads both fields; the property is kept even when automatic interpolation is
		// turned off.
		this.interpolateAutomatically = automatically;
		this.automaticObservedProperty = observedProperty;
	}

	public void moved(ISensorPlatform sensorPlatform) {
	}

	public void newData(ISensorPlatform sensorPlatform) {
		// Returns early while a request is running, so data arriving during a request don't start
		// another one.
		if (!this.interpolateAutomatically || this.requesting) {
			return;
		}
		Collection<ISensorPlatform> platforms = this.lastPlatforms;
		// A platform that wasn't part of the last request is interpolated alone, with all of its
		// positions.
		if (platforms == null || !platforms.contains(sensorPlatform)) {
			platforms = new ArrayList<ISensorPlatform>();
			platforms.add(sensorPlatform);
		}
		interpolate(platforms, this.automaticObservedProperty);
	}

	/** Passes the platform to the panels. */
	public void newSensor(final ISensorPlatform sensorPlatform) {
		// Panels are changed on the AWT event thread; other subscribers don't receive the
		// platform.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				for (IInterpolationSubscriber s : subscribers) {
					if (s instanceof IntamapInterpolationPanel) {
						((IntamapInterpolationPanel) s).addSensorPlatform(sensorPlatform);
					}
				}
			}
		});
	}
}
