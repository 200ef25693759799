package unnamed;

/**
 * Decodes the XML entities of attribute values: amp, lt, gt, quot, apos and numeric character
 * references (decimal and hexadecimal). Unknown entities are kept as written.
 */
class XmlUnescaper {
	static String unescape(String s) {
		int amp = s.indexOf('&');
		if (amp < 0)
			return s;
		StringBuilder out = new StringBuilder(s.length());
		int i = 0;
		while (amp >= 0) {
			out.append(s, i, amp);
			int semi = s.indexOf(';', amp);
			String decoded = semi < 0 ? null : decode(s.substring(amp + 1, semi));
			if (decoded == null) {
				out.append('&');
				i = amp + 1;
			} else {
				out.append(decoded);
				i = semi + 1;
			}
			amp = s.indexOf('&', i);
		}
		return out.append(s, i, s.length()).toString();
	}

	private static String decode(String entity) {
		if (entity.equals("amp")) return "&";
		if (entity.equals("lt")) return "<";
		if (entity.equals("gt")) return ">";
		if (entity.equals("quot")) return "\"";
		if (entity.equals("apos")) return "'";
		try {
			if (entity.startsWith("#x") || entity.startsWith("#X"))
				return new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
			if (entity.startsWith("#"))
				return new String(Character.toChars(Integer.parseInt(entity.substring(1))));
		} catch (IllegalArgumentException e) {
			// not a character reference: kept as written
		}
		return null;
	}
}
