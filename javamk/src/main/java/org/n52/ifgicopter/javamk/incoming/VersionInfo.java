package org.n52.ifgicopter.javamk.incoming;

import org.n52.ifgicopter.javamk.CommandReceive;

/**
 * The MK's answer to a version request. Its data are the software and protocol version numbers.
 */
public class VersionInfo extends CommandReceive {

	public static final char COMMAND = 'V';

	public VersionInfo(String originalString, int[] data) {
		super(originalString, data);
	}
}
