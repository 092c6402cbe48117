package org.n52.ifgicopter.javamk.outgoing;

import org.n52.ifgicopter.javamk.CommandSend;

/**
 * Asks the MK for its version; it answers with a VersionInfo.
 */
public class GetVersionCommand extends CommandSend {

	public static final char COMMAND = 'v';

	public GetVersionCommand() {
		super(NAVI_CTRL_ADDRESS, COMMAND);
	}

	@Override
	protected int[] getData() {
		return new int[0];
	}
}
