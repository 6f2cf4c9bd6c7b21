package prilano.nxt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static prilano.nxt.NXTenderRun.*;

import java.io.FileWriter;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class JoystickTest {
	/** Moves the stand-in joystick: appends a line to its file, which its next tick reads. */
	static void move(String line) throws IOException {
		try (FileWriter w = new FileWriter(System.getenv("NXT_JOYSTICK"), true)) {
			w.write(line + "\n");
		}
	}

	/** Whether JXInput's timer thread, which ticks the joystick, is running. */
	static boolean ticking() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("JXInput") && t.isAlive());
	}

	@Test
	void joystickSendsAxesAndButtonsToTheAssignedMailboxes() throws Exception {
		new FileWriter(System.getenv("NXT_JOYSTICK")).close();
		start("prilano.nxt.ping.Ping", "prilano.nxt.joystick.Joystick");
		brick.write(0, "JOYSTICK COMMANDS-ON 2");
		brick.write(0, "JOYSTICK Y-ON 3");
		brick.write(0, "JOYSTICK SLIDER-ON 4");
		// a bad argument leaves X unassigned, and the channel goes on
		brick.write(0, "JOYSTICK X-ON 11");
		waitFor("argumnet must be between 1 and 10");
		brick.write(0, "PING ONCE");
		assertEquals("mailbox 1: PONG", next(1));
		brick.write(0, "JOYSTICK START");
		waitFor("axis 3: Slider");

		// Y is inverted; past 50 the command "Y +" goes out once
		move("Y Axis -0.6");
		assertEquals("mailbox 2: 60", next(2));
		assertEquals("mailbox 1: Y +", next(1));
		// hysteresis: between 25 and 50 the state stays, and only the value goes out (the next
		// command on mailbox 1 is the one for 0.0)
		move("Y Axis -0.4");
		assertEquals("mailbox 2: 40", next(2));
		move("Y Axis 0.0");
		assertEquals("mailbox 1: Y 0", next(1));
		assertEquals("mailbox 2: 0", next(2));
		// below the threshold of 0.1 nothing is sent: the tick that sends the slider's value has
		// read this line already
		move("Y Axis 0.05");

		// the slider is inverted too, with only the states + and 0
		move("Slider 0.3");
		assertEquals("mailbox 3: 70", next(3));
		assertEquals("mailbox 2: empty", brick.read(2));
		assertEquals("mailbox 1: S +", next(1));
		move("Slider 0.9");
		assertEquals("mailbox 3: 10", next(3));
		assertEquals("mailbox 1: S 0", next(1));

		// X has no mailbox of its own, only its commands go out; a press, not a release, sends the
		// button's name
		move("X Axis 0.9");
		waitFor("axis X Axis value 0.9");
		move("Button 1 1");
		waitFor("button Button 1 state true");
		move("Button 1 0");
		waitFor("button Button 1 state false");
		assertEquals("mailbox 1: X +", next(1));
		assertEquals("mailbox 1: Button 1", next(1));

		// once stopped, the joystick is no longer read; nothing else went out
		brick.write(0, "JOYSTICK STOP");
		waitUntil(() -> !ticking(), "STOP left the joystick ticking");
		move("Y Axis -0.9");
		for (int m = 0; m < 10; m++) assertEquals("mailbox " + m + ": empty", brick.read(m));

		brick.write(0, "JOYSTICK START");
		waitUntil(JoystickTest::ticking, "START left the joystick stopped");
		// after STOP and START, and START twice, each event still goes out once
		assertEquals("mailbox 2: 90", next(2));
		assertEquals("mailbox 1: Y +", next(1));
		brick.write(0, "JOYSTICK START");
		waitUntil(() -> times("directional 0: Hat Switch") == 3, "the third START never ran");
		move("Button 2 1");
		assertEquals("mailbox 1: Button 2", next(1));
		assertEquals("mailbox 2: empty", brick.read(2));
		assertEquals("mailbox 1: empty", brick.read(1));
		exit();
		waitUntil(() -> !ticking(), "Exit left the joystick ticking");
	}
}
