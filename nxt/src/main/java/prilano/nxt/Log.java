/*
 * Mirrors log lines to stdout and, while it is open, to a read-only SWT text window. Every widget
 * access goes through asyncExec on the default Display, so the methods can be called from any
 * thread, but the window changes only when that display's event loop runs. The static shell, text
 * and white fields are shared; the dispose listener sets shell back to null so a later open builds
 * a new window.
 */
package prilano.nxt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Log {

	static Shell shell;
	
	public static void open(final Image icon) {
		final Display d = Display.getDefault(); 

		d.asyncExec(new Runnable() {
			public void run() {
					// Only one window exists; a second open while it is shown does nothing.
					if (shell == null) {
						Display display = Display.getDefault();
						shell = new Shell(display);
						shell.setText("NXT Log Display");
						if (icon != null) shell.setImage(icon);
						shell.setLayout(new RowLayout());
						text = new Text(shell,SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.LEFT);
						white = new Color(null,255,255,255);
						text.setBackground(white);
						// The text area is half the display's client area in each direction, for
						// example 960 by 540 on a 1920 by 1080 area.
						text.setLayoutData(new RowData(d.getClientArea().width/2,d.getClientArea().height/2));
						shell.pack();
						// Disposing the shell, through close or by the user, clears shell and
						// frees the colour, so the next open recreates both.
						shell.addListener (SWT.Dispose, new Listener () {
							public void handleEvent (Event event) {
								shell = null;
								white.dispose();
							}
						});
						shell.open();
					}
			}
		});

	}

	public static void close() {
		final Display d = Display.getDefault(); 

		d.asyncExec(new Runnable() {
			public void run() {
					if (shell != null) shell.dispose();
			}
		});
	}
	
	static Text text;
	static Color white;
		
	
	public static void println(final String s) {
		System.out.println(s);
		
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// Lines logged while no window is open appear only on stdout.
				if (shell != null) {
					text.insert(s + Text.DELIMITER);
				}
			}
		});
	}
		
	public static void printf(final String format, final Object ... args) {
		System.out.printf(format,args);
		
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// Unlike the stdout copy, the window copy always ends with a line delimiter.
				if (shell != null)
					text.insert(String.format(format,args)+Text.DELIMITER);
			}
		});
	}

}
