package de.hardcode.jxinput;

/** Stand-in for JXInput: an axis, from -1.0 to 1.0. */
public class Axis extends Feature {
	volatile double value;

	Axis(String name) { super(name); }

	public double getValue() { return value; }
}
