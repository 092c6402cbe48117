package org.n52.ifgicopter.javamk.incoming;

import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.ifgicopter.javamk.CommandReceive;
import org.n52.ifgicopter.javamk.CommandSend;

/**
 * Decodes received frames into messages.
 */
public class CommandReceiveFactory {

	private static final Log log = LogFactory.getLog(CommandReceiveFactory.class);

	private CommandReceiveFactory() {
	}

	/**
	 * @param frame
	 *            the bytes of one frame without the closing byte 13
	 * @return the message, a plain CommandReceive for an unknown command, or null when the frame
	 *         is too short, does not start with '#' or its check characters are wrong
	 */
	public static CommandReceive parseCommand(byte[] frame) {
		if (frame == null || frame.length < 5 || frame[0] != '#') {
			log.warn("Not a frame: " + (frame == null ? null : new String(frame, StandardCharsets.US_ASCII)));
			return null;
		}
		String original = new String(frame, StandardCharsets.US_ASCII);
		int end = frame.length - 2;
		int crc = CommandSend.checksum(frame, end);
		if (frame[end] != '=' + crc / 64 || frame[end + 1] != '=' + crc % 64) {
			log.warn("Wrong check characters: " + original);
			return null;
		}

		int groups = (end - 3) / 4;
		int[] data = new int[groups * 3];
		for (int g = 0; g < groups; g++) {
			int p = 3 + g * 4;
			int k1 = frame[p] - '=';
			int k2 = frame[p + 1] - '=';
			int k3 = frame[p + 2] - '=';
			int k4 = frame[p + 3] - '=';
			data[g * 3] = ((k1 << 2) | (k2 >> 4)) & 0xFF;
			data[g * 3 + 1] = (((k2 & 0x0F) << 4) | (k3 >> 2)) & 0xFF;
			data[g * 3 + 2] = (((k3 & 0x03) << 6) | k4) & 0xFF;
		}

		switch (frame[2]) {
			case VersionInfo.COMMAND:
				return new VersionInfo(original, data);
			case NumberOfWaypoints.COMMAND:
				return new NumberOfWaypoints(original, data);
			case OSDData.COMMAND:
				return new OSDData(original, data);
			case Data3D.COMMAND:
				return new Data3D(original, data);
			case FollowMeData.COMMAND:
				return new FollowMeData(original, data);
			default:
				return new CommandReceive(original, data);
		}
	}
}
