package de.hardcode.jxinput.event;

import de.hardcode.jxinput.Button;

/** Stand-in for JXInput: the button whose state changed. */
public class JXInputButtonEvent {
	private final Button source;

	JXInputButtonEvent(Button source) { this.source = source; }

	public Button getButton() { return source; }
}
