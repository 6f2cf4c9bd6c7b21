/*
 * Wraps a native library exposed through static methods and builds a queued, threaded connection
 * on top of it. The constructor connects under a class-wide lock and starts a CommThread. Callers
 * then add Messages to ten per-mailbox queues guarded by an instance lock. The thread turns queued
 * messages into native commands, polls for replies and hands received data to the Listener. It
 * keeps the class-wide lock for its whole life, so other constructors and enumerateInterfaces wait
 * until it ends; close stops it, and its finally clause disconnects and clears the connected flag.
 */
package prilano.nxt;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FantomInterface implements CommunicationInterface {

	public static native String scanFirst();
	public static native String scanNext();
	public static native int connect(String resource_name);
	public static native void disconnect();

	public static native int rawsend(byte[] buffer,int length);
	public static native int rawreceive(byte[] buffer);

	public static native int directCommand(byte[] command, int command_length, byte[] reply, int reply_length);

	static {
		String libraryName = "FantomInterface";
		// If loading from java.library.path fails, the DLL is copied out of the jar into the
		// working directory and loaded again; an IOException during the copy is only printed.
		try {
			System.loadLibrary(libraryName);
		} catch (UnsatisfiedLinkError ule) {
			// Couldn't load the library from the normal java.library.path.
			// Try to load the library from a resource stored within the jar file.
			// If it's found, copy it to the working directory and then load it.
			try {
				InputStream dll_r = FantomInterface.class.getClassLoader().getResourceAsStream("native/win32/Fantom/release/" + libraryName + ".dll");
				FileOutputStream dll_f = new FileOutputStream(libraryName + ".dll");
				byte[] buffer = new byte[8192];
				int bytes_read = 0;
				// The first pass writes zero bytes because bytes_read starts at 0; each later pass
				// writes what the previous read returned, and the loop stops once read reports -1
				// at end of stream.
				do {
					dll_f.write(buffer, 0, bytes_read);
					bytes_read = dll_r.read(buffer);
				} while (bytes_read != -1);
				dll_r.close();
				dll_f.close();
				System.loadLibrary(libraryName);
			} catch (IOException ioe) {
				System.out.println("Error encountered while trying to copy a DLL to the working directory: " + ioe.getMessage());
			}
		}
		// The lock is assigned here, before the declaration below; that declaration has no
		// initializer, so it does not overwrite this lock.
		fantom_lock = new ReentrantLock();
	}

	/**
	 * Serialises native connection work: the constructor and enumerateInterfaces take it briefly,
	 * while a running CommThread holds it until the thread exits.
	 */
	private static Lock fantom_lock;

	/**
	 * Manual test entry point: connects to a fixed resource name, sends one raw buffer, times ten
	 * direct commands while printing each reply in hex, then sends again and disconnects.
	 */
	public static void main(String args[]) {
		String name = "BTH::MyBrick::00:16:53:01:94:67::15";
		name = "USB0::0x0694::0x0002::001653019467::RAW";
		int error = connect(name);
		System.out.printf("connect to %s returned %d\n",name,error);
		if (error != 0) return;

		byte[] buffer = {(byte)0x80,3,0,8,(byte)0xff,0};
		rawsend(buffer,buffer.length);

		byte[] directCmd = { 0x13,0x0a,0,1 };
		byte[] directRsp = new byte[256];
		byte[] directCmdMW = { 0x9,0,5,(byte)'X', (byte) 'Y', (byte) 'Z','8',0};
		long t0,t1;
		int bytes_read;

		t0 = System.currentTimeMillis();
		for (int times=0;times < 10;times++) {
			bytes_read = directCommand(directCmd, 4, directRsp, 63);
			System.out.println("Bytes read = "+ bytes_read);
			for (int i=0;i < bytes_read;i++) System.out.printf("%02x ",directRsp[i]);
			System.out.println("");
		}
		t1 = System.currentTimeMillis();
		System.out.println("time (milliseconds) = "+ (t1-t0));

		for (int times=0;times < 0 ;times++) {
			byte[] message_read = {1,(byte)'\233'};
			byte[] message_write = {(byte)'\200',9,0,5,(byte)'X', (byte) 'Y', (byte) 'Z','8',0};
			rawsend(message_read,message_read.length);
			System.out.printf("receive returned %d\n",rawreceive(buffer));
			System.out.printf("receive returned %d\n",rawreceive(buffer));
			System.out.printf("receive returned %d\n",rawreceive(buffer));
			System.out.printf("receive returned %d\n",rawreceive(buffer));
			System.out.printf("receive returned %d\n",rawreceive(buffer));
			System.out.printf("receive returned %d\n",rawreceive(buffer));
			System.out.printf("receive returned %d\n",rawreceive(buffer));
			System.out.printf("receive returned %d\n",rawreceive(buffer));
			System.out.printf("receive returned %d\n",rawreceive(buffer));
			System.out.printf("receive returned %d\n",rawreceive(buffer));
		}


		rawsend(buffer,buffer.length);
		disconnect();
	}

	/**
	 * Walks the native scan from scanFirst until scanNext returns null and keeps only names that
	 * begin with BTH; the LinkedHashMap keeps them in scan order.
	 */
	public static Map<String,String> enumerateInterfaces() {
		String resource_name; 

		Map<String,String> map = new LinkedHashMap<String,String>();

		// Blocks while any connection thread is running, because CommThread keeps this lock until
		// it exits.
		fantom_lock.lock();

		resource_name = scanFirst();
		while (resource_name != null) {
			if (resource_name.startsWith("BTH")) {

				// determine the external name
				int nameStart = resource_name.indexOf("::");
				// The external name is the text between the first and second "::"; for
				// "BTH::Alpha::rest", nameStart moves from 3 to 5, nameEnd is 10, and the value is
				// "Alpha". If there is no second "::", indexOf returns -1 and substring throws.
				nameStart++;nameStart++;
				int nameEnd = resource_name.indexOf("::",nameStart);
				String external_name = resource_name.substring(nameStart, nameEnd);

				map.put(resource_name, external_name);
				Log.println(resource_name + " ~ " + external_name);
			}
			resource_name = scanNext();
		}
		fantom_lock.unlock();
		return map;
	}
	
	private boolean connected = false;
	private String resource_name; 
	/**
	 * Tries connect twice under fantom_lock; after a second failure it returns with connected
	 * false and without creating queues or a thread, so every public method then returns at once.
	 */
	public FantomInterface(String resource_name,String short_name,Listener listener) throws IOException {

		this.resource_name = resource_name;
		fantom_lock.lock();

		int error = connect(resource_name);
		System.out.printf("connect to %s returned error code %d\n",resource_name,error);
		if (error != 0) {
			System.out.printf("trying again...\n");
			error = connect(resource_name);
			System.out.printf("connect to %s returned error code %d\n",resource_name,error);
		}
		fantom_lock.unlock();
		if (error != 0) { connected = false; return; }
		connected = true;

		// Queues are created before the thread starts, since run reads them straight away.
		for(int q=0;q<sendQueue.length;q++)
			sendQueue[q] = new LinkedList<Message>();
		messageListener = listener;

		commThread = new CommThread();
		commThread.start();
	}

	// NXT queues
	@SuppressWarnings("unchecked")
	private Queue<Message> sendQueue[] = new Queue[10];
	/**
	 * Guards sendQueue between callers of send and the flush methods and the CommThread; the
	 * thread holds it only while polling a queue, not during native calls.
	 */
	private Lock lock = new ReentrantLock();

	private CommThread commThread;
	private CommunicationInterface.Listener messageListener;

	public void flushAllQueues() {
		if (!connected) return;
		lock.lock();
		for(int q=0;q<sendQueue.length;q++)
			sendQueue[q].clear();
		lock.unlock();
	}

	public void flushQueue(int q) {
		if (!connected) return;
		lock.lock();
		sendQueue[q].clear();
		lock.unlock();
	}

	/**
	 * Appends to the queue indexed by the message's mailbox, so a mailbox outside 0 to 9 throws
	 * ArrayIndexOutOfBoundsException; the thread sends the message later.
	 */
	public void send(Message m) {		
		if (!connected) return;
		lock.lock();
		Log.println(">> GOING TO ENQUEUE A SEND ON QUEUE " + m.mailbox + " QUEUE SIZE " +sendQueue[m.mailbox].size());
		try {
			sendQueue[m.mailbox].add(m);
		} finally { lock.unlock(); }
	}

	private class CommThread extends Thread {
		/**
		 * Marked volatile so the loop sees the flag that close sets from another thread; the loop
		 * checks it only at the top of each pass.
		 */
		private volatile boolean stopSignal = false;
		
		public void done() {
			stopSignal = true;
		}
		
		public void run() {
			try {
				// Held for the thread's whole life and released in the finally clause.
				fantom_lock.lock();
				byte[] response = new byte[256];
				byte[] msg_read = { 0x13,0x0a,0,1 };
				boolean sent_message = false, sent_now = false, received_message = false;
				loop:
					while(true) {
						if (stopSignal) break loop;
						sent_message = false; sent_now = false; received_message = false;

						// Each pass takes at most one message per queue, giving mailboxes turns in
						// order, and repeats until a whole pass finds nothing to send.
						do {
							sent_now = false;
							for(int q=0;q<sendQueue.length;q++) {
								Message m = null;							
								lock.lock();

								// With eight non-important messages queued, the first poll leaves
								// 7, and further polls leave 6, 5 and 4, so the fourth message is
								// sent and four remain; an important message stops the dropping.
								if (!sendQueue[q].isEmpty()) {		
									// drop unimportant messages while the queue is long
									m = sendQueue[q].poll();
									while ((sendQueue[q].size() >= 5) && !m.important) m = sendQueue[q].poll();
								}
								lock.unlock();
								if (m != null) {
									sent_message = true; sent_now = true;

									// The command is 9, then the mailbox, then the payload bytes
									// unchanged.
									byte[] command = new byte[m.payload.length+2];
									command[0] = 9;
									command[1] = (byte) (m.mailbox & 0xff);
									for(int i=0;i<m.payload.length;i++) command[2+i] = m.payload[i];

									// Only important messages ask for a 2-byte reply into
									// response; the others pass no reply buffer.
									if (m.important) {
										System.out.println("sending an important message");
										directCommand(command,command.length,response,2);
									}
									else {
										directCommand(command,command.length,null,0);
									}
								}
							}					
						} while (sent_now);

						if (sent_now == false) {
							received_message = false;
							// Runs once the queues are empty and asks for up to 63 reply bytes; a
							// negative count marks an error. The loop does not pause, so it polls
							// again right after each pass.
							int bytes_read = directCommand(msg_read,4,response,63);

							if (bytes_read < 0) { 
								System.out.println("receive error " + bytes_read);

								// retry once, then try to reconnect
								for(int retry_count=0;retry_count<1;retry_count++) {
									bytes_read = directCommand(msg_read,4,response,63);
									if (bytes_read < 0) { 
										disconnect();
										int error = connect(resource_name);
										System.out.printf("connect to %s returned error code %d\n",resource_name,error);
										if (error != 0) {
											System.out.printf("trying again...\n");
											error = connect(resource_name);
											System.out.printf("connect to %s returned error code %d\n",resource_name,error);
										}
										if (error == 0) {
											bytes_read = directCommand(msg_read,4,response,63);
											if (bytes_read < 0) { 
												System.out.println("receive error " + bytes_read + ", all efforts to reconnect failed");
												continue loop;
											}
										}
										else
											continue loop;
									}
								}
							}

							if (bytes_read>1) {
								// A reply whose byte 1 equals -20 empties all send queues;
								// flushAllQueues takes the queue lock, which this thread does not
								// hold at this point.
								if (response[1]==-20) {
									flushAllQueues();
								}
								if (response[1] == 0) {
									received_message = true;
									// Byte 2 is passed as the mailbox and the message starts at
									// offset 3; the listener runs on this thread while fantom_lock
									// is held.
									messageListener.process(response[2],response,3);
								}
							}
						}
					}
			} finally { 
				// Runs on a normal stop or on any exception: it disconnects, releases the
				// class-wide lock so other instances can connect, and marks this instance
				// disconnected so later calls do nothing.
				System.out.println("closing connection from the finally clause");
				disconnect();
				fantom_lock.unlock(); 
				FantomInterface.this.connected = false;
				Log.println("close done");
			} 
		}
	}
	
	/**
	 * Sets the stop flag, then interrupts and waits for the thread; join returns after the finally
	 * clause has disconnected. An InterruptedException while waiting is ignored.
	 */
	public void close() {
		if (!connected) return;

		Log.println("calling done on threads");

		if (commThread!=null) commThread.done();
		
		try {
			Log.println("calling join()");
			if (commThread!=null) commThread.interrupt();
			if (commThread!=null) commThread.join();
		} catch (InterruptedException e) {}
	}
	
}
