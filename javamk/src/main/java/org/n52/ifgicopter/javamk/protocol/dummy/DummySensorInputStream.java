/*
 * Serves an endless character stream of one text record, "Temp=<value>;Humi=<value>;@", built from
 * a fixed-seed Random, so every instance yields the same values. read replays that record from its
 * start once its end is passed, and resetToStart rewinds and builds a new record.
 */
package org.n52.ifgicopter.javamk.protocol.dummy;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class DummySensorInputStream extends InputStream {

	private static final long RANDOM_SEED = 201109020969l;

	private static final boolean USE_STATIC_VALUES = false;

	private static final double TEMP_VARIATION_FACTOR = 2;

	private static final double HUMI_VARIATION_FACTOR = 3;

	private char[] datas;

	private double lastTemp;

	private double lastHumidity;

	private int pos = 0;

	Random rand = new Random(RANDOM_SEED);

	public DummySensorInputStream() {
		this.lastTemp = rand.nextDouble() * 20;
		this.lastHumidity = rand.nextDouble() * 100;
		this.datas = newData();
	}

	@Override
	public int available() throws IOException {
		// This is 0 right after the last character, though the next read still succeeds by
		// wrapping.
		return this.datas.length - this.pos;
	}

	private char[] newData() {
		StringBuilder sb = new StringBuilder();
		sb.append("Temp=");
		// The value is the base plus a random offset in [0, 2), so a base of 10 gives 10 up to
		// just under 12.
		double temp = this.lastTemp + rand.nextDouble() * TEMP_VARIATION_FACTOR;
		sb.append(temp);
		sb.append(";Humi=");
		double humi = this.lastHumidity + rand.nextDouble() * HUMI_VARIATION_FACTOR;
		sb.append(humi);
		sb.append(";@");
		return sb.toString().toCharArray();
	}

	@Override
	public int read() throws IOException {
		// Past the last character the same record restarts, so read never returns -1 for end of
		// stream.
		if (this.pos == this.datas.length) {
			this.pos = 0;
		}

		return this.datas[this.pos++];
	}

	protected void resetToStart() {
		this.pos = 0;
		this.datas = newData();
	}

}
