package prilano.nxt.ping;

import prilano.nxt.Log;
import prilano.nxt.NXTender;
import prilano.nxt.Sender;

/* 
 * Ping command implementation
 * 
 * this an example how to implement plugin 
 * 
 * */

public class Ping extends NXTender.Plugin {
	private Sender sender;
	private int received;
	private double bytes;
	private double start_time;
	private double end_time;
	
	private static Ping instance;

	/*
	 * Ping Constructor
	 * 
	 * @param	sender
	 * 			the sender attribute in order to send back messages
	 */
	private Ping(Sender sender) {
		super("PING");
		this.sender = sender;
	}

	@Override
	/*
	 * closing the session
	 * no need to close anything for the ping command
	 */
	public void close() {
	}

	/*
	 * Ping processing.
	 * 
	 * @param	command
	 * 			String to process
	 */
	@Override
	public void process(String command){
		
		String terms[] = command.split(" ");

		if (terms.length > 1 && terms[1].equals("START")){
			Log.println("PING START");
			this.received = 0;	//set received messages zero
			this.bytes = 0;		//set received bytes zero
			this.start_time = System.currentTimeMillis(); //set start time
			Log.println("START AT " + this.start_time);
		}
		else if (terms.length > 1 && terms[1].equals("ONCE")){
			Log.println("PING ONCE");
			
			this.received += 1;									//count one more received message
			this.bytes += command.length();						//adding the amount of bytes received to bytes
			sender.send((byte) 1, "PONG");						//sending back PONG
		}
		else if (terms.length > 1 && terms[1].equals("MANY")){	//receiving PING MANY 3 will send PONG count times (3)
			Log.println("PING MANY");
			
			int howmany = Integer.parseInt(terms[2]);
			for (int i = 0 ; i< howmany ; i++){
				sender.send((byte) 1, "PONG");					//sending back PONG
			}
		}
		else if (terms.length > 1 && terms[1].equals("MANYFAST")){	//receiving PING MANYFAST 3 will send PONG count times (3) with the extra flag off
			Log.println("PING MANYFAST");
			
			int howmany = Integer.parseInt(terms[2]);
			for (int i = 0 ; i< howmany ; i++){
				sender.send((byte) 1, "PONG", false);			//sending back PONG
			}
		}
		else if (terms.length > 1 && terms[1].equals("END")){	//ending Ping session and show the statistics from the session
			
			this.end_time = System.currentTimeMillis();
			
			Log.println("PING END");
			
			int sent = Integer.parseInt(terms[2]);
			int dropped = sent - this.received;
			
			Log.println("END AT " + this.end_time);
			
			Log.println("PING Results:");
			Log.println(this.received + " messages received");
			Log.println(dropped + " messages dropped");
			Log.println(this.bytes + " bytes total");
			Log.println((this.end_time - this.start_time) + " millisecond total");
			Log.println(((this.end_time - this.start_time) / this.received) + " millisecond per message");
			Log.printf("%.2e KB/s\n", (this.bytes / 1024.0)/((this.end_time - this.start_time) / 1000.0));
		}else{														//otherwise = PING MESSAGE
			
			this.received += 1;										//count one more received message
			this.bytes += command.length();							//adding the amount of bytes received to bytes
		}
	}
	
	/*
	 * get instance of the Ping class
	 * an implementation of the singleton pattern
	 * 
	 * @param	sender
	 * 			the sender attribute in order to send back messages
	 * 
	 * @return Ping object (singleton)
	 * 
	 */
	public static Ping getInstance(Sender sender){
		if(instance==null){
			instance = new Ping(sender);
		}
		
		return instance;
	}
}
