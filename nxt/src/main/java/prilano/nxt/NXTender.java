/*
 * Runs a system-tray application that loads plugins from jar files, lets the user pick one serial
 * or Fantom channel from a pop-up menu, and routes string messages arriving on mailbox 0 to the
 * plugin named by their first word. exec builds everything on the calling thread, then runs the
 * SWT event loop until the tray item is disposed, and afterwards closes the channel, the log and
 * every plugin. The one open channel lives in c[0] and is guarded by channel_lock; menu handlers
 * replace or clear it, while the send and flush methods forward to it and do nothing when it is
 * null. Plugins register themselves by name in a shared map when constructed.
 */
package prilano.nxt;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class NXTender extends Sender {
	public static final int versionMajor = 1;
	public static final int versionMinor = 1;
	private static final String shellTitle = "NXTender: Extend Your NXT";

	/**
	 * getInstance checks and sets this without locking; main makes the first call.
	 */
	private static NXTender instance = null;

	/**
	 * Each subclass instance registers itself under its name on construction. A second plugin with
	 * the same name replaces the first in the map, so only the later one gets commands and is
	 * closed at exit. The TreeMap keeps names sorted, which sets the order of the loaded-plugins
	 * listing and of shutdown.
	 */
	public abstract static class Plugin {
		private static Map<String,Plugin> plugins = new TreeMap<String,Plugin>();

		public Plugin(String name) {
			plugins.put(name,this);
		}

		/**
		 * Receives the whole message string, plugin name included.
		 */
		public abstract void process(String command);
		public abstract void close();
	}

	/**
	 * Takes channel_lock so a send never overlaps a menu handler that is replacing or clearing
	 * c[0]. With no channel open there is nothing to send or flush.
	 */
	public void send(byte mailbox, String s, boolean important) {
		channel_lock.lock();
		if (c[0]!=null) c[0].send( new Message(mailbox,s,important) );
		channel_lock.unlock();
	}
	public void send(byte mailbox, int i, boolean important) {
		channel_lock.lock();
		if (c[0]!=null) c[0].send( new Message(mailbox,i,important) );
		channel_lock.unlock();
	}
	public void send(byte mailbox, boolean b, boolean important) {
		channel_lock.lock();
		if (c[0]!=null) c[0].send( new Message(mailbox,b,important) );
		channel_lock.unlock();
	}

	public void flushQueue(byte mailbox) {
		channel_lock.lock();
		if (c[0]!=null) c[0].flushQueue(mailbox);
		channel_lock.unlock();
	}

	public void flushAllQueues() {
		channel_lock.lock();
		if (c[0]!=null) c[0].flushAllQueues();
		channel_lock.unlock();
	}




    private NXTender() {
    	
    }

    public static NXTender getInstance() {
    	if (instance==null)
    		instance = new NXTender();
    	return instance;
    }

	public static void main(String[] arguments) {
		NXTender.getInstance().exec();
	}


	/**
	 * Holds the open channel or null; every read or write of c[0] in this class happens under
	 * channel_lock.
	 */
	private final CommunicationInterface[] c = new CommunicationInterface[1];
	private final Lock channel_lock = new ReentrantLock();


	public void scan(Set<MenuItem> set, Map<String, String> map, Shell shell, Menu menu, CommunicationInterface.Listener l) {
		
	}
	
	
	/**
	 * Must run on the thread that is to own the SWT Display, since it creates the Display and runs
	 * its event loop; it returns only after Exit is chosen and cleanup is done.
	 */
	public void exec() {
		final Map<String, String> map;
		
        File plugin_dir = new File("plugins");
        // listFiles returns null when the plugins directory is missing or can't be read, which the
        // check below handles.
        File[] plugin_jars = plugin_dir.listFiles(
        		new FilenameFilter() {
        			public boolean accept(File dir, String name) {
        				return name.endsWith(".jar");
        			}
        		});

		// each plugin jar is named after its class, whose static getInstance(Sender) registers the plugin
		if (plugin_jars != null) {
		for (File plugin_jar : plugin_jars) {
			String jar_name = plugin_jar.getName();
			// Strips the extension, so 'Foo.jar' gives class name 'Foo'. Class.forName uses the
			// normal class loader and the jar is not added to it, so the class must already be on
			// the classpath.
			String class_name = jar_name.substring(0,jar_name.lastIndexOf('.'));
			try {
				Class cls = Class.forName(class_name);
				Method getInstance = cls.getMethod("getInstance", Sender.class);
				// Static call with this as the Sender. Any failure, such as a missing class or
				// method or an exception thrown inside getInstance, is printed, and the next jar
				// is tried.
				getInstance.invoke(null,this);
			} catch (Exception e) {
				System.out.println("Failed to load plugin "+class_name+": "+e.getMessage());
			}

		}
		}

		System.out.println("Loaded plugins:");
		for (String s : Plugin.plugins.keySet()) {
			System.out.println("  "+s);
		}

				// string messages on mailbox 0 are routed to the plugin named by their first word
				CommunicationInterface.Listener l = new CommunicationInterface.Listener (){
					// Other mailboxes are ignored. For example, 'beep 440' has its first space at
					// index 4, so the plugin 'beep' gets the full string 'beep 440'; 'beep' alone
					// has no space and also goes to 'beep'.
					public void process(byte mailbox, byte[] c, int len) {
						if (mailbox == 0) {
							String s = Message.parseStringMessage(c,len);
							Log.println("string: <"+s+">");
							int space = s.indexOf(' ');
							String plugin_name;
							if (space!=-1)
								plugin_name = s.substring(0,space);
							else
								plugin_name = s;
							Plugin p = Plugin.plugins.get(plugin_name);
							if (p!=null)
								p.process(s);
							else
								Log.println("Plugin name "+plugin_name+" is not recognized");
						}
					}
				};


		final Display display = new Display();
		final Shell shell = new Shell(display);

		// ImageData reads the whole stream, so it can be closed right after.
		InputStream icon = NXTender.class.getClassLoader().getResourceAsStream("prilano/nxt/nxt.ico");
		ImageData id = new ImageData(icon);
		try { icon.close(); } catch (IOException e) {}
		final Image image = new Image(display,id);
		
		final Tray tray = display.getSystemTray();
		// Without a system tray the menu can't be reached, so the app reports this, frees the SWT
		// resources and exits with -1.
		if ( tray==null ) {
			MessageBox mb = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
			mb.setText("Error");
			mb.setMessage("NXTender failed to open a tray icon, exiting.");
			mb.open();
			shell.dispose();
			image.dispose();
			display.dispose();
			System.exit(-1);
		}
		
		final TrayItem tray_item = new TrayItem(tray,0);

		tray_item.setToolTipText("NXTender");
		tray_item.setImage(image);
		// These four listeners only print the event name.
		tray_item.addListener(SWT.Show, new org.eclipse.swt.widgets.Listener(){ public void handleEvent(Event e){ System.out.println("show");  }} );
	    tray_item.addListener (SWT.Hide, new org.eclipse.swt.widgets.Listener () {public void handleEvent (Event e) {System.out.println ("hide");    }} );
	    tray_item.addListener (SWT.Selection, new org.eclipse.swt.widgets.Listener () {public void handleEvent (Event e) {System.out.println ("selection");    }} );
	    tray_item.addListener (SWT.DefaultSelection, new org.eclipse.swt.widgets.Listener () {public void handleEvent (Event e) {System.out.println ("default selection"); }} );
	    
	    
	    final Preferences prefs = Preferences.userRoot().node("/examplevendor/nxt");

	    // Holds the key of the last channel opened from the menu; 'not set' is the fallback when
	    // none is stored.
	    final String default_channel = prefs.get("interface","not set");

	    System.out.println("default channel is: "+default_channel);

	    final Menu menu = new Menu(shell,SWT.POP_UP);
	    MenuItem mi;

	    mi = new MenuItem(menu,SWT.PUSH);
	    mi.setText("About NXTender");
	    mi.addListener(SWT.Selection, new org.eclipse.swt.widgets.Listener () {
	    	public void handleEvent (Event e) {
	    		System.out.println ("selection "+e.widget);
	    		MessageBox mb = new MessageBox(shell,SWT.OK | SWT.ICON_INFORMATION);
	    	    mb.setText(shellTitle);
	    	    mb.setMessage("This is NXTender version "+versionMajor+"."+versionMinor+Text.DELIMITER+"by Jordan Sample");
	    	    mb.open();
	    	    }
	    });

	    mi = new MenuItem(menu,SWT.SEPARATOR);
	    mi = new MenuItem(menu,SWT.PUSH);
	    mi.setText("Log Display");
	    mi.addListener(SWT.Selection, new org.eclipse.swt.widgets.Listener () {
	    	public void handleEvent (Event e) {
	    		System.out.println ("selection "+e.widget);
	    		Log.open(image);
	    	}
	    });

	    mi = new MenuItem(menu,SWT.SEPARATOR);

	    // Keys are internal channel names and values are the menu labels. Fantom entries are added
	    // after serial ones, so an equal key takes the Fantom label, and the TreeMap orders the
	    // radio items by key.
	    map = new TreeMap<String, String>();
	    
	    System.out.println("enumerating serial ports");
	    map.putAll(SerialInterface.enumerateInterfaces());
	    map.putAll(FantomInterface.enumerateInterfaces());

	    for(String k : map.keySet()) {
	    	System.out.println("menu item and listener for port "+k);
	    	String channel = map.get(k);
	    	System.out.println(channel);
	    	// Radio items in one menu exclude each other, so SWT sends Selection both to the item
	    	// being checked and to the one being unchecked; the handler tells them apart with
	    	// getSelection.
	    	final MenuItem mi_ch = new MenuItem(menu,SWT.RADIO);
	    	mi_ch.setText(channel);
	    	mi_ch.setData(k);
	    	mi_ch.addListener(SWT.Selection, new org.eclipse.swt.widgets.Listener () {
	    		public void handleEvent (Event e) {
	    			System.out.println ("selection "+e.widget.getData()+" "+((MenuItem) e.widget).getSelection());
	    			if ( ((MenuItem) e.widget).getSelection() ) {
	    				try {
	    					NXTender.this.channel_lock.lock();
	    					String k = (String)e.widget.getData();
	    					String channel = map.get(k);
	    					System.out.println("connecting to channel "+k+" ("+channel+")");
	    					// A label starting with 'COM' picks SerialInterface and any other
	    					// label picks FantomInterface; the key and the label are both passed
	    					// on.
	    					if (channel.startsWith("COM"))
	    						c[0] = new SerialInterface(k,channel,l);
	    					else
	    						c[0] = new FantomInterface(k,channel,l);
	    					NXTender.this.channel_lock.unlock();
	    					// Only a successful open is saved as the default, so a channel that
	    					// failed to open is not reopened at the next start.
	    					prefs.put("interface",k);
	    				} catch (IOException ioe) {
	    					// The assignment never happened, so c[0] keeps its previous value.
	    					NXTender.this.channel_lock.unlock();
	    					MessageBox mb = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
	    					mb.setText("Error");
	    					mb.setMessage("NXTender failed to open channel "+e.widget.getData()+" ("+ioe.getMessage()+")");
	    					mb.open();
	    				}
	    			} else {
	    				// Close runs on a new thread so the UI thread doesn't wait for it. c[0] is
	    				// cleared at once, so later sends are dropped.
	    				NXTender.this.channel_lock.lock();
	    				if (NXTender.this.c[0]!=null) {
	    					final CommunicationInterface cc = NXTender.this.c[0];
	    					(new Thread() {
	    						public void run() {
	    		    				cc.close();
	    		    			}
	    					}).start();
	    					NXTender.this.c[0]=null;
	    				}
	    				NXTender.this.channel_lock.unlock();
	    			}
	    		}
	    	});

	    	// Opens the saved default at startup and checks its item. setSelection fires no
	    	// Selection event, so the handler above doesn't open it a second time.
	    	if ( k.equals(default_channel) ) {
	    		try {
	    			channel_lock.lock();
	    			if (channel.startsWith("COM"))
	    				c[0] = new SerialInterface(k,channel,l);
	    			else
	    				c[0] = new FantomInterface(k,channel,l);
	    			channel_lock.unlock();
	    			mi_ch.setSelection(true);
	    		} catch (IOException ioe) {
	    			channel_lock.unlock();
	    			MessageBox mb = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
	    			mb.setText("Error");
	    			mb.setMessage("NXTender failed to open channel "+channel+" ("+ioe.getMessage()+")");
	    			mb.open();
	    		}
	    	}
	    }

	    

	    mi = new MenuItem(menu,SWT.SEPARATOR);
	    mi = new MenuItem(menu,SWT.PUSH);
	    mi.setText("Exit");
	    mi.addListener(SWT.Selection, new org.eclipse.swt.widgets.Listener () {
	    	public void handleEvent (Event e) {
	    		System.out.println ("selection "+e.widget);
	    		// Disposing the tray item ends the event loop; all cleanup runs after that loop.
	    		tray_item.dispose();
	    	}
	    });

	    // MenuDetect is the tray item's context-menu request.
	    tray_item.addListener(SWT.MenuDetect, new org.eclipse.swt.widgets.Listener () {
	    	public void handleEvent (Event e) {
	    		menu.setVisible(true);
	    	}
	    });


		// Dispatches pending events and sleeps when there are none.
		while (! tray_item.isDisposed()) {
			if (! display.readAndDispatch()) {
				display.sleep();
			}
		} 


		// The close runs on its own thread and is not waited for; c[0] is left set.
		channel_lock.lock();
		if (this.c[0]!=null) {
			final CommunicationInterface cc = this.c[0];
			(new Thread() {
				public void run() {
    				cc.close();
    			}
			}).start();
		}
		channel_lock.unlock();

		Log.close();

		System.out.println("Shutting down plugins");
		for (String key : Plugin.plugins.keySet()) {
			System.out.println("Shutting down plugin "+key);
			Plugin.plugins.get(key).close();
		}

		// tray_item is already disposed by the time the loop has ended.
		tray_item.dispose();
		tray.dispose();
		image.dispose();
		menu.dispose();
		shell.dispose();
	}
}
