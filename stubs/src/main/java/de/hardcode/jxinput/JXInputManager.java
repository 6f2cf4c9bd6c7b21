package de.hardcode.jxinput;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the JXInput joystick library (its members that Joystick calls). The one joystick
 * it knows is the file named by the environment variable NXT_JOYSTICK: while that is unset or the
 * file is missing there is no device.
 */
public class JXInputManager {
	private static JXInputDevice device;

	public static synchronized int getNumberOfDevices() {
		String file = System.getenv("NXT_JOYSTICK");
		if (device == null && file != null && new File(file).isFile()) {
			try {
				device = new JXInputDevice(file);
			} catch (IOException e) {
				System.out.println("JXInput: " + e.getMessage());
			}
		}
		return device == null ? 0 : 1;
	}

	public static synchronized JXInputDevice getJXInputDevice(int index) {
		return index == 0 && getNumberOfDevices() == 1 ? device : null;
	}

	/** Reads what the devices did since the last call. */
	public static synchronized void updateFeatures() {
		if (device != null) device.update();
	}
}
