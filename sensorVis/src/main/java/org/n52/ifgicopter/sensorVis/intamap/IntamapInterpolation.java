package org.n52.ifgicopter.sensorVis.intamap;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.n52.ifgicopter.sensorVis.api.IInterpolation;
import org.n52.ifgicopter.sensorVis.api.ISensorPosition;

/**
 * An interpolation from an INTAMAP service: getHeight rows of getWidth values. A row runs along
 * one longitude from south to north, and the rows go from west to east. NaN marks a cell without
 * a value.
 */
public class IntamapInterpolation implements IInterpolation {

	private final String observedProperty;
	private final String method;
	private final Date time;
	private final double[] values;
	private final int width;
	private final int height;
	private final double[] sector;
	private final String report;
	private final String[] files;
	private final Map<String, String> parameters;
	private final Collection<ISensorPosition> positions;

	/**
	 * @param sector
	 *            {min lat, max lat, min lon, max lon} in degrees
	 */
	public IntamapInterpolation(String observedProperty, String method, Date time, double[] values, int width,
			int height, double[] sector, String report, String[] files, Map<String, String> parameters,
			Collection<ISensorPosition> positions) {
		this.observedProperty = observedProperty;
		this.method = method;
		this.time = time;
		this.values = values;
		this.width = width;
		this.height = height;
		this.sector = sector;
		this.report = report;
		this.files = files;
		this.parameters = parameters;
		this.positions = positions;
	}

	public String getObservedProperty() {
		return this.observedProperty;
	}

	public String getMethod() {
		return this.method;
	}

	public Date getTime() {
		return this.time;
	}

	public double[] getValues() {
		return this.values;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	/** @return {min lat, max lat, min lon, max lon} in degrees */
	public double[] getSector() {
		return this.sector;
	}

	public String getReport() {
		return this.report;
	}

	public String[] getFiles() {
		return this.files;
	}

	public Map<String, String> getParameters() {
		return this.parameters;
	}

	public Collection<ISensorPosition> getPositions() {
		return this.positions;
	}

	@Override
	public String toString() {
		return "IntamapInterpolation [" + this.observedProperty + ", " + this.method + ", " + this.time + "]";
	}
}
