/*
 * Connects a game controller to an NXT through the plugin command channel, turning controller
 * input into mailbox messages sent by a shared Sender. Text commands passed to process choose
 * which of the ten mailboxes receive raw axis values and which receives named events, and START
 * and STOP attach or halt polling of the first connected device. The three inner listeners then
 * run on library callbacks and read the mailbox fields and axis state fields that process sets or
 * clears. START must come before any events arrive, and a mailbox must be set with an -ON command
 * before anything is sent there.
 */
package prilano.nxt.joystick;

import de.hardcode.jxinput.JXInputDevice;
import de.hardcode.jxinput.JXInputManager;
import de.hardcode.jxinput.event.JXInputAxisEvent;
import de.hardcode.jxinput.event.JXInputAxisEventListener;
import de.hardcode.jxinput.event.JXInputButtonEvent;
import de.hardcode.jxinput.event.JXInputButtonEventListener;
import de.hardcode.jxinput.event.JXInputDirectionalEvent;
import de.hardcode.jxinput.event.JXInputDirectionalEventListener;
import de.hardcode.jxinput.event.JXInputEventManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import prilano.nxt.Log;
import prilano.nxt.NXTender.Plugin;
import prilano.nxt.Sender;
import prilano.win32.SendInput;

public class Joystick extends Plugin {
	/**
	 * Zero-based mailbox numbers; -1 means the output is switched off, and every send checks for
	 * it.
	 */
	private byte commandsMailbox = -1;
	private byte xMailbox = -1;
	private byte yMailbox = -1;
	private byte zMailbox = -1;
	private byte sliderMailbox = -1;
	
	/**
	 * Last reported zone of each axis: 1 high, -1 low, 0 centre, so each zone change is sent once
	 * rather than on every event.
	 */
	private int xstate = 0;
	private int ystate = 0;
	private int zstate = 0;
	private int sstate = 0;
	
	Sender sender;
	
	private static Joystick instance;

	static {
		try {
			System.loadLibrary("jxinput");
		} catch(UnsatisfiedLinkError ule) {
			// Library not on the path: extract the bundled DLL into the working directory and retry
			try {
				
				// The DLL is copied in 8192-byte chunks; the first write has zero length, so only
				// bytes that were actually read are written.
				InputStream dll_r = SendInput.class.getClassLoader().getResourceAsStream("jxinput.dll") ;
				FileOutputStream dll_f  =  new FileOutputStream("jxinput.dll");
				byte[] buffer = new byte[8192];
				int bytes_read = 0;
				
				do {
					dll_f.write(buffer,0,bytes_read);
					bytes_read = dll_r.read(buffer);
				} while (bytes_read != -1);
			        
				dll_r.close();
			    dll_f.close();
			    System.loadLibrary("jxinput");
			} catch(IOException ioe) {
			            System.out.println("Error encountered while trying to copy a DLL to the working directory: " + ioe.getMessage());
			}
		}
	}
	
	/**
	 * Expects "JOYSTICK <keyword> <n>" with n from 1 to 10 and turns it into a zero-based mailbox,
	 * so "JOYSTICK X-ON 3" gives mailbox 2; a wrong term count or an out-of-range value gives -1.
	 */
	private static byte parseMailbox(String[] terms) {
		byte mailbox;
		
		if (terms.length == 3) {
			mailbox = (byte)(Integer.parseInt(terms[2])-1);
			if (mailbox < 0 || mailbox > 9) {
				Log.println("incorrect JOYSTICK command (argumnet must be between 1 and 10): "+mailbox);
				mailbox = -1;
			}
		} else {
			Log.println("incorrect JOYSTICK command");  
			mailbox = -1;
		}		
		return mailbox;
	}

	private Joystick() { super("JOYSTICK"); };

	/**
	 * Only the first call creates the instance and stores its Sender; later calls return that
	 * instance and ignore their argument.
	 */
	public static Joystick getInstance(Sender sender) {
		if (instance == null) {
			instance = new Joystick();
			instance.sender = sender;
		}
		return instance;
	}

	public void close() {
		stop();
	}
	
	private JXInputDevice joystick;
	
