package de.hardcode.jxinput.event;

/** Stand-in for JXInput: told when a button changed. */
public interface JXInputButtonEventListener {
	void changed(JXInputButtonEvent ev);
}
