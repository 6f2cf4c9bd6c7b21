package de.hardcode.jxinput.event;

/** Stand-in for JXInput: told when a directional changed. */
public interface JXInputDirectionalEventListener {
	void changed(JXInputDirectionalEvent ev);
}
