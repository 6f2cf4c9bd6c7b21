package de.hardcode.jxinput.event;

import de.hardcode.jxinput.Directional;

/** Stand-in for JXInput: the directional whose state changed. */
public class JXInputDirectionalEvent {
	private final Directional source;

	JXInputDirectionalEvent(Directional source) { this.source = source; }

	public Directional getDirectional() { return source; }
}
