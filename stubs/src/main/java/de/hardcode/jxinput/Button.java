package de.hardcode.jxinput;

/** Stand-in for JXInput: a button, true while pressed. */
public class Button extends Feature {
	volatile boolean state;

	Button(String name) { super(name); }

	public boolean getState() { return state; }
}
