package prilano.nxt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prilano.nxt.NXTenderRun.*;

import org.junit.jupiter.api.Test;

class NXTenderTest {
	@Test
	void startsLoadsPluginsRoutesMailboxZeroAndExits() throws Exception {
		start("prilano.nxt.ping.Ping", "prilano.nxt.joystick.Joystick", "prilano.nxt.NoSuchPlugin");
		assertTrue(printed("Failed to load plugin prilano.nxt.NoSuchPlugin"));
		assertTrue(printed("Loaded plugins:" + System.lineSeparator() + "  JOYSTICK" + System.lineSeparator() + "  PING"));

		// the saved channel was reopened: a string on mailbox 0 reaches PING, whose PONG is queued
		brick.write(0, "PING ONCE");
		assertEquals("mailbox 1: PONG", next(1));
		assertEquals("mailbox 1: empty", brick.read(1));

		brick.write(0, "FOO 1");
		waitFor("Plugin name FOO is not recognized");
		// ping's Ping, not nxt's copy, refuses a missing count, and the channel goes on
		brick.write(0, "PING MANY");
		waitFor("PING MANY: missing or invalid count");
		brick.write(0, "PING MANY 2");
		assertEquals("mailbox 1: PONG", next(1));
		assertEquals("mailbox 1: PONG", next(1));

		exit();
		assertFalse(exec.isAlive());
		waitFor("PC gone");
		assertTrue(printed("Shutting down plugin JOYSTICK") && printed("Shutting down plugin PING"));
	}
}
