/*
 * Unlike JXInput, which reads real game controllers, this stub takes its four axes, four buttons
 * and one hat switch from lines added to a text file after it was opened.
 */
package de.hardcode.jxinput;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in joystick fed by a file: each update applies the lines added to the file since the last
 * one, a control's name then its value, such as "Y Axis -0.6", "Button 1 1" or "Hat Switch 90".
 */
public class JXInputDevice {
	private final String file;
	private final RandomAccessFile in;
	private final Axis[] axes = { new Axis("X Axis"), new Axis("Y Axis"), new Axis("Z Rotation"), new Axis("Slider") };
	private final Button[] buttons = { new Button("Button 1"), new Button("Button 2"), new Button("Button 3"), new Button("Button 4") };
	private final Directional[] directionals = { new Directional("Hat Switch") };

	JXInputDevice(String file) throws IOException {
		this.file = file;
		in = new RandomAccessFile(file, "r");
		in.seek(in.length());
	}

	public String getName() { return "file joystick " + file; }
	public int getMaxNumberOfButtons() { return buttons.length; }
	public int getMaxNumberOfAxes() { return axes.length; }
	public int getMaxNumberOfDirectionals() { return directionals.length; }
	public Button getButton(int i) { return i < buttons.length ? buttons[i] : null; }
	public Axis getAxis(int i) { return i < axes.length ? axes[i] : null; }
	public Directional getDirectional(int i) { return i < directionals.length ? directionals[i] : null; }

	void update() {
		try {
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				int space = line.lastIndexOf(' ');
				if (space < 0) continue;
				String name = line.substring(0, space), value = line.substring(space + 1);
				for (Axis a : axes) if (a.getName().equals(name)) a.value = Double.parseDouble(value);
				for (Button b : buttons) if (b.getName().equals(name)) b.state = !value.equals("0");
				for (Directional d : directionals) if (d.getName().equals(name)) d.direction = Integer.parseInt(value);
			}
		} catch (IOException | NumberFormatException e) {
			System.out.println("JXInput: " + e.getMessage());
		}
	}
}
