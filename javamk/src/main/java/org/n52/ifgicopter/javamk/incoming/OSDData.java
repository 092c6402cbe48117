package org.n52.ifgicopter.javamk.incoming;

import org.n52.ifgicopter.javamk.CommandReceive;
import org.n52.ifgicopter.javamk.CommandSend;
import org.n52.ifgicopter.javamk.structs.NaviDataStruct;

/**
 * Navigation data of the navigation controller.
 */
public class OSDData extends CommandReceive {

	public static final char COMMAND = 'O';

	private NaviDataStruct naviData;

	public OSDData(String originalString, int[] data) {
		super(originalString, data);
		this.naviData = new NaviDataStruct(data, 0);
	}

	/** Builds the message and its frame from the data of a NaviDataStruct. */
	public OSDData(int[] data) {
		super(CommandSend.NAVI_CTRL_ADDRESS, COMMAND, data);
		this.naviData = new NaviDataStruct(data, 0);
	}

	public NaviDataStruct getNaviData() {
		return this.naviData;
	}
}
