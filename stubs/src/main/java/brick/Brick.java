package brick;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for an NXT brick whose program talks to the PC. It serves one entry of the ports
 * folder (the environment variable NXT_PORTS) as a Unix-domain socket and speaks NXT direct
 * commands on it, each telegram framed as on NXT Bluetooth: two bytes of little-endian length,
 * then the telegram.
 *
 * Console: "write N TEXT" sends MessageWrite to the PC's mailbox N; "read N" sends MessageRead for
 * the PC's mailbox N and prints the reply. Answering the PC: "post TEXT" queues TEXT for the PC's
 * MessageRead on mailbox 10; "stop" and "run" stop and run the brick's program. "quit" ends it.
 */
public class Brick {
	private static final byte DIRECT = 0x00, DIRECT_NO_REPLY = (byte) 0x80, REPLY = 0x02;
	private static final byte PLAY_TONE = 0x03, MESSAGE_WRITE = 0x09, MESSAGE_READ = 0x13;
	private static final int EMPTY = 0x40, NO_PROGRAM = 0xEC;

	private final Path entry;
	private final ServerSocketChannel server;
	private volatile SocketChannel pc;
	private final Queue<String> posted = new ConcurrentLinkedQueue<String>();
	private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
	private volatile boolean running = true;

	public Brick(Path ports, String name) throws IOException {
		entry = ports.resolve(name);
		Files.createDirectories(ports);
		Files.deleteIfExists(entry);
		server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		server.bind(UnixDomainSocketAddress.of(entry));
		Thread t = new Thread(this::serve, "brick " + name);
		t.setDaemon(true);
		t.start();
	}

	/** Prints one line of the brick's console. */
	protected void print(String line) {
		System.out.println(line);
	}

	private void serve() {
		while (server.isOpen()) {
			try (SocketChannel s = server.accept()) {
				pc = s;
				print("PC connected");
				DataInputStream in = new DataInputStream(Channels.newInputStream(s));
				while (true) {
					byte[] telegram = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
					in.readFully(telegram);
					handle(telegram);
				}
			} catch (IOException e) {
				if (pc != null) print("PC gone");
				pc = null;
			}
		}
	}

	private void handle(byte[] t) throws IOException {
		if (t.length < 2) return;
		if (t[0] == REPLY) {
			replies.add(t);
			return;
		}
		// a Bluetooth link answers a few milliseconds late
		try { Thread.sleep(5); } catch (InterruptedException e) { return; }
		byte[] reply;
		if (t[1] == MESSAGE_READ && t.length >= 5) {
			String text = running ? posted.poll() : null;
			reply = new byte[64];
			reply[2] = (byte) (!running ? NO_PROGRAM : text == null ? EMPTY : 0);
			reply[3] = t[3];
			if (text != null) {
				byte[] b = text.getBytes(StandardCharsets.US_ASCII);
				int n = Math.min(b.length, 58);
				reply[4] = (byte) (n + 1);
				System.arraycopy(b, 0, reply, 5, n);
			}
		} else if (t[1] == MESSAGE_WRITE && t.length >= 4) {
			print("inbox " + t[2] + ": " + value(t, 3));
			reply = new byte[3];
		} else if (t[1] == PLAY_TONE && t.length >= 6) {
			print("tone " + word(t, 2) + " Hz, " + word(t, 4) + " ms");
			reply = new byte[3];
		} else {
			return;
		}
		reply[0] = REPLY;
		reply[1] = t[1];
		if (t[0] == DIRECT) send(reply);
	}

	private static int word(byte[] t, int at) {
		return (t[at] & 0xff) | (t[at + 1] & 0xff) << 8;
	}

	/** The message at t[at] (its size byte, then the data and a trailing zero) as text, a number
	 * (4 bytes) or true/false (1 byte). */
	private static String value(byte[] t, int at) {
		int size = Math.max(0, Math.min((t[at] & 0xff) - 1, t.length - at - 1));
		byte[] data = Arrays.copyOfRange(t, at + 1, at + 1 + size);
		boolean text = true;
		for (byte b : data) text &= b >= 0x20 && b < 0x7f;
		if (!text && size == 4) return String.valueOf(word(data, 0) | word(data, 2) << 16);
		if (!text && size == 1) return String.valueOf(data[0] != 0);
		return new String(data, StandardCharsets.US_ASCII);
	}

	private synchronized void send(byte[] telegram) throws IOException {
		SocketChannel s = pc;
		if (s == null) throw new IOException("no PC connected");
		ByteBuffer frame = ByteBuffer.allocate(telegram.length + 2);
		frame.put((byte) telegram.length).put((byte) (telegram.length >> 8)).put(telegram).flip();
		while (frame.hasRemaining()) s.write(frame);
	}

	/** Sends MessageWrite of text to the PC's mailbox. */
	public void write(int mailbox, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.US_ASCII);
		byte[] t = new byte[b.length + 5];
		t[0] = DIRECT_NO_REPLY;
		t[1] = MESSAGE_WRITE;
		t[2] = (byte) mailbox;
		t[3] = (byte) (b.length + 1);
		System.arraycopy(b, 0, t, 4, b.length);
		send(t);
	}

	/** Sends MessageRead for the PC's mailbox and tells what came back. */
	public String read(int mailbox) throws IOException, InterruptedException {
		replies.clear();
		send(new byte[] { DIRECT, MESSAGE_READ, (byte) (10 + mailbox), (byte) mailbox, 1 });
		byte[] r = replies.poll(2, TimeUnit.SECONDS);
		if (r == null || r.length < 3) return "mailbox " + mailbox + ": no reply";
		if ((r[2] & 0xff) == EMPTY) return "mailbox " + mailbox + ": empty";
		if (r[2] != 0 || r.length < 5) return "mailbox " + mailbox + ": status " + (r[2] & 0xff);
		return "mailbox " + mailbox + ": " + value(r, 4);
	}

	/** Carries out one console line. */
	public void command(String line) {
		String[] w = line.trim().split(" ", 3);
		try {
			if (w[0].equals("write") && w.length == 3) write(Integer.parseInt(w[1]), w[2]);
			else if (w[0].equals("read") && w.length == 2) print(read(Integer.parseInt(w[1])));
			else if (w[0].equals("post") && w.length > 1) posted.add(line.trim().substring(5));
			else if (w[0].equals("stop")) running = false;
			else if (w[0].equals("run")) running = true;
			else print("commands: write N TEXT, read N, post TEXT, stop, run, quit");
		} catch (IOException | NumberFormatException e) {
			print("error: " + e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void close() {
		try {
			server.close();
			SocketChannel s = pc;
			if (s != null) s.close();
			Files.deleteIfExists(entry);
		} catch (IOException e) {
			print("error: " + e.getMessage());
		}
	}

	public static void main(String[] args) throws IOException {
		String ports = System.getenv("NXT_PORTS");
		if (ports == null || args.length != 1) {
			System.err.println("usage: NXT_PORTS=FOLDER java brick.Brick PORT   (PORT e.g. COM5)");
			System.exit(2);
		}
		Brick brick = new Brick(Paths.get(ports), args[0]);
		Runtime.getRuntime().addShutdownHook(new Thread(brick::close));
		brick.print("brick serving " + brick.entry);
		brick.command("help");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");)
			brick.command(line);
		System.exit(0);
	}
}