	/**
	 * terms[1] is matched against each keyword in turn, so an unknown keyword is only logged and
	 * changes nothing.
	 */
	public void process(String command) {
		String[] terms = command.split(" ");
		
		if (terms.length == 1) {
			Log.println("incorrect JOYSTICK command: "+command);  
			return;
		}
		Log.println("joystick command <"+terms[1]+">");
		
		// CLEAR turns off every output and resets the zones, so the next axis movement past a
		// threshold is reported again.
		if (terms[1].equals("CLEAR")) {
			commandsMailbox = -1;
			xMailbox = -1;
			yMailbox = -1;
			zMailbox = -1;
			sliderMailbox = -1;
			
			xstate =0;
			ystate =0;
			zstate =0;
			sstate =0;
		}

		if (terms[1].equals("STOP")) 
			stop();

		if (terms[1].equals("START")) 
			start();
		
		if (terms[1].equals("COMMANDS-ON")) {
			commandsMailbox = parseMailbox(terms);
			// Each successful -ON call also flushes the Sender's queue for the newly chosen
			// mailbox.
			if (commandsMailbox != -1) sender.flushQueue(commandsMailbox);
		}
		
		if (terms[1].equals("X-ON")) {
			xMailbox = parseMailbox(terms);
			if (xMailbox != -1) sender.flushQueue(xMailbox);
		}

		
		if (terms[1].equals("Y-ON")) {
			yMailbox = parseMailbox(terms);
			if (yMailbox != -1) sender.flushQueue(yMailbox);
		}

		if (terms[1].equals("Z-ON")) {
			zMailbox = parseMailbox(terms);
			if (zMailbox != -1) sender.flushQueue(zMailbox);
		}

		if (terms[1].equals("SLIDER-ON")) {
			sliderMailbox = parseMailbox(terms);
			if (sliderMailbox != -1) sender.flushQueue(sliderMailbox);
		}
		
	}
	
