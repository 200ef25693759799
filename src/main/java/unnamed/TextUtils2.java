package unnamed;

public final class TextUtils2 {
	
	/**
	 * Convenience method for replacing all occurances of a string<br>
	 * @param s string that has to be replaced all occurances in   
	 * @param findString string to be replaced
	 * @param replaceString string to replace with
	 * @return expanded string, or null if any argument is null
	 */
	public static String replaceAll(String s, String findString, String replaceString) {
		if (s == null || findString == null || replaceString == null) {
			return null;
		}
		// Matches are taken left to right and never overlap. For example, replacing "aa" in "aaa"
		// replaces the first two characters and keeps the last "a".
		int lastMatch = 0;
		int findStringSize = findString.length();
		StringBuffer buffer = new StringBuffer();
		int index = s.indexOf(findString, lastMatch);
		while(index != -1 && findStringSize > 0) {
			buffer.append(s.substring(lastMatch, index));
			buffer.append(replaceString);
			// update last match
			lastMatch = index + findStringSize;
			index = s.indexOf(findString, lastMatch);
		}
		// and finish up with the rest of the string, if any
		buffer.append(s.substring(lastMatch));
		return buffer.toString();
	}
	
	/**
	 * Returns a character for the printing of 4 bits as a hexadecimal value.<br>
	 * example: an integer of value 0x2 will return the digit '2'
	 * note: only the lowest 4 bits of the value are used
	 * @param digit value to be represented
	 * @return character representing the value as a hexadecimal number
	 */
	public static char hexDigit(int digit) {
		// Only the low four bits count, so 0x1F also gives 'f'. Letters are lower case.
		switch (digit & 0xF) {
			case 0: return '0';
			case 1: return '1';
			case 2: return '2';
			case 3: return '3';
			case 4: return '4';
			case 5: return '5';
			case 6: return '6';
			case 7: return '7';
			case 8: return '8';
			case 9: return '9';
			case 10: return 'a';
			case 11: return 'b';
			case 12: return 'c';
			case 13: return 'd';
			case 14: return 'e';
			default: return 'f';
		}
	}
	
	/**
	 * Converts an integer to its hexadecimal string imamge
	 * @param value integer value to be converted
	 * @return string containing the hexadecimal 
	 */
	public static String toHexString(int value) {
		StringBuffer target = new StringBuffer();
		// The result always has eight digits, with leading zeros. Negative values show their two's
		// complement form: 255 gives 000000ff and -1 gives ffffffff.
		for (int c = 7; c >= 0; c--) {
			target.append(hexDigit((value >> (c * 4)) & 0xF));
		}
		return target.toString();
	}
	
	
}
