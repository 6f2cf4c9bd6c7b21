/*
 * Measures message throughput and loss with counters that persist across calls to process. START
 * resets the counters and records a start time. ONCE and any unrecognized command count one
 * received message and its length. MANY and MANYFAST send back a requested number of PONG replies.
 * END turns the counters into drop and rate figures, so START must come first for the timing to
 * mean anything.
 */
package prilano.nxt.ping;

import prilano.nxt.Log;
import prilano.nxt.NXTender.Plugin;
import prilano.nxt.Sender;

public class Ping extends Plugin {
    private Sender sender;
    private int received;
    private double bytes;
    private double start_time;
    private double end_time;
    private static Ping instance;

    private Ping(Sender sender) {
        super("PING");
        this.sender = sender;
    }

    @Override public void close() {

    }

    @Override public void process(String command) {
        String [] terms = command.split(" ");

        // terms[1] is the subcommand and the first token is never checked; any command without a
        // recognized subcommand falls to the last branch and is counted as received.
        if (terms.length > 1 && terms[1].equals("START")) {
            Log.println("PING START");
            received = 0;
            bytes = 0.0;
            start_time = System.currentTimeMillis();
            Log.println("START AT " + start_time);
        } else if (terms.length > 1 && terms[1].equals("ONCE")) {
            Log.println("PING ONCE");
            ++received;
            // Adds the character count of the whole command, including its leading tokens.
            bytes += command.length();
            sender.send((byte)1, "PONG");
        } else if (terms.length > 1 && terms[1].equals("MANY")) {
            Log.println("PING MANY");
            // For example, "PING MANY 5" yields 5 replies; an explicit negative count is rejected
            // the same way as a missing one.
            int howmany = countArgument(terms);
            if (howmany < 0) {
                Log.println("PING MANY: missing or invalid count");
                return;
            }
            for (int i=0; i<howmany; ++i) {
                sender.send((byte)1, "PONG");
            }
        } else if (terms.length > 1 && terms[1].equals("MANYFAST")) {
            Log.println("PING MANYFAST");
            int howmany = countArgument(terms);
            if (howmany < 0) {
                Log.println("PING MANYFAST: missing or invalid count");
                return;
            }
            for (int i=0; i<howmany; ++i) {
                sender.send((byte) 1, "PONG", false);
            }
        } else if (terms.length > 1 && terms[1].equals("END")) {
            end_time = System.currentTimeMillis();
            Log.println("PING END");

            int sent = countArgument(terms);
            if (sent < 0) {
                Log.println("PING END: missing or invalid count");
                return;
            }
            // For example, "PING END 100" after 95 counted messages reports 5 dropped.
            int dropped = sent - received;
            Log.println("END AT " + end_time);
            Log.println("PING Results:");
            Log.println(received + " messages received");
            Log.println(dropped + " messages dropped");
            Log.println(bytes + " bytes total");
            Log.println((end_time - start_time) + " millisecond total");
            Log.println((end_time - start_time) / received + " millisecond per message");
            // For example, 2048 counted characters over 2000 ms is 2 KB in 2 s, printed as
            // 1.00e+00.
            Log.printf("%.2e KB/s\n", (bytes / 1024.0) / ((end_time - start_time) / 1000.0));
        } else {
            ++received;
            bytes += command.length();
        }
    }

    /**
     * Returns the third token as an integer, or -1 when it is absent or not a number.
     */
    private static int countArgument(String[] terms) {
        if (terms.length < 3) {
            return -1;
        }
        try {
            return Integer.parseInt(terms[2]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The sender only matters on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static Ping getInstance(Sender sender) {
        if (instance == null) {
            instance = new Ping(sender);
        }
        return instance;
    }
}
