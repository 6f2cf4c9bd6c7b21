package de.hardcode.jxinput.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import de.hardcode.jxinput.Axis;
import de.hardcode.jxinput.Button;
import de.hardcode.jxinput.Directional;
import de.hardcode.jxinput.JXInputManager;

/**
 * Stand-in for JXInput: on every tick it updates the devices and calls the listeners of the
 * controls that changed. setTriggerIntervall(ms) ticks every ms milliseconds; -1 stops ticking,
 * and the listeners stay until reset() removes them all.
 */
public class JXInputEventManager {
	private static final List<Runnable> checks = new CopyOnWriteArrayList<Runnable>();
	private static Timer timer;

	/** The listener is called when the axis moved by more than threshold since it last was. */
	public static void addListener(JXInputAxisEventListener l, Axis axis, double threshold) {
		watch(axis::getValue, (now, last) -> Math.abs(now - last) > threshold, () -> l.changed(new JXInputAxisEvent(axis)));
	}

	public static void addListener(JXInputButtonEventListener l, Button button) {
		watch(button::getState, (now, last) -> !now.equals(last), () -> l.changed(new JXInputButtonEvent(button)));
	}

	public static void addListener(JXInputDirectionalEventListener l, Directional directional) {
		watch(directional::getDirection, (now, last) -> !now.equals(last), () -> l.changed(new JXInputDirectionalEvent(directional)));
	}

	/** On each tick, calls listener when the control's state changed from the one it was last told. */
	private static <T> void watch(Supplier<T> state, BiPredicate<T, T> changed, Runnable listener) {
		List<T> last = new ArrayList<T>(List.of(state.get()));
		checks.add(() -> {
			T now = state.get();
			if (changed.test(now, last.get(0))) {
				last.set(0, now);
				listener.run();
			}
		});
	}

	public static void reset() {
		checks.clear();
	}

	public static synchronized void setTriggerIntervall(int ms) {
		if (timer != null) timer.cancel();
		timer = null;
		if (ms > 0) {
			timer = new Timer("JXInput");
			timer.schedule(new TimerTask() {
				public void run() {
					JXInputManager.updateFeatures();
					for (Runnable check : checks) check.run();
				}
			}, ms, ms);
		}
	}
}
