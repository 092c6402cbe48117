/*
 * Builds a World Wind globe carrying the renderers' layers, with the interpolation panel beside
 * it. For each copter it then starts a dummy MK handler and turns every follow-me reply into a
 * platform position that carries the latest sensor values. The listeners of the serial port and of
 * the handler only collect data; newPosition adds the position and passes all bookkeeping to the
 * AWT event queue. The first position of a platform announces it to the subscribers and the
 * renderer. Once every copter has a position, the command-line settings are applied by reflection
 * onto WorldWindSensorRenderer, then cleared, so they apply once.
 */
package org.n52.ifgicopter.sensorVis.example;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gov.nasa.worldwind.BasicModel;
import gov.nasa.worldwind.awt.WorldWindowGLCanvas;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.Earth.BMNGOneImage;
import gov.nasa.worldwind.view.orbit.OrbitView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.Timer;

import org.n52.ifgicopter.javamk.CommandReceive;
import org.n52.ifgicopter.javamk.MKDataHandler;
import org.n52.ifgicopter.javamk.MKDataListener;
import org.n52.ifgicopter.javamk.incoming.FollowMeData;
import org.n52.ifgicopter.sensorVis.api.IRenderable;
import org.n52.ifgicopter.sensorVis.api.ISensorPlatform;
import org.n52.ifgicopter.sensorVis.api.ISensorSubscriber;
import org.n52.ifgicopter.sensorVis.api.ISensorTrackFader;
import org.n52.ifgicopter.sensorVis.impl.LinearSensorTrackFader;
import org.n52.ifgicopter.sensorVis.intamap.IntamapInterpolationPanel;
import org.n52.ifgicopter.sensorVis.intamap.IntamapInterpolator;
import org.n52.ifgicopter.sensorVis.ww.WorldWindSelectController;
import org.n52.ifgicopter.sensorVis.ww.model.WorldWindDataSensorPosition;
import org.n52.ifgicopter.sensorVis.ww.model.WorldWindSensorPlatform;
import org.n52.ifgicopter.sensorVis.ww.render.WorldWindInterpolationRenderer;
import org.n52.ifgicopter.sensorVis.ww.render.WorldWindMarkerLayer;
import org.n52.ifgicopter.sensorVis.ww.render.WorldWindRenderableLayer;
import org.n52.ifgicopter.sensorVis.ww.render.WorldWindRendererFactory;
import org.n52.ifgicopter.sensorVis.ww.render.WorldWindSensorRenderer;

/**
 * A globe with the simulated copters of javamk as sensor platforms, and the interpolation
 * panel beside it. Each follow-me position of a copter becomes a position of its platform with
 * the latest Temp and Humi of the simulated sensor port. Run it where config/dummy_waypoints.csv
 * lies (javamk); the copters send their first data after 30 s.
 * <p>
 * Arguments: "--copters N" (copter k flies the route k * 0.0005 degree further east), then
 * settings of the sensor renderer, applied once every copter has a position: the name of a setter
 * of WorldWindSensorRenderer without "set" and its values, for example "SensorTrackLineDim=TWO",
 * "ValuesTextVisible=true,Temp,Humi", "MinMaxHue=0.3,0.9", "SensorTrackPointColor=#00ff00",
 * "SensorTrackFader=linear", or "saveVisualization=FILE" and "loadVisualization=FILE".
 */
public class SensorVisExample {

	/**
	 * Copter k's longitudes are shifted east by k times this value; for example, copter 3 (k = 2)
	 * gets +0.001 degree.
	 */
	private static final double COPTER_OFFSET = 0.0005;

	private final WorldWindSensorRenderer renderer = new WorldWindSensorRenderer();

	/**
	 * Told in the order added: the select controller first, then the interpolator.
	 */
	private final List<ISensorSubscriber> subscribers = new ArrayList<ISensorSubscriber>();

	/**
	 * Platforms that have had their first position, in order of arrival. Only the event queue
	 * touches it, and its size decides when the settings are applied.
	 */
	private final List<WorldWindSensorPlatform> platforms = new ArrayList<WorldWindSensorPlatform>();

	/**
	 * The arguments left after "--copters N"; applySettings empties the list, which keeps the
	 * settings from being applied twice.
	 */
	private final List<String> settings;

	private int copters;

	public SensorVisExample(List<String> settings) {
		this.settings = settings;
	}

