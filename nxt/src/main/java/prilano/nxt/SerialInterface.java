/*
 * Exchanges packets with a device over a serial port through a native library, keeping ten
 * outgoing message queues that the remote side drains by request. Callers enqueue with send. The
 * listener thread reads packets, answers each 0x13 packet by dequeuing from queue (remote mailbox
 * - 10) and writing a reply, and hands 0x09 packets to the Listener. One lock guards the queues
 * shared by callers and the thread. The constructor opens the port and starts the thread, and
 * close stops it before freeing the handles.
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

/**
 * Serial class for sending requests, receiving replies 
 */

public class SerialInterface implements CommunicationInterface {

	private static native String nlasterror();
        
	private static native String nenumerateserialports();

	private static native int nopen(String portName);

	private static native int ngetaborthandle();

	private static native void nabort(int abortHandle);

	private static native int nclose(int handle, int abortHandle);

	private static native int ninvalid();

	private static native int nreceive(int handle, byte[] buffer, int abortHandle);

	private static native int nsend(int handle, byte[] buffer, int length,int abortHandle);

	/**
	 * Per-instance handles start as the native invalid value; ninvalid can run here because the
	 * static initializer has already tried to load the library.
	 */
	private int handle = ninvalid(); // Low level communication port handle, one per channel.

	private static native int nhandlesize();

	private int abortHandle = ninvalid();

	private Listener messageListener;

    static {
        try {
            // Loads from the library path first; only if that fails is the bundled DLL copied to
            // the working directory and loaded again.
            System.loadLibrary("SerialInterface");
        } catch (UnsatisfiedLinkError ule) {
            // Trying to extract the necessary DLL...

            try {

                InputStream dll_r = SerialInterface.class
                                .getClassLoader()
                                .getResourceAsStream(
                                                "native/win32/NXTCommunicationChannel/release/SerialInterface.dll");
                FileOutputStream dll_f = new FileOutputStream(
                                "SerialInterface.dll");
                byte[] buffer = new byte[8192];
                int bytes_read = 0;

                do {
                        // The first pass writes zero bytes since bytes_read starts at 0;
                        // afterwards each chunk is written on the pass after it is read, until
                        // read returns -1.
                        dll_f.write(buffer, 0, bytes_read);
                        bytes_read = dll_r.read(buffer);
                } while (bytes_read != -1);

                dll_r.close();
                dll_f.close();

                System.loadLibrary("SerialInterface");

            } catch (IOException ioe) {

                System.err
                                .println("Error encountered while trying to copy a DLL to the working directory: "
                                                + ioe.getMessage());

            }
        }
            
	}

	
    // Constructor: open port.
    public SerialInterface(String resource_name, String short_name, Listener l) throws IOException {

        // Handles are stored in ints, so a native handle size other than four bytes stops
        // construction.
        if (nhandlesize() != 4) {
            throw new RuntimeException(
                            "Cannot use an int to store a Win32 HANDLE");
        }

        for (int q = 0; q < 10; q++)
            sendQueue[q] = new LinkedList<Message>();

        // short_name is appended to the //./ prefix, e.g. COM3 becomes //./COM3; failures throw
        // IOException with the native error text.
        handle = nopen("//./" + short_name);
        if (handle == ninvalid()) {
            throw new IOException(nlasterror());
        }
        abortHandle = ngetaborthandle();
        if (abortHandle == ninvalid()) {
            throw new IOException(nlasterror());
        }

        messageListener = l;
        listenerThread = new ListenerThread();
        listenerThread.start();

    }

    
    /**
     * Ten FIFO queues, one per mailbox index 0..9; callers add and the listener thread removes,
     * both under lock.
     */
    private Queue<Message>[]    sendQueue = new Queue[10];
    private Lock                         lock = new ReentrantLock();
    private Condition        notEmpty = lock.newCondition();

    private ListenerThread listenerThread;

    public void flushAllQueues() {
    	lock.lock();
    	for (int q=0; q < sendQueue.length; q++)
    		sendQueue[q].clear();
    	lock.unlock();
    }
    	
    	
    public void flushQueue(int q) {
    	lock.lock();
    	sendQueue[q].clear();
    	lock.unlock();
    }
    
    
    /**
     * Enqueues without a size cap, so backlog is trimmed only when the listener dequeues;
     * m.mailbox must index 0..9.
     */
    public void send(Message m)  {

        lock.lock();

        Log.println(">> GOING TO ENQUEUE A SEND ON QUEUE "+m.mailbox+" QUEUE SIZE "+sendQueue[m.mailbox].size());

            try {
            	
                sendQueue[m.mailbox].add(m);
                // Wakes one thread waiting on notEmpty, and only for mailbox index 5 or higher.
                if (m.mailbox >= 5) notEmpty.signal();
                
             } finally {
                lock.unlock();
             }

    }

    private class ListenerThread extends Thread {

        private volatile boolean stopSignal = false;

        public void done() {
            stopSignal = true;
        }

