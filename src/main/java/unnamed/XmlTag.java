/*
 * Parses one element string into its tag name, attribute pairs and, unless it ends in "/>", the
 * text between the opening tag and the last '<'. The constructor runs parse once and stores its
 * inverse in malformed. A shared cursor walks the reduced opening-tag string, so the tag name must
 * be read before the attribute loop.
 */
package unnamed;

public class XmlTag {
	public String tag;
	public String[] paramNames, paramValues;
	public int paramCount;
	private String content;	
	public boolean malformed;
	private int cursor;
	/**
	 * Create a new XmlTag instance
	 * @param _xml A well-formed xml-string.
	 */
		
	XmlTag(String _xml ) {
		super();
		paramNames = new String[10];
		paramValues = new String[10];
		malformed = !parse(_xml);
	}
	
	private boolean parse(String _xml) {
		boolean success = false;
		if (_xml == null) return false;
		_xml = _xml.trim();
		// Strings shorter than four characters and comments fail; one not starting with '<' leaves
		// success false.
		if (_xml.length() < 4) return false;
		if (_xml.startsWith("<!--")) return false;
		if (_xml.startsWith("<")) {
			boolean hasContent = !_xml.endsWith("/>");
			String tagpart = _xml.substring(0, _xml.indexOf(">")+1);
			if (hasContent) {
				content = _xml.substring(_xml.indexOf(">")+1);
				// For "<a>x</a>" the content is "x".
				content = content.substring(0, content.lastIndexOf('<'));
			}				
			String s;				
			s = TextUtils2.replaceAll(tagpart, "</", "");
			s = TextUtils2.replaceAll(s, "/>", "");
			s = s.replace('<', ' ');
			s = s.replace('>', ' ');
			s = s.trim();
			if( (s == null) || (s.length() < 1)) return false;
			paramCount=0;
			cursor = 0;
			// readUntil returns null when no space follows, so a tag without attributes goes to
			// the else branch, which builds the name from the whole string.
			tag = readUntil(s , ' ');				
			if (tag != null)
				tag = TextUtils2.replaceAll(tag, "/", "").trim();
			success = tag != null;
			if (success) {
				do {				
					//parse next parameter					
					String name = readUntil(s, '=');				
					String value = parseQuotedValue(s);
					if (name != null && value != null) {
						if (paramCount==paramNames.length) {
							paramNames = ArrayUtils.expandStrings(paramNames, 10);
							paramValues = ArrayUtils.expandStrings(paramValues, 10);
						}									
						paramNames[paramCount] = name;	
						paramValues[paramCount] = XmlUnescaper.unescape(value);
						paramCount++;
					}else
						break;					
				}while (true);	
			}else {
				success = true;
				tag = TextUtils2.replaceAll(s, "/", "");
			}			
		}		
		return success;
	}
	
	public String getContent() {
		return this.content;
	}
	
	private String parseQuotedValue(String source) {
		int len = source.length();
		// Skips to the opening '"' and steps past it, so readUntil stops at the closing one.
		while ((cursor < len) && (source.charAt(cursor) != '"' )) {			
			cursor++;
		}
		cursor++;
		return readUntil(source, '"');
	}
	
	@Override
	public String toString() {
		if (malformed) return "Malformed xml-statement.";
		StringBuffer sb = new StringBuffer();
		sb.append("Tag");
		sb.append("\n\t");
		sb.append(tag);
		sb.append("\n");
		sb.append("Parameters:");
		sb.append("\n");
		for (int i = 0; i < paramCount; i++) {
			sb.append("\t");
			sb.append(paramNames[i]);
			sb.append(" = ");
			sb.append(paramValues[i]);
			sb.append("\n");
		}	
		sb.append("Content");
		sb.append("\n\t");
		sb.append(content);
		sb.append("\n");
		return sb.toString();
	}
	
	
	private String readUntil(String source, char c) { 
		int len = source.length();
		StringBuffer b = new StringBuffer();
		while ((cursor < len) && (source.charAt(cursor) != c)) {
			b.append(source.charAt(cursor));
			cursor++;
		}
		// On failure the cursor is left at the end, so every later read on this string also
		// returns null.
		if (cursor >= len) {
			return null;
		}
		cursor++;
		return b.toString().trim();
	}
	
}
