package de.hardcode.jxinput;

/** Stand-in for JXInput: a hat switch; its direction in degrees, -1 while centered. */
public class Directional extends Feature {
	volatile int direction = -1;

	Directional(String name) { super(name); }

	public int getDirection() { return direction; }

	/** 1.0 while pushed, 0.0 while centered. */
	public double getValue() { return direction < 0 ? 0.0 : 1.0; }
}