	private void start() {
		Log.println("number of devices = "+JXInputManager.getNumberOfDevices());
		
		if (JXInputManager.getNumberOfDevices()==0) {
			Log.println("Error: The NXT requested joystick input, but no joystick is connected.");

			// The message box is run through the SWT display with asyncExec, so it opens on the UI
			// thread and not on the caller's thread.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					Display display = Display.getDefault();
					Shell shell = new Shell(display);
					MessageBox mb = new MessageBox(shell,SWT.OK | SWT.ICON_ERROR);
					mb.setText("Error");
					mb.setMessage("The NXT requested joystick input, but no joystick is connecte.");
					mb.open();

					shell.dispose();
				}
			});

			return;
		}
		
		// Only the first device is used when several are connected.
		joystick = JXInputManager.getJXInputDevice(0);
		
		Log.println("Using Joystick: "+joystick.getName());
		
		ButtonListener bl = new ButtonListener();
		AxisListener al = new AxisListener();
		DirectionalListener dl = new DirectionalListener();

		// The listeners of an earlier START go first, so each event is handled once.
		JXInputEventManager.reset();

		for (int i=0; i<joystick.getMaxNumberOfButtons(); ++i)
			if (joystick.getButton(i) != null) {
				Log.println("button "+i+": "+joystick.getButton(i).getName());
				JXInputEventManager.addListener(bl, joystick.getButton(i));
			}

		for (int i=0; i<joystick.getMaxNumberOfAxes(); ++i) {
			if (joystick.getAxis(i) != null) {
				Log.println("axis "+i+": "+joystick.getAxis(i).getName());
				// Each axis is registered with 0.1 as the library's change threshold.
				JXInputEventManager.addListener(al,joystick.getAxis(i),0.1);
			}
		}
		
		for (int i=0; i<joystick.getMaxNumberOfDirectionals(); ++i)
			if (joystick.getDirectional(i) != null) {
				Log.println("directional "+i+": "+joystick.getDirectional(i).getName());
				JXInputEventManager.addListener(dl, joystick.getDirectional(i));
			}

		// Setting a 10 ms trigger interval starts event delivery; stop sets -1 to halt it while
		// keeping the listeners registered.
		JXInputEventManager.setTriggerIntervall( 10 );
	}

	private void stop() {
		JXInputEventManager.setTriggerIntervall( -1 );
	}

	/**
	 * Each axis is scaled to an integer and sent raw, then mapped to zones with hysteresis: a zone
	 * is entered beyond ±50 but left for centre only inside ±25, so values between 25 and 50 keep
	 * the current zone.
	 */
	class AxisListener implements JXInputAxisEventListener {
		public void changed( JXInputAxisEvent ev ) {
			String name = ev.getAxis().getName();
			double value = ev.getAxis().getValue();

			Log.println("axis "+name+" value "+value);

			if (name.equals("Y Axis")) {	
				// Y is negated, so a raw value of -0.8 gives 80, which is above 50 and sends "Y
				// +". The int cast truncates, so 0.505 gives 50 and does not count as high.
				int ival = (int)(-100.0*value);
				
				if (yMailbox != -1)
					sender.send(yMailbox, ival, false);
				
				if (ival > 50 && ystate != 1) {
					ystate = 1; 
					if (commandsMailbox != -1) sender.send(commandsMailbox, "Y +", true);
				}
				
				if (ival < -50 && ystate != -1) {
					ystate = -1; 
					if (commandsMailbox != -1) sender.send(commandsMailbox, "Y -", true);
				}
					
				// A jump straight from high to below -50 sends "Y -" without a "Y 0" in between.
				if (ival < 25 && ival > -25 && ystate != 0) {
					ystate = 0;
					if (commandsMailbox != -1) sender.send(commandsMailbox, "Y 0", true);
				}
			}

			if (name.equals("X Axis")) {	
				int ival = (int)(100.0*value);
				
				if (xMailbox != -1)
					sender.send(xMailbox, ival, false);

				if (ival > 50 && xstate != 1) {
					xstate = 1; 
					if (commandsMailbox != -1) sender.send(commandsMailbox, "X +", true);
				}

				if (ival < -50 && xstate != -1) {
					xstate = -1; 
					if (commandsMailbox != -1) sender.send(commandsMailbox, "X -", true);
				}
					
				if (ival < 25 && ival > -25 && xstate != 0) {
					xstate = 0; 
					if (commandsMailbox != -1) sender.send(commandsMailbox, "X 0", true);
				}	
			}

			if (name.equals("Z Rotation")) {	
				int ival = (int)(100.0*value);
				
				if (zMailbox != -1)
					sender.send(zMailbox, ival, false);

				if (ival > 50 && zstate != 1) {
					zstate = 1;
					if (commandsMailbox != -1) sender.send(commandsMailbox, "Z +", true);
				}

				if (ival < -50 && zstate != -1) {
					zstate = -1; 
					if (commandsMailbox != -1) sender.send(commandsMailbox, "Z -", true);
				}
					
				if (ival < 25 && ival > -25 && zstate != 0) {
					zstate = 0;
					if (commandsMailbox != -1) sender.send(commandsMailbox, "Z 0", true);
				}		
			}

			if (name.equals("Slider")) {	
				// The slider is shifted rather than only scaled: a raw 1.0 gives 0, 0.0 gives 100
				// and -1.0 gives 200. A raw 0.8 gives 20, which is below 25 and yields "S 0".
				int ival = (int)(100.0 - 100.0*value);
				
				if (sliderMailbox != -1)
					sender.send(sliderMailbox, ival, false);

				if (ival > 50 && sstate != 1) {
					sstate = 1;
					if (commandsMailbox != -1) sender.send(commandsMailbox, "S +", true);
				}

				// The slider has only high and centre zones, so there is no low message.
				if (ival < 25 && sstate != 0) {
					sstate = 0;
					if (commandsMailbox != -1) sender.send(commandsMailbox, "S 0", true);
				}
					
			}

		}
	}

	class ButtonListener implements JXInputButtonEventListener {
		public void changed( JXInputButtonEvent ev ) {

			String name = ev.getButton().getName();
			boolean state = ev.getButton().getState();

			Log.println("button "+name+" state "+state);

			// Only presses send anything, and they send the button's name as the message; releases
			// are only logged.
			if (state && commandsMailbox != -1)
				sender.send(commandsMailbox, name);
				
		}

	}

	class DirectionalListener implements JXInputDirectionalEventListener {
		
		/**
		 * Hat or directional input is logged but never sent to the NXT.
		 */
		public void changed( JXInputDirectionalEvent ev )
		{            
			String name = ev.getDirectional().getName();

			Log.println("direc "+name
					+" value "+ev.getDirectional().getDirection()+",  "
					+ev.getDirectional().getValue());

		}
	}
}
