package org.n52.ifgicopter.javamk.incoming;

import org.n52.ifgicopter.javamk.CommandReceive;
import org.n52.ifgicopter.javamk.CommandSend;
import org.n52.ifgicopter.javamk.structs.Data3DStruct;

/**
 * Attitude data: nick and roll angles and the heading, in tenths of a degree.
 */
public class Data3D extends CommandReceive {

	public static final char COMMAND = 'C';

	private Data3DStruct data3D;

	public Data3D(String originalString, int[] data) {
		super(originalString, data);
		this.data3D = new Data3DStruct(data, 0);
	}

	/** Builds the message and its frame with nick and roll 0 and the given heading. */
	public Data3D(int heading) {
		super(CommandSend.NAVI_CTRL_ADDRESS, COMMAND, headingData(heading));
		this.data3D = new Data3DStruct(getData(), 0);
	}

	private static int[] headingData(int heading) {
		int[] data = new int[Data3DStruct.STRUCT_SIZE];
		data[4] = heading & 0xFF;
		data[5] = (heading >> 8) & 0xFF;
		return data;
	}

	public Data3DStruct getData3D() {
		return this.data3D;
	}
}
