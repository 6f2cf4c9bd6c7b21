package prilano.nxt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import brick.Brick;

class OldCommunicationChannelTest {
	@Test
	void aSecondListenerReplacesTheFirstAndTheChannelGoesOn() throws Exception {
		Path ports = Paths.get(System.getenv("NXT_PORTS"));
		BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
		Brick brick = new Brick(ports, "COM35") {
			protected void print(String line) {
				super.print(line);
				heard.add(line);
			}
		};
		OldCommunicationChannel channel = new OldCommunicationChannel("COM35");
		assertEquals("PC connected", heard.poll(10, TimeUnit.SECONDS));
		channel.setMessageListener((buffer, length) -> heard.add("first"));
		// the first listener's thread waits in receive; replacing the listener releases it
		Thread replacing = new Thread(() -> channel.setMessageListener((buffer, length) -> heard.add("second " + buffer[2])));
		replacing.start();
		replacing.join(10000);
		assertTrue(!replacing.isAlive(), "the first listener was never released");

		brick.write(3, "HI");
		// buffer[2] holds the mailbox byte of the MessageWrite telegram that Brick.write builds,
		// so mailbox 3 shows up as "second 3".
		assertEquals("second 3", heard.poll(10, TimeUnit.SECONDS));
		// A raw MessageWrite telegram with no reply wanted: 0x80, command 9, mailbox 1, then size
		// 3 for the two letters and their trailing zero, seven bytes in all.
		channel.send(new byte[] { (byte) 0x80, 9, 1, 3, 'O', 'K', 0 }, 7);
		assertEquals("inbox 1: OK", heard.poll(10, TimeUnit.SECONDS));
		channel.close();
		brick.close();
	}
}
