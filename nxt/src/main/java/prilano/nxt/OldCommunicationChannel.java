/*
 * Wraps a native library that opens a port by name and sends and receives raw byte buffers through
 * int handles. Outgoing buffers are copied into a queue, and a SendThread drains it with one
 * native send at a time. Incoming data is read either directly through receive or by a
 * ListenerThread that hands each chunk to the registered Listener. close and unsetMessageListener
 * set the threads' stop flags, fire the abort handle, interrupt and join the threads, and only
 * then close or replace handles. The handles are static, so all instances and threads share one
 * pair.
 */
package prilano.nxt;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import prilano.win32.SendInput;

public class OldCommunicationChannel {
	static {
		try {
			System.loadLibrary("NXTCommunicationChannel");
		} catch ( UnsatisfiedLinkError ule ) {
			// copy the bundled DLL into the working directory and retry
			try {
				InputStream dll_r = SendInput.class.getClassLoader().getResourceAsStream("native/win32/NXTCommunicationChannel/release/NXTCommunicationChannel.dll");
				FileOutputStream dll_f = new FileOutputStream("NXTCommunicationChannel.dll");
				byte[] buffer = new byte[8192];
				int bytes_read = 0;
				// bytes_read starts at 0, so the first pass writes nothing and then reads. Each
				// later pass writes the chunk read before it, and a read of -1 ends the loop, so
				// each chunk is written once.
				do {
					dll_f.write(buffer,0,bytes_read);
					bytes_read = dll_r.read(buffer);
				} while (bytes_read != -1);
				dll_r.close();	dll_f.close();
				System.loadLibrary("NXTCommunicationChannel");
			} catch (IOException ioe) {
				System.err.println("Error encountered while trying to copy a DLL to the working directory: "+ioe.getMessage());
			}
		}
	}

	private native static String nlasterror();
	private native static int ninvalid();
	private native static int nhandlesize();
	private native static int nopen(String port_name);
	private native static int nclose(int handle, int abort_handle);
	private native static int ngetaborthandle();
	private native static void nabort(int abort_handle);
	private native static int nsend(int handle, byte[] buffer, int length, int abort_handle);
	private native static int nreceive(int handle, byte[] buffer, int abort_handle);
	private native static String nenumerateserialports();

	/**
	 * Static: a later constructor call overwrites the handle used by every existing instance and
	 * thread.
	 */
	private static int handle = ninvalid();
	private static int abort_handle;

	private class SendThread extends Thread {
		private volatile boolean stop = false;
		public void done() { stop = true; }
		public void run() {
			while (!stop) {

				byte[] buffer;

				lock.lock();
				try {
					// An interrupt ends the thread only when stop is already set; otherwise the
					// thread goes back to waiting.
					while (sendQueue.isEmpty() ) {
						try {
							notEmpty.await();
						} catch (InterruptedException e) {
							Log.println("send thread interrupted");
							if (stop) return;
						}

					}

					Log.println("DEQUEUEING BEFORE SEND");
					buffer = (byte[])sendQueue.poll();
				} finally {
					// The lock is released before the native send, so send() callers never wait on
					// a native write.
					lock.unlock();
				}

				Log.println("CALLING SEND");
				int ret = nsend(handle,buffer,buffer.length,abort_handle);
				Log.println("CALLING SEND (DONE)");
				// The result is only logged; a failed send is not retried.
				Log.println("send output = "+ret);

			}
		} 
	}

	private class ListenerThread extends Thread {
		private volatile boolean stop = false;
		public void done() { stop = true; }
		public void run() {
			// The same buffer is reused for every receive, so a listener must copy what it needs
			// before returning. Results of zero or less are skipped.
			byte[] buffer = new byte[256];
			while (!stop) {
				int rc = nreceive(handle,buffer,abort_handle);
				if (rc>0) 
					messageListener.process(buffer,rc);
			}
		}
	}

	// the native side returns "internal=external;" pairs
	public static Map<String,String> enumerateChannels() {
		// LinkedHashMap keeps the native order. Example: 'A=B;C=D;' gives eq 1 and semi 3, so A
		// maps to B and current becomes 4; then eq 5 and semi 7 give C to D and current 8; then
		// both are -1 and the loop ends. An empty string gives an empty map.
		Map<String,String> map = new LinkedHashMap<String,String>();

		String s = nenumerateserialports();

		int eq = 0;
		int semi = 0;
		int current = 0;
		String internal_name,external_name;

		do {
			eq = s.indexOf('=',current);
			semi = s.indexOf(';',current);
			if  ( eq!=-1 && semi!=-1 ) {
				internal_name = s.substring(current,eq);
				external_name = s.substring(eq+1,semi);
				map.put(internal_name,external_name);
			}
			current = semi+1;
		} while (semi!=-1);

		return map;
	}

