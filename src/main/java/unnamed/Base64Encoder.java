package unnamed;

public class Base64Encoder {
	/** Mapping table from 6-bit nibbles to Base64 characters. */
	static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();
	
	/**
	 * Encodes a byte array into Base 64 format.
	 * 
	 * @return A String containing the Base64 encoded equivalent
	 */
	public static String encode(byte[] buf) {
		// An empty array yields an empty string, since neither the group loop nor the tail
		// branches run.
		return encodeInto(buf, 0, buf.length, null).toString();
	}
	
	/**
	* Encodes a sequence of bytes from a byte array into Base 64 format and appends them to a
	* StringBuffer.
	*
	* @param buf Source array of bytes.
	* @param start The start index to read from the source array.
	* @param len The number of bytes to read.
	* @param b The StringBuffer to which the encoded version of the Bytes
	* should be appended to.
	* @return The StringBuffer parameter, now containing the Base 64 encoded version of the bytes
	* read.
	*/
	public static StringBuffer encodeInto(byte[] buf, int start, int len, StringBuffer b){
		// A capacity of 1.5 times the input roughly covers the 4/3 growth plus line breaks.
		if (b == null) b = new StringBuffer((buf.length * 3) / 2);
		// end is the last index at which a full three-byte group still fits.
		int end = start + len - 3;
		int i = start;
		int n = 0; // groups on the current line
		while (i <= end) {
			// Masking with 0x0ff stops negative bytes from sign-extending into the upper bits.
			int d = ((((int)buf[i]) & 0x0ff) << 16)
			| ((((int)buf[i+1]) & 0x0ff) << 8)
			| (((int)buf[i+2]) & 0x0ff) ;
			b.append(ALPHABET[(d >> 18) & 63]);
			b.append(ALPHABET[(d >> 12) & 63]);
			b.append(ALPHABET[(d >> 6) & 63]);
			b.append(ALPHABET[d & 63]);
			i += 3;
			// The post-increment test sees 0 to 14, so CRLF follows every 15th group, which is
			// every 60 output characters.
			if (n++ >= 14) { // break the line after every 15 groups
				n = 0;
				b.append("\r\n");
			}
		}
		// Two bytes left, as with 5 input bytes after one group, give three characters plus one
		// '=' pad.
		if (i == start + len - 2) {
			int d = ((((int)buf[i]) & 0x0ff) << 16)
			| ((((int) buf[i + 1]) & 255) << 8);
			b.append(ALPHABET[(d >> 18) & 63]);
			b.append(ALPHABET[(d >> 12) & 63]);
			b.append(ALPHABET[(d >> 6) & 63]);
			b.append("=");
		}else if (i == start + len - 1) {
			int d = (((int) buf[i]) & 0x0ff) << 16;
			b.append(ALPHABET[(d >> 18) & 63]);
			b.append(ALPHABET[(d >> 12) & 63]);
			b.append("==");
		}
		return b;
	}
}
