/*
 * Contract for a link that queues outgoing messages and passes incoming mailbox data to a
 * Listener.
 */
package prilano.nxt;

public interface CommunicationInterface {

	public void send(Message m);

	public void flushQueue(int q);

	public void flushAllQueues();
	 
	public void close();

	public interface Listener { public void process(byte mailbox, byte[] message, int offset); };

}