	/**
	 * The count is removed before the flag because removing the flag first would shift the count's
	 * index. For example, ["--copters", "3", "MinMaxHue=0.3,0.9"] leaves just the setting and
	 * gives 3 copters; without the flag, 1 copter.
	 */
	public static void main(String[] args) throws Exception {
		List<String> rest = new ArrayList<String>(Arrays.asList(args));
		int copters = 1;
		if (rest.indexOf("--copters") >= 0) {
			copters = Integer.parseInt(rest.remove(rest.indexOf("--copters") + 1));
			rest.remove("--copters");
		}
		new SensorVisExample(rest).start(copters);
	}

	private void start(int copters) throws Exception {
		this.copters = copters;
		final IntamapInterpolator interpolator = new IntamapInterpolator();
		final WorldWindInterpolationRenderer interpolationRenderer = (WorldWindInterpolationRenderer) WorldWindRendererFactory
				.getInstance().getInterpolationRenderer();
		WorldWindSelectController selectController = new WorldWindSelectController();
		this.subscribers.add(selectController);
		this.subscribers.add(interpolator);

		final WorldWindowGLCanvas wwd = new WorldWindowGLCanvas();
		wwd.setPreferredSize(new Dimension(900, 800));
		wwd.setModel(new BasicModel());
		// without a network, the built-in image is the only ground there is: show it at every altitude
		for (Layer layer : wwd.getModel().getLayers()) {
			if (layer instanceof BMNGOneImage) {
				layer.setMinActiveAltitude(0);
			}
		}
		List<IRenderable> renderables = new ArrayList<IRenderable>(this.renderer.getRenderables());
		renderables.addAll(interpolationRenderer.getRenderables());
		// Each renderable must be a WorldWindMarkerLayer or a WorldWindRenderableLayer, or the
		// cast fails.
		for (IRenderable r : renderables) {
			Layer layer = (r instanceof WorldWindMarkerLayer) ? ((WorldWindMarkerLayer) r).getLayer()
					: ((WorldWindRenderableLayer) r).getLayer();
			wwd.getModel().getLayers().add(layer);
		}
		wwd.addSelectListener(selectController);
		OrbitView view = (OrbitView) wwd.getView();
		// Centres on the middle of the copters' spread; for 3 copters that is 7.5822 + 2 * 0.0005
		// / 2 = 7.5827. The zoom also grows with the count: 60 + 3 * 40 = 180.
		view.setCenterPosition(Position.fromDegrees(51.9471, 7.5822 + (copters - 1) * COPTER_OFFSET / 2, 30));
		view.setZoom(60 + copters * 40);
		view.setPitch(Angle.fromDegrees(30));

		JFrame frame = new JFrame("sensorVis");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(wwd, BorderLayout.CENTER);
		frame.getContentPane().add(new IntamapInterpolationPanel(interpolator, interpolationRenderer), BorderLayout.EAST);
		frame.pack();
		frame.setVisible(true);
		// Positions arrive from other threads, so the globe is redrawn every 250 ms to show them
		// without user input.
		new Timer(250, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				wwd.redraw();
			}
		}).start();

		for (int k = 0; k < copters; k++) {
			feed(new WorldWindSensorPlatform("copter-" + (k + 1)), k * COPTER_OFFSET);
		}
	}

	/** Feeds the platform from a simulated copter and its simulated sensor port. */
	private void feed(final WorldWindSensorPlatform platform, final double lonOffset) throws Exception {
		// The latest value of each field of the sensor records. The port listener writes it and
		// the MK listener reads it on other threads, so both lock it.
		final Map<String, Object> values = new HashMap<String, Object>();
		MKDataHandler handler = new MKDataHandler();
		handler.startDummy();
		// startDummy provides an open port named "sensor" that sends the simulated records.
		final SerialPort port = (SerialPort) handler.getOpenPortByIdentifier("sensor");
		port.addEventListener(new SerialPortEventListener() {
			public void serialEvent(SerialPortEvent event) {
				StringBuilder sb = new StringBuilder();
				try {
					InputStream in = port.getInputStream();
					while (in.available() > 0) {
						sb.append((char) in.read());
					}
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				// "Temp=21.5;Humi=40.1;@"
				synchronized (values) {
					// "Temp=21.5;Humi=40.1;@" splits into "Temp=21.5", "Humi=40.1" and "@". The
					// last has no '=', gives one part and is skipped.
					for (String field : sb.toString().split(";")) {
						String[] kv = field.split("=");
						if (kv.length == 2) {
							values.put(kv[0], Double.valueOf(kv[1]));
						}
					}
				}
			}
		});
		handler.addListener(new MKDataListener() {
			public void receivedCommand(CommandReceive command) {
				if (command instanceof FollowMeData) {
					// The array holds {lon, lat, alt}, as the arguments below show: deg[1] goes in
					// as latitude and deg[0] plus the copter's offset as longitude.
					double[] deg = ((FollowMeData) command).getWaypoint().getPosition().getAsDegrees();
					Map<String, Object> data;
					synchronized (values) {
						// A copy, so the position keeps the values of its own moment and later
						// records don't change it.
						data = new HashMap<String, Object>(values);
					}
					newPosition(platform, new WorldWindDataSensorPosition(data, deg[1], deg[0] + lonOffset, deg[2],
							new Date()));
				}
			}
		});
	}

	private void newPosition(final WorldWindSensorPlatform platform, WorldWindDataSensorPosition position) {
		// The position goes onto the platform on the listener's thread; everything else runs on
		// the event queue.
		platform.addPosition(position);
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// On a platform's first position it becomes known to the subscribers, and the
				// renderer's current sensor becomes this platform. call() then passes that
				// platform wherever a renderer method wants an ISensorPlatform.
				if (!platforms.contains(platform)) {
					platforms.add(platform);
					for (ISensorSubscriber s : subscribers) {
						s.newSensor(platform);
					}
					renderer.setSensor(platform);
					System.out.println("First position of " + platform);
				}
				for (ISensorSubscriber s : subscribers) {
					s.newData(platform);
				}
				// showing all platforms takes their markers as they are: take the new one too
				if (renderer.isShowAllSensors()) {
					renderer.setShowAllSensors(true);
				}
				// Waits until every copter has been seen, so that settings which take a platform
				// can work on them all.
				if (!settings.isEmpty() && platforms.size() == copters) {
					applySettings();
				}
			}
		});
	}

	/** Calls the renderer's method for each setting, once. */
	private void applySettings() {
		for (String setting : this.settings) {
			// Splits at the first '='. For example, "MinMaxHue=0.3,0.9" gives the name "MinMaxHue"
			// and the arguments ["0.3", "0.9"]. A failing setting is only printed, and the rest
			// are still tried.
			String name = setting.substring(0, setting.indexOf('='));
			String[] args = setting.substring(setting.indexOf('=') + 1).split(",");
			try {
				call(name, args);
				System.out.println("Applied " + setting);
			}
			catch (Exception e) {
				System.out.println("Could not apply " + setting + ": " + e);
			}
		}
		this.settings.clear();
	}

	/**
	 * Tries each public method named "set" + name or name itself, skipping any with an Object
	 * parameter. Arguments are used up in parameter order: a platform parameter gets the current
	 * sensor, double[] takes two arguments, a Collection takes all that remain, and any other type
	 * takes one through convert. A method is called only if it used up every argument; otherwise
	 * the next candidate is tried. For example, a (boolean, Collection) method given
	 * "true,Temp,Humi" gets true and [Temp, Humi]. Too few arguments throw an index exception,
	 * which applySettings reports.
	 */
	private void call(String name, String[] args) throws Exception {
		for (Method m : WorldWindSensorRenderer.class.getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			// loadVisualization(platform, Object) takes a visualization, not a file
			if (!m.getName().equals("set" + name) && !m.getName().equals(name)
					|| Arrays.asList(types).contains(Object.class)) {
				continue;
			}
			List<Object> params = new ArrayList<Object>();
			int a = 0;
			for (Class<?> t : types) {
				if (t == ISensorPlatform.class) {
					params.add(this.renderer.getSensor());
				}
				else if (t == double[].class) {
					params.add(new double[] { Double.parseDouble(args[a++]), Double.parseDouble(args[a++]) });
				}
				else if (java.util.Collection.class.isAssignableFrom(t)) {
					params.add(new ArrayList<String>(Arrays.asList(args).subList(a, args.length)));
					a = args.length;
				}
				else {
					params.add(convert(t, args[a++]));
				}
			}
			if (a == args.length) {
				m.invoke(this.renderer, params.toArray());
				return;
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Maps one argument to the parameter type. Color.decode reads "#00ff00", an enum takes its
	 * constant's name (such as "TWO"), and the fader type takes "linear" or else null. Any type
	 * not handled here gets the string as it is.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Class<?> type, String value) {
		if (type == boolean.class) {
			return Boolean.valueOf(value);
		}
		if (type == double.class || type == Double.class) {
			return Double.valueOf(value);
		}
		if (type == Integer.class) {
			return Integer.valueOf(value);
		}
		if (type == Long.class) {
			return Long.valueOf(value);
		}
		if (type == Color.class) {
			return Color.decode(value);
		}
		if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, value);
		}
		if (type == ISensorTrackFader.class) {
			return "linear".equals(value) ? new LinearSensorTrackFader() : null;
		}
		return value;
	}
}
