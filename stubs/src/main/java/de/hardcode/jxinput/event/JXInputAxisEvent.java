package de.hardcode.jxinput.event;

import de.hardcode.jxinput.Axis;

/** Stand-in for JXInput: the axis whose state changed. */
public class JXInputAxisEvent {
	private final Axis source;

	JXInputAxisEvent(Axis source) { this.source = source; }

	public Axis getAxis() { return source; }
}
