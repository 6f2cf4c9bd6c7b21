/*
 * Binds to a native serial-port library, copying its DLL from the classpath into the working
 * directory when the first load fails, and offers port enumeration plus per-mailbox outgoing
 * queues. The static initializer loads the library and marks both handles invalid. The constructor
 * checks the native handle width, creates ten queues, opens the port and abort handle, then starts
 * a listener thread. One lock guards the queues, and close stops the thread before releasing the
 * native handles.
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

public class OldSerialInterface implements CommunicationInterface {
	
    static {
        try {
            // The library path is tried first; only on UnsatisfiedLinkError is the bundled DLL
            // copied out and the load retried.
            System.loadLibrary("SerialInterface");
        } catch(UnsatisfiedLinkError ule) {
            // Trying to extract the necessary DLL...

            try {
                
                InputStream dll_r = OldSerialInterface.class.getClassLoader().getResourceAsStream("native/win32/NXTCommunicationChannel/release/SerialInterface.dll");
                FileOutputStream dll_f = new FileOutputStream("SerialInterface.dll");
                byte[] buffer = new byte[8192];
                int bytes_read = 0;
                
                do {
                    // bytes_read starts at 0, so the first pass writes nothing; each later pass
                    // writes the chunk read on the pass before, and the loop ends when read
                    // returns -1.
                    dll_f.write(buffer,0,bytes_read);
                    bytes_read = dll_r.read(buffer);
                } while(bytes_read != -1);
                
                dll_r.close();
                dll_f.close();
                
                System.loadLibrary("SerialInterface");

            } catch(IOException ioe) {
            	
                // An IOException during the copy is printed and not rethrown.
                System.err.println("Error encountered while trying to copy a DLL to the working directory: "+ioe.getMessage());

            }
        }
        // Both handles start as the native invalid value, the same value the constructor compares
        // open results against.
        handle = ninvalid();
        abortHandle = ninvalid();
    }

    private static native String nlasterror();
        
    private static native String nenumerateserialports();
    
    private static native int nopen(String portName);

    private static native int ngetaborthandle();

    private static native void nabort(int abortHandle);

    private static native int nclose(int handle,int abortHandle);
    
    private static native int ninvalid();

    private static native int nhandlesize();

    private static native int nreceive(int handle,byte[] buffer,int abortHandle);
    
    private static native int nsend(int handle, byte[] buffer, int length,int abortHandle);
        
	/**
	 * Static, so every instance shares one port handle and one abort handle, and each constructor
	 * call overwrites them.
	 */
	private static int handle, abortHandle;     // Low level communication port handle and abort handle.

	
    /**
     * Ten outgoing queues indexed by byte 2 of each sent buffer; every access in this class goes
     * through lock.
     */
    private Queue<byte[]>[]   sendQueue 	= new LinkedList[10];
    private Lock 			  lock			= new ReentrantLock();

    
    private Listener messageListener; 

    // Constructor: open port.
    
    
     public OldSerialInterface(String port_name, Listener l) throws IOException  {
    
            // Handles are kept in Java ints, so a native handle wider than four bytes cannot be
            // stored and construction stops here.
            if (nhandlesize() != 4) {
                throw new RuntimeException("Cannot use an int to store a Win32 HANDLE");
            }

            for (int q=0; q < 10; q++) sendQueue[q] = new LinkedList<byte[]>();


            // Open failures surface as IOException carrying the native last-error text, and the
            // listener thread starts only after both handles are valid.
            handle = nopen(port_name);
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

    
    private ListenerThread listenerThread;

    
    private class ListenerThread extends Thread {

        private volatile boolean stopSignal = false;
     
        public void done() {
            stopSignal = true;
        }
     
        public void run() {
            throw new Error("Unresolved compilation problem: \n" +
                    "\tThe method process(byte, byte[], int) in the type CommunicationInterface.Listener is not applicable for the arguments (byte[], int)\n");
        }
    }
    
    
    public void flushAllQueues() {
    	lock.lock();
    	for (int q=0; q < sendQueue.length; q++)
    		sendQueue[q].clear();
    	lock.unlock();
    }
    	
    	
    /**
     * q must be 0 to 9, matching the ten queues.
     */
    public void flushQueue(int q) {
    	lock.lock();
    	sendQueue[q].clear();
    	lock.unlock();
    }
    
    
    public void send(byte[] buffer, int length) throws IOException  {
        // Copies the first length bytes so later changes to the caller's buffer leave the queued
        // entry alone; length must not exceed buffer.length.
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++)
                b[i] = buffer[i];

        lock.lock();

        // Byte 2 of the buffer picks the queue, so it must lie in 0..9.
        Log.println(">> GOING TO ENQUEUE A SEND ON QUEUE "+buffer[2]+" QUEUE SIZE "+sendQueue[buffer[2]].size());

        try {
            sendQueue[buffer[2]].add(b);
            // Caps each queue at five entries by discarding the oldest: adding a sixth buffer to a
            // queue of five leaves the newest five.
            while (sendQueue[buffer[2]].size() > 5)
                sendQueue[buffer[2]].poll();
         } finally {
            lock.unlock();
         }

    }

    public void send(Message message) {
		throw new Error("Unresolved compilation problem: \n" +
				"\tThe type OldSerialInterface must implement the inherited abstract method CommunicationInterface.send(Message)\n");
	}
    
    
     public void close() {
            // The stop flag and the abort event are set before the join, and the handles are
            // closed only after the thread has ended, so nclose never runs while the thread is
            // still alive.
            Log.println("calling done on threads");
            if (listenerThread != null) listenerThread.done();
            Log.println("setting the abort event");
            nabort(abortHandle);
            Log.println("done() returned");
            try {
                    Log.println("calling join()");
                    if (listenerThread != null) listenerThread.interrupt();
                    if (listenerThread != null) listenerThread.join();
            } catch (InterruptedException ie) {
            }
            Log.println("now closing the handles");
            // Reached even if join was interrupted, because the InterruptedException is swallowed.
            nclose(handle, abortHandle);
            Log.println("close done");
    }

    /**
     * Parses the native "name=label;" list into an insertion-ordered map. For example, "COM1=Port
     * A;COM3=Port B;" gives COM1 -> Port A, then COM3 -> Port B. The third search finds no ';', so
     * the loop stops; text after the last ';' is ignored, and an empty string gives an empty map.
     */
    public static Map<String,String> enumerateInterfaces() {
        LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
        String s = nenumerateserialports();

        int eq = 0;
        int semi = 0;
        int current = 0;
        do {
                eq = s.indexOf('=',current);
                semi = s.indexOf(';',current);

                if (eq != -1 && semi != -1) {
                        String internal_name = s.substring(current,eq);
                        String external_name = s.substring(eq+1,semi);
                        map.put(internal_name, external_name);
                        Log.println(internal_name+" ~ "+external_name);
                }

                // With no ';' left, semi is -1 and current becomes 0, but the loop condition exits
                // before that value is used.
                current = semi+1;
        } while (semi != -1);

        return map;

    }

}