	public static void main(String[] args) {
		enumerateChannels();
	}

	public static void xmain(String[] args) {
		Log.println("xxx");
		byte[] b = new byte[256];

		Log.println("handlesize: "+nhandlesize());
		Log.println("invalid: "+ninvalid());

		handle = nopen("//./COM14");

		if (handle!=ninvalid()) {
			Log.println("open: "+handle);

			b[0] = (byte) 0x80;
			b[1] = (byte) 0x09;
			b[2] = (byte) 0x02;
			b[3] = (byte) 0x02;
			b[4] = (byte) 0x78;
			b[5] = (byte) 0x00;
			b[6] = (byte) 0x00;

			for (int i=0; i<2; i++)
				Log.printf("%02x %c\n",b[i],(char)b[i]);

		} else 
			Log.println("Failed to open the channel");
	}

	private SendThread sendThread;

	public OldCommunicationChannel(String port_name) throws IOException {

		// Handles are kept in Java ints, so the native handle size must be 4 bytes.
		if ( nhandlesize()!=4 ) 
			throw new RuntimeException("Cannot use an int to store a Win32 HANDLE");

		handle = nopen(port_name);
		if ( handle == ninvalid() ) 
			throw new IOException(nlasterror());

		abort_handle = ngetaborthandle();
		if ( abort_handle == ninvalid() ) 
			throw new IOException(nlasterror());
		
		// Only the send thread starts here; incoming data needs setMessageListener or direct
		// receive calls.
		sendThread = new SendThread();
		sendThread.start();
	}

	private Queue sendQueue = new LinkedList();
	private Lock lock = new ReentrantLock();
	private Condition notEmpty = lock.newCondition();


	public void send(byte[] buffer, int length) throws IOException {
		// Copies the first length bytes so the caller may reuse its buffer; length must not be
		// larger than buffer.length.
		byte[] b = new byte[length];
		for (int i=0; i<length; i++) 
			b[i] = buffer[i];

		Log.println(">> GOING TO ENQUEUE A SEND");
		lock.lock();
		try {
			Log.println(">> ENQUEUEING SEND");
			sendQueue.add(b);
			// Wakes the send thread if it is waiting on an empty queue.
			notEmpty.signal();
		} finally {
			lock.unlock();
		}
		Log.println(">> DONE ENQUEUEING SEND");
	}

	/**
	 * Returns the byte count, or the native error code when it is not positive.
	 */
	public int receive(byte[] buffer) throws IOException {
		int rc = nreceive(handle,buffer,abort_handle);
		Log.println("recv output = "+rc);
		return rc;
	}

	public void close() {
		Log.println("calling done on threads");
		Log.println("calling done on threads");
		// The steps run in this order: the flags are set first so the threads exit once released,
		// the abort breaks blocked native calls, interrupt breaks await, and the joins finish
		// before the handles the threads use are closed.
		sendThread.done();
		if (listenerThread!=null)
			listenerThread.done();

		Log.println("setting the abort event");
		nabort(abort_handle);

		Log.println("done() returned");
		try {
			Log.println("calling join()");
			sendThread.interrupt();
			if (listenerThread!=null)
				listenerThread.interrupt();
			sendThread.join();
			if (listenerThread!=null)
				listenerThread.join();
		} catch (InterruptedException ie) { }
		Log.println("now closing the handles");
		nclose(handle,abort_handle); 
		Log.println("close done");
	}


	private Listener messageListener;
	private ListenerThread listenerThread;

	public synchronized void unsetMessageListener() {
			if ( messageListener!=null ) {

				Log.println("unsettin old listener");
				listenerThread.done();
				// the abort releases the listener's blocked receive; it stays set, so a new abort
				// handle serves the channel from here on
				nabort(abort_handle);

				Log.println("done() returned");
				try {
					Log.println("calling join()");
					listenerThread.interrupt();
					listenerThread.join();

					Log.println("join() done");
				} catch (InterruptedException ie) { }
				abort_handle = ngetaborthandle();
			}

			messageListener = null;
	}

	public synchronized void setMessageListener(Listener listener) {
			// Stops any running listener first, so no more than one ListenerThread reads at a
			// time; both methods are synchronized, so two swaps can't interleave.
			unsetMessageListener();
			messageListener = listener;
			listenerThread = new ListenerThread();
			listenerThread.start();
	}


	public interface Listener {
		public void process(byte[] buffer, int length);
	}
}
