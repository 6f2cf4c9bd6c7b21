package de.hardcode.jxinput.event;

/** Stand-in for JXInput: told when an axis changed. */
public interface JXInputAxisEventListener {
	void changed(JXInputAxisEvent ev);
}
