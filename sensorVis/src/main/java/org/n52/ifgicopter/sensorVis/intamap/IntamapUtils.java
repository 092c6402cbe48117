package org.n52.ifgicopter.sensorVis.intamap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.n52.ifgicopter.sensorVis.api.ISensorPlatform;
import org.n52.ifgicopter.sensorVis.api.ISensorPosition;

/**
 * The positions of each positions mode of the interpolation panel. Each platform gives one
 * collection (or one begin, one end), in the order of its track.
 */
public class IntamapUtils {

	private IntamapUtils() {
	}

	/** @return the first selected position of each platform that has one */
	public static Collection<ISensorPosition> findBegins(Collection<ISensorPlatform> platforms) {
		Collection<ISensorPosition> begins = new ArrayList<ISensorPosition>();
		for (Collection<ISensorPosition> used : findUsedPositions(platforms)) {
			if (!used.isEmpty()) {
				begins.add(((List<ISensorPosition>) used).get(0));
			}
		}
		return begins;
	}

	/** @return the last selected position of each platform that has one */
	public static Collection<ISensorPosition> findEnds(Collection<ISensorPlatform> platforms) {
		Collection<ISensorPosition> ends = new ArrayList<ISensorPosition>();
		for (Collection<ISensorPosition> used : findUsedPositions(platforms)) {
			if (!used.isEmpty()) {
				ends.add(((List<ISensorPosition>) used).get(used.size() - 1));
			}
		}
		return ends;
	}

	/** @return the selected (used) positions of each platform */
	public static Collection<Collection<ISensorPosition>> findUsedPositions(Collection<ISensorPlatform> platforms) {
		Collection<Collection<ISensorPosition>> result = new ArrayList<Collection<ISensorPosition>>();
		for (ISensorPlatform platform : platforms) {
			List<ISensorPosition> used = new ArrayList<ISensorPosition>();
			for (ISensorPosition p : platform.getSensorTrack().getPositions()) {
				if (p.isSelected()) {
					used.add(p);
				}
			}
			result.add(used);
		}
		return result;
	}

	/** @return the visible positions of each platform */
	public static Collection<Collection<ISensorPosition>> findVisiblePositions(Collection<ISensorPlatform> platforms) {
		Collection<Collection<ISensorPosition>> all = new ArrayList<Collection<ISensorPosition>>();
		for (ISensorPlatform platform : platforms) {
			all.add(new ArrayList<ISensorPosition>(platform.getSensorTrack().getPositions()));
		}
		return removeInvisible(all);
	}

	/** @return the same collections without the positions that are not visible */
	public static Collection<Collection<ISensorPosition>> removeInvisible(Collection<Collection<ISensorPosition>> positions) {
		Collection<Collection<ISensorPosition>> result = new ArrayList<Collection<ISensorPosition>>();
		for (Collection<ISensorPosition> c : positions) {
			List<ISensorPosition> visible = new ArrayList<ISensorPosition>();
			for (ISensorPosition p : c) {
				if (p.isVisible()) {
					visible.add(p);
				}
			}
			result.add(visible);
		}
		return result;
	}
}
