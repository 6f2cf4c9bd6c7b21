/*
 * Keeps the public shape of NXTender: version constants, a Plugin base class, send and flush
 * methods, singleton access, main and exec. Every constructor and method body here throws
 * java.lang.Error with a fixed message, so no call does any work and no instance can be created.
 * The send methods take an int mailbox and have no importance flag, unlike NXTender's byte-mailbox
 * versions.
 */
package prilano.nxt;

import java.util.Map;
import java.util.concurrent.locks.Lock;

public class OldNXTender {
	public static final int versionMajor = 1;
	public static final int versionMinor = 1;
	private static final String shellTitle = "NXTender: Extend Your NXT";

	private static OldNXTender instance = null;

	public abstract static class Plugin {
		/**
		 * Never assigned, so it stays null.
		 */
		private static Map<String,Plugin> plugins;

		public Plugin(String name) {
			// Any subclass constructor must call this one, so every plugin construction ends in
			// the Error before it can register.
			throw new Error("Unresolved compilation problems: \n\tThe type Sender cannot be a superinterface of OldNXTender; a superinterface must be an interface\n\tThe method sendMessage(CommunicationInterface, int, String) is undefined for the type Message\n\tThe method sendMessage(CommunicationInterface, int, int) is undefined for the type Message\n\tThe method sendMessage(CommunicationInterface, int, boolean) is undefined for the type Message\n\tThe type new CommunicationInterface.Listener(){} must implement the inherited abstract method CommunicationInterface.Listener.process(byte, byte[], int)\n\tThe method parseStringMessage(byte[], int) in the type Message is not applicable for the arguments (byte[])\n\tThe constructor SerialInterface(String, CommunicationInterface.Listener) is undefined\n\tThe constructor SerialInterface(String, CommunicationInterface.Listener) is undefined\n");
		}

		public void process(String command) {
			throw new Error("Unresolved compilation problem: \n");
		}

		public void close() {
			throw new Error("Unresolved compilation problem: \n");
		}
	}

	public void send(int mailbox, String s) {
		throw new Error("Unresolved compilation problem: \n\tThe method sendMessage(CommunicationInterface, int, String) is undefined for the type Message\n");
	}

	public void send(int mailbox, int i) {
		throw new Error("Unresolved compilation problem: \n\tThe method sendMessage(CommunicationInterface, int, int) is undefined for the type Message\n");
	}

	public void send(int mailbox, boolean b) {
		throw new Error("Unresolved compilation problem: \n\tThe method sendMessage(CommunicationInterface, int, boolean) is undefined for the type Message\n");
	}


	public void flushQueue(int mailbox) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void flushAllQueues() {
		throw new Error("Unresolved compilation problem: \n");
	}






    private OldNXTender() {
    	throw new Error("Unresolved compilation problems: \n\tThe type Sender cannot be a superinterface of OldNXTender; a superinterface must be an interface\n\tThe type new CommunicationInterface.Listener(){} must implement the inherited abstract method CommunicationInterface.Listener.process(byte, byte[], int)\n\tThe method parseStringMessage(byte[], int) in the type Message is not applicable for the arguments (byte[])\n\tThe constructor SerialInterface(String, CommunicationInterface.Listener) is undefined\n\tThe constructor SerialInterface(String, CommunicationInterface.Listener) is undefined\n");
    }

    /**
     * Throws on every call, so instance is never set.
     */
    public static OldNXTender getInstance() {
    	throw new Error("Unresolved compilation problem: \n");
    }

	/**
	 * Running this class as a program ends at once with the Error.
	 */
	public static void main(String[] arguments) {
		throw new Error("Unresolved compilation problem: \n");
	}


	/**
	 * Neither field is ever assigned, so both stay null.
	 */
	private CommunicationInterface[] c;
	private Lock channel_lock;

	public void exec() {
		throw new Error("Unresolved compilation problems: \n\tThe type new CommunicationInterface.Listener(){} must implement the inherited abstract method CommunicationInterface.Listener.process(byte, byte[], int)\n\tThe method parseStringMessage(byte[], int) in the type Message is not applicable for the arguments (byte[])\n\tThe constructor SerialInterface(String, CommunicationInterface.Listener) is undefined\n\tThe constructor SerialInterface(String, CommunicationInterface.Listener) is undefined\n");
	}
	
	
}
