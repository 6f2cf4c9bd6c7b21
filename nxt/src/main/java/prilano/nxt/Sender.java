/*
 * Abstract mailbox sender with String, int and boolean variants; the two-argument overloads
 * forward with important set to true, and subclasses also supply per-mailbox and global flushing.
 */
package prilano.nxt;

public abstract class Sender {
    public abstract void send(byte mailbox, String message, boolean important);
    public abstract void send(byte mailbox, int message, boolean important);
    public abstract void send(byte mailbox, boolean message, boolean important);

    public void send(byte mailbox, String message) { send(mailbox,message,true); }
    public void send(byte mailbox, int message) { send(mailbox,message,true); }
    public void send(byte mailbox, boolean message) { send(mailbox,message,true); }

    public abstract void flushQueue(byte mailbox);
    public abstract void flushAllQueues();
}
