package de.hardcode.jxinput;

/** Stand-in for JXInput: a named control of a device. */
public abstract class Feature {
	private final String name;

	Feature(String name) { this.name = name; }

	public String getName() { return name; }
}
