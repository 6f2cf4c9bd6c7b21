package prilano.nxt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import brick.Brick;

class FantomInterfaceTest {
	static final String NAME = "BTH::Tester::00:16:53:01:94:67::1";
	final Path ports = Paths.get(System.getenv("NXT_PORTS"));
	final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

	Brick brick() throws Exception {
		return new Brick(ports, NAME) {
			protected void print(String line) {
				heard.add(line);
			}
		};
	}

	/** The next line heard, passing over connects and late messages of delivered(). */
	String heard() throws InterruptedException {
		String s = heard.poll(10, TimeUnit.SECONDS);
		return "PC connected".equals(s) || s != null && s.startsWith("inbox 1: M") ? heard() : s;
	}

	/** Queues twenty important messages at once and counts the ones the brick got until none came
	 * for a second, when the PC is back to polling the brick. */
	int delivered(FantomInterface channel) throws InterruptedException {
		heard.clear();
		for (int i = 0; i < 20; i++) channel.send(new Message((byte) 1, "M" + i, true));
		int n = 0;
		for (String s; (s = heard.poll(1, TimeUnit.SECONDS)) != null;)
			if (s.startsWith("inbox 1: M")) n++;
		return n;
	}

	@Test
	void pollsTheBrickSendsToItAndReconnects() throws Exception {
		Brick brick = brick();
		Brick serial = new Brick(ports, "COM35");
		assertEquals("Tester", FantomInterface.enumerateInterfaces().get(NAME));
		assertFalse(FantomInterface.enumerateInterfaces().containsKey("COM35"));
		serial.close();

		FantomInterface channel = new FantomInterface(NAME, "Tester",
				(mailbox, message, offset) -> heard.add(mailbox + " " + Message.parseStringMessage(message, offset)));
		brick.command("post PING ONCE");
		assertEquals("0 PING ONCE", heard());
		channel.send(new Message((byte) 1, "PONG", true));
		channel.send(new Message((byte) 2, 513, false));
		assertEquals("inbox 1: PONG", heard());
		assertEquals("inbox 2: 513", heard());

		// while the brick's program is stopped, its status 0xEC empties the queues: messages
		// queued while the PC waits for that answer are lost (a few tries, since messages queued
		// between two polls all go out before the next one)
		assertEquals(20, delivered(channel));
		brick.command("stop");
		int stopped = delivered(channel);
		for (int tries = 1; tries < 5 && stopped == 20; tries++) stopped = delivered(channel);
		assertTrue(stopped < 20);
		brick.command("run");

		// the brick gone and back: the channel connects again
		brick.close();
		assertEquals("PC gone", heard());
		brick = brick();
		brick.command("post AGAIN");
		assertEquals("0 AGAIN", heard(), "no reconnect");

		channel.close();
		assertEquals("PC gone", heard());
		brick.close();
	}
}
