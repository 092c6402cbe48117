package org.n52.ifgicopter.sensorVis.util;

import java.awt.Component;
import java.awt.Container;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

import javax.swing.JSlider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.ifgicopter.sensorVis.api.ISensorPosition;

public class Utils {

	private static Log log = LogFactory.getLog(Utils.class);

	private Utils() {
	}

	/**
	 * @return {min, max} of the values that are numbers, or null when there is none
	 */
	public static double[] minAndMax(double[] values) {
		double[] minMax = null;
		for (double v : values) {
			if (Double.isNaN(v)) {
				continue;
			}
			if (minMax == null) {
				minMax = new double[] { v, v };
			}
			else {
				minMax[0] = Math.min(minMax[0], v);
				minMax[1] = Math.max(minMax[1], v);
			}
		}
		return minMax;
	}

	/**
	 * @return {min lat, max lat, min lon, max lon} of the positions in degrees, or null for none
	 */
	public static double[] getBoundingBox(Collection<? extends ISensorPosition> positions) {
		double[] box = null;
		for (ISensorPosition p : positions) {
			double lat = p.getLat();
			double lon = p.getLon();
			if (box == null) {
				box = new double[] { lat, lat, lon, lon };
			}
			else {
				box[0] = Math.min(box[0], lat);
				box[1] = Math.max(box[1], lat);
				box[2] = Math.min(box[2], lon);
				box[3] = Math.max(box[3], lon);
			}
		}
		return box;
	}

	/** Writes the object with Java serialization; a failure is logged. */
	public static void saveObject(Object o, String filename) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(filename));
			try {
				out.writeObject(o);
			}
			finally {
				out.close();
			}
			if (log.isDebugEnabled()) {
				log.debug("Saved " + o + " to " + filename);
			}
		}
		catch (IOException e) {
			log.error("Could not save " + o + " to " + filename, e);
		}
	}

	/** @return the object read from the file, or null when it can't be read (logged) */
	public static Object loadObject(String filename) {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(filename));
			try {
				return in.readObject();
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			log.error("Could not load an object from " + filename, e);
		}
		catch (ClassNotFoundException e) {
			log.error("Could not load an object from " + filename, e);
		}
		return null;
	}

	/** Hue in degrees, 0 to 360. */
	public static void setupHueSlider(JSlider slider) {
		slider.setMinimum(0);
		slider.setMaximum(360);
		slider.setMajorTickSpacing(60);
	}

	/** Opacity in percent, 0 to 100. */
	public static void setupOpacitySlider(JSlider slider) {
		slider.setMinimum(0);
		slider.setMaximum(100);
		slider.setMajorTickSpacing(25);
	}

	/** Enables the component and everything in it. */
	public static void setMoreEnabled(Component c) {
		setEnabled(c, true);
	}

	/** Disables the component and everything in it. */
	public static void setMoreDisabled(Component c) {
		setEnabled(c, false);
	}

	private static void setEnabled(Component c, boolean enabled) {
		c.setEnabled(enabled);
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				setEnabled(child, enabled);
			}
		}
	}
}
