package prilano.nxt;

import java.io.UnsupportedEncodingException;

/**
 * Mailbox payload: a length byte that counts the trailing zero, then the data, then the zero.
 */
public class Message {
	public final byte mailbox;
	public final byte payload[];
	public final boolean important;

	public Message(byte mailbox,String m,boolean important) {
		this.mailbox = mailbox;
		this.important = important;
		// Longer text is replaced by a fixed string so the payload, with its length byte and the
		// trailing zero, fits the 60 bytes a mailbox message takes.
		if (m.length() > 58) m = "MSG TOO LONG";
		payload = new byte[m.length() + 2];
		// For example, "HI" gives 3, 'H', 'I', 0. Each char keeps only its low 8 bits.
		payload[0] = (byte)(m.length()+1); // length
		for(int i=0;i<m.length();i++) payload[i+1] = (byte) m.charAt(i);
		payload[m.length()+1] = 0; // trailing zero		
	}

	public Message(byte mailbox,int m,boolean important) {
		this.mailbox = mailbox;
		this.important = important;

		// Little-endian: 513 gives 5, 1, 2, 0, 0, 0.
		payload = new byte[4+1+1];
		payload[0] = 5; // length, should include trailing zero
		payload[1] = (byte) (m & 0xff);
		payload[2] = (byte) ((m >> 8) & 0xff);
		payload[3] = (byte) ((m >> 16) & 0xff);
		payload[4] = (byte) ((m >> 24) & 0xff);
		payload[5] = 0; // trailing zero
	}

	public Message(byte mailbox,boolean m,boolean important) {
		this.mailbox = mailbox;
		this.important = important;

		payload = new byte[3];
		payload[0] = 2; // length, should include trailing zero
		payload[1] = m ? (byte)1:(byte)0;
		payload[2] = 0; // trailing zero
	}
	
	/**
	 * offset points at the length byte, so the value starts at offset+1. Masking avoids sign
	 * extension.
	 */
	public static int parseIntMessage(byte[] buffer,int offset) {
		int x = 0;
		int t = buffer[offset+1]; t &= 0xff; x |= t;
		t = buffer[offset+2]; t &= 0xff; x |= (t << 8);
		t = buffer[offset+3]; t &= 0xff; x |= (t << 16);
		t = buffer[offset+4]; t &= 0xff; x |= (t << 24);
		return x;
	}
	
	/**
	 * Any nonzero byte is true.
	 */
	public static boolean parseBooleanMessage(byte[] buffer,int offset) {
		return buffer[offset+1] != 0;
	}

	public static String parseStringMessage(byte[] buffer,int offset) {
		// The length includes the trailing zero, which is left out of the string.
		int length = buffer[offset];
		try {
			return (new String(buffer,offset+1,length-1, "ASCII"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
}