        public void run() {

            // One buffer is reused for every receive, so the bytes handed to the Listener are
            // overwritten on the next pass.
            byte[] buffer = new byte[256]; //the receive buffer
            int length;

            
            // stopSignal is checked once per packet, so a thread inside nreceive leaves the loop
            // only after that call returns; close therefore also signals the abort handle.
            while (!stopSignal) {

                length = nreceive(handle, buffer, abortHandle);

                // A 0x13 packet asks for queued data, naming the remote mailbox in byte 2 and the
                // mailbox to reply to in byte 3.
                if ( length > 0 && buffer[1] == 0x13 ) { 
                        byte remote_mailbox = buffer[2];
                        byte local_mailbox = buffer[3];
                        boolean remove_message = (buffer[4] != 0);
                        
                        byte[] send_buffer = null;

                        lock.lock();
                        // Remote mailboxes are offset by 10, so remote mailbox 12 reads queue 2;
                        // values outside 10..19, or an empty queue, lead to the short reply.
                        if ( remote_mailbox-10 >= 0 && remote_mailbox-10 < sendQueue.length
                             && !sendQueue[remote_mailbox-10].isEmpty()) {

                                Log.println("DEQUEUEING BEFORE SEND, MAILBOX "+(remote_mailbox-10)+" remove?="+remove_message);
                                // With 7 queued and the first two unimportant, this poll leaves 6,
                                // the loop polls again to leave 5, then again to leave 4, and
                                // sends that third message whatever its flag; an important head
                                // message is sent at once.
                                Message m = sendQueue[remote_mailbox-10].poll();

                                // drop unimportant messages while the queue stays long
                                while (sendQueue[remote_mailbox-10].size() >= 5 &&  !m.important) {
                                    Log.println("dropping a message");
                                    m = sendQueue[remote_mailbox-10].poll();
                                }

                                // The fixed 64-byte reply has 4 header bytes, and Message keeps a
                                // payload within the 60 bytes left.
                                send_buffer = new byte[64];

                                // The reply holds 0x02, 0x13, 0x00 and the requester's reply
                                // mailbox, then the payload from offset 4; unused tail bytes stay
                                // zero.
                                send_buffer[0] = 0x02;
                                send_buffer[1] = 0x13;
                                send_buffer[2] = 0x00;
                                send_buffer[3] = local_mailbox;
                                for (int k=0; k < m.payload.length; k++) send_buffer[k+4] = m.payload[k];
                        }
                        else {
                                // With nothing to send, a three-byte reply with 0x40 in byte 2 is
                                // written instead, so every 0x13 packet gets an answer.
                                send_buffer = new byte[3];

                                send_buffer[0] = 0x02;
                                send_buffer[1] = 0x13;
                                send_buffer[2] = 0x40;
                        }
                        // The lock is released before nsend, so callers enqueueing messages are
                        // not held up by the serial write.
                        lock.unlock();
                        
                        if (send_buffer != null) {
                                nsend(handle, send_buffer, send_buffer.length, abortHandle);
                        }
                }

                // 0x09 packets go to the Listener with byte 2 and the whole buffer at offset 3;
                // each packet is checked against both kinds independently.
                if ( length > 0 && messageListener != null && buffer[1] == 0x09 ) {
                 messageListener.process(buffer[2],buffer,3);
                }
                
            }
        }
    }

	/* Close and abort everything */
	public void close() {
		// Shutdown order matters: stop flag, abort event, interrupt and join, and only then
		// nclose, so the handles stay open while the thread may still use them.
		Log.println("calling done on threads");
		if (listenerThread != null)
                    listenerThread.done();
                Log.println("setting the abort event");
                nabort(abortHandle);
                Log.println("done() returned");
                try {
                    Log.println("calling join()");
                    if (listenerThread != null)
                        listenerThread.interrupt();
                    if (listenerThread != null)
                        listenerThread.join();
                } catch (InterruptedException ie) {
        }
        Log.println("now closing the handles");
        // Reached even if join is interrupted, because the InterruptedException is swallowed.
        nclose(handle, abortHandle);
        Log.println("close done");
    }

	/**
	 * Splits the native "name=label;" list into an insertion-ordered map; e.g. "COM1=Port A;"
	 * yields COM1 -> Port A, anything after the final ';' is dropped, and an empty string yields
	 * an empty map.
	 */
	public static Map<String, String> enumerateInterfaces() {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		String s = nenumerateserialports();

		int eq = 0;
		int semi = 0;
		int current = 0;
		do {
			eq = s.indexOf('=', current);
			semi = s.indexOf(';', current);

			if (eq != -1 && semi != -1) {
				String internal_name = s.substring(current, eq);
				String external_name = s.substring(eq + 1, semi);
				map.put(internal_name, external_name);
				Log.println(internal_name + " ~ " + external_name);
			}
			// When no ';' remains, semi is -1 and the loop ends before the reset current is used.
			current = semi + 1;
		} while (semi != -1);

		return map;

	}
}
