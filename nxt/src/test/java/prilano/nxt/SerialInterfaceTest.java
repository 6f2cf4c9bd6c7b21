package prilano.nxt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import brick.Brick;

class SerialInterfaceTest {
	final Path ports = Paths.get(System.getenv("NXT_PORTS"));
	final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
	Brick brick;
	SerialInterface channel;

	SerialInterface open(String port) throws IOException, InterruptedException {
		brick = new Brick(ports, port) {
			protected void print(String line) {
				super.print(line);
				heard.add(line);
			}
		};
		// The listener renders a received message as its mailbox, a space, then its text, so
		// brick.write(3, "HELLO") arrives as "3 HELLO".
		SerialInterface opened = new SerialInterface(ports.resolve(port).toString(), port,
				(mailbox, message, offset) -> heard.add(mailbox + " " + Message.parseStringMessage(message, offset)));
		assertEquals("PC connected", heard());
		return opened;
	}

	String heard() throws InterruptedException {
		return heard.poll(10, TimeUnit.SECONDS);
	}

	/**
	 * Runs after each test; listsPortsAndCarriesMessagesBothWays closes its channel itself and
	 * sets the field to null so it is not closed a second time here.
	 */
	@AfterEach
	void close() throws IOException {
		if (channel != null) channel.close();
		if (brick != null) brick.close();
	}

	@Test
	void listsPortsAndCarriesMessagesBothWays() throws Exception {
		channel = open("COM31");
		assertEquals("COM31", SerialInterface.enumerateInterfaces().get(ports.resolve("COM31").toString()));

		brick.write(3, "HELLO");
		assertEquals("3 HELLO", heard());

		channel.send(new Message((byte) 1, "PONG", true));
		channel.send(new Message((byte) 2, -60, false));
		// A one-byte value that is not printable text is shown by the brick as true or false.
		channel.send(new Message((byte) 9, true, false));
		assertEquals("mailbox 1: PONG", brick.read(1));
		// read takes the message out of the PC's queue, so a second read of mailbox 1 finds it
		// empty.
		assertEquals("mailbox 1: empty", brick.read(1));
		assertEquals("mailbox 2: -60", brick.read(2));
		assertEquals("mailbox 9: true", brick.read(9));

		channel.send(new Message((byte) 4, "X", true));
		channel.flushQueue(4);
		assertEquals("mailbox 4: empty", brick.read(4));

		// the longest text a mailbox takes goes out whole, a longer one as MSG TOO LONG
		String longest = "L".repeat(58);
		channel.send(new Message((byte) 5, longest, true));
		channel.send(new Message((byte) 5, longest + "L", true));
		assertEquals("mailbox 5: " + longest, brick.read(5));
		assertEquals("mailbox 5: MSG TOO LONG", brick.read(5));

		channel.close();
		channel = null;
		assertEquals("PC gone", heard());
	}

	@Test
	void dropsUnimportantMessagesWhileTheQueueIsLong() throws Exception {
		channel = open("COM32");
		for (int i = 1; i <= 8; i++) channel.send(new Message((byte) 1, (i == 2 ? "I" : "U") + i, i == 2));
		// while five or more wait behind it, an unimportant message is dropped; an important one
		// never is
		for (String s : new String[] { "I2", "U4", "U5", "U6", "U7", "U8" })
			assertEquals("mailbox 1: " + s, brick.read(1));
		// Nothing else is left. From U1, I2 and U3 to U8, the reads expect U1 (seven waiting
		// behind it) and U3 (five) to be gone. U4, with four behind it, stays, and I2 stays
		// although six wait behind it.
		assertEquals("mailbox 1: empty", brick.read(1));
	}

	@Test
	void closingOneChannelLeavesTheNextOneWorking() throws Exception {
		SerialInterface first = open("COM33");
		// open replaces the brick field, so the first brick is kept here and closed at the end;
		// the @AfterEach method closes only the second.
		Brick firstBrick = brick;
		channel = open("COM34");
		// Closing runs on its own thread with a ten-second join, so a close that hangs fails the
		// test instead of blocking it.
		Thread closing = new Thread(first::close);
		closing.start();
		closing.join(10000);
		assertTrue(!closing.isAlive(), "the first channel never closed");
		// Both bricks print into heard; this "PC gone" comes from the first brick.
		assertEquals("PC gone", heard());
		brick.write(0, "STILL HERE");
		assertEquals("0 STILL HERE", heard());
		firstBrick.close();
	}

	@Test
	void aPortThatCannotBeOpenedThrows() throws Exception {
		Files.createDirectories(ports);
		// An empty regular file under the port's name, so nothing is listening there.
		Path plain = Files.write(ports.resolve("COM39"), new byte[0]);
		try {
			IOException e = assertThrows(IOException.class, () -> new SerialInterface(plain.toString(), "COM39", null));
			assertTrue(e.getMessage().contains("Connection refused"), e.getMessage());
		} finally {
			Files.delete(plain);
		}
	}
}
