package prilano.nxt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static prilano.nxt.JoystickTest.move;
import static prilano.nxt.NXTenderRun.*;

import java.io.FileWriter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import org.junit.jupiter.api.Test;

class NXTenderWithoutChannelTest {
	/** Opens the tray menu and tells the channel's radio item, as a click does, that it is (un)checked. */
	static void check(boolean selected) {
		Display d = Display.findDisplay(exec);
		d.asyncExec(() -> {
			d.addFilter(SWT.Show, new Listener() {
				public void handleEvent(Event e) {
					d.removeFilter(SWT.Show, this);
					Menu menu = (Menu) e.widget;
					for (MenuItem mi : menu.getItems())
						if ((mi.getStyle() & SWT.RADIO) != 0) {
							mi.setSelection(selected);
							mi.notifyListeners(SWT.Selection, new Event());
						}
					d.asyncExec(() -> menu.setVisible(false));
				}
			});
			d.getSystemTray().getItem(0).notifyListeners(SWT.MenuDetect, new Event());
		});
	}

	@Test
	void aPluginSendingWhileNoChannelIsOpenLeavesNXTenderWorking() throws Exception {
		new FileWriter(System.getenv("NXT_JOYSTICK")).close();
		start("prilano.nxt.ping.Ping", "prilano.nxt.joystick.Joystick");
		brick.write(0, "JOYSTICK COMMANDS-ON 2");
		brick.write(0, "JOYSTICK START");
		waitUntil(JoystickTest::ticking, "the joystick never started");

		check(false);
		waitFor("PC gone");
		// "Y +" goes to no channel; the next tick shows that its listener is done
		move("Y Axis -0.6");
		waitFor("axis Y Axis value -0.6");
		move("Y Axis -0.4");
		waitFor("axis Y Axis value -0.4");

		check(true);
		waitUntil(() -> times("PC connected") == 2, "the channel never opened again");
		// PING's answer waits for the channel to be set, the joystick's then goes out too
		brick.write(0, "PING ONCE");
		assertEquals("mailbox 1: PONG", next(1));
		move("Y Axis 0");
		assertEquals("mailbox 1: Y 0", next(1));
		exit();
		assertFalse(exec.isAlive());
	}
}
