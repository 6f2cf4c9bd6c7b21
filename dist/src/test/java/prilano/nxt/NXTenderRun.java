package prilano.nxt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Display;

import brick.Brick;

/**
 * NXTender started as its main does, in the test's working folder, with a brick stand-in on a
 * serial port saved as its channel; everything printed is kept.
 */
class NXTenderRun {
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	static Brick brick;
	static Thread exec;

	static void start(String... pluginClasses) throws Exception {
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true) {
			public void write(byte[] b, int off, int len) {
				super.write(b, off, len);
				console.write(b, off, len);
			}
		});
		Path ports = Paths.get(System.getenv("NXT_PORTS"));
		brick = new Brick(ports, "COM42");
		Preferences.userRoot().node("/examplevendor/nxt").put("interface", ports.resolve("COM42").toString());
		File plugins = new File("plugins");
		plugins.mkdirs();
		for (File f : plugins.listFiles()) f.delete();
		for (String c : pluginClasses) new File(plugins, c + ".jar").createNewFile();
		exec = new Thread(() -> NXTender.main(new String[0]));
		exec.start();
		waitFor("PC connected");
	}

	static boolean printed(String s) {
		return times(s) > 0;
	}

	/** How often s was printed. */
	static int times(String s) {
		synchronized (out) {
			return out.toString().split(Pattern.quote(s), -1).length - 1;
		}
	}

	/** Waits a while for done to come true. */
	static void waitUntil(BooleanSupplier done, String never) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
		if (!done.getAsBoolean()) throw new AssertionError(never);
	}

	static void waitFor(String s) throws InterruptedException {
		waitUntil(() -> printed(s), "never printed: " + s);
	}

	/** The next message the brick reads from the PC's mailbox, waiting for it a while. */
	static String next(int mailbox) throws IOException, InterruptedException {
		String r = brick.read(mailbox);
		for (int i = 0; i < 100 && r.endsWith(": empty"); i++) {
			Thread.sleep(100);
			r = brick.read(mailbox);
		}
		return r;
	}

	/** Chooses Exit: disposing the tray item ends the event loop. */
	static void exit() throws InterruptedException {
		Display d = Display.findDisplay(exec);
		d.asyncExec(() -> d.getSystemTray().getItem(0).dispose());
		exec.join(10000);
		brick.close();
	}
}
