/*
 * Finds successive elements in the source whose name is the string given to setInput, which also
 * restarts the search at 0. Each next call locates "<" plus the name, finds where the element
 * ends, wraps that slice in an XmlTag and moves searchPos past it. next returns null once no
 * further complete element is found or before setInput is called.
 */
package unnamed;

public class XmlTagReader {
	private String source, currentXml;
	private int searchPos = 0;
	
	public XmlTagReader(String src) {
		source = src;
	}
	
	public void setInput(String cxml) {
		currentXml = cxml;
		searchPos = 0;
	}
	
	public XmlTag next() {
		XmlTag tag = null;
		if (currentXml != null) {
			String xml = null;
			int ndx = indexOfTag(currentXml, searchPos);
			if (ndx >= 0) {
				int end = findEnd(currentXml, ndx);
				if (end >= 0) {
					xml = source.substring(ndx, end);
					searchPos = end;	
					tag = new XmlTag(xml);
				}
			}		
		}		
		return tag;
	}
	
	private int indexOfTag(String tag, int pos) {
		int ndx = -1;
		String tagStart = "<" + tag;
		while (ndx < 0 && pos < source.length()) {
			ndx = source.indexOf(tagStart, pos);
			if (ndx >= 0) {
				pos = ndx + tagStart.length();
				if (pos < source.length()) {
					char c = source.charAt(pos);
					// Only '>', '/' or whitespace may follow the name, so a search for "a" skips "<abc".
					if (!(c == '>' || c == '/' || Character.isWhitespace(c)))
						ndx = -1;
				}else
					ndx = -1;
			}else
				break;
			pos = pos + 1;
		}
		return ndx;
	}
	
	private boolean isSelfClosing(String tag, int startNdx) {
		startNdx = startNdx + tag.length();
		int closeTagNdx = source.indexOf("/>", startNdx);
		if (closeTagNdx >= 0) {
			int retNdx = source.indexOf(">", startNdx);
			// Self-closing only when the first '>' after the name is the one in "/>"; in
			// "<a><b/></a>" the earlier '>' makes it false.
			return retNdx >= closeTagNdx;
		}
		return false;
	}
	
	private int findEnd(String tag, int startNdx) {
		int eofNdx = -1;
		boolean selfClosed = isSelfClosing(tag, startNdx);
		if (selfClosed) {
			eofNdx = source.indexOf("/>", startNdx);
			eofNdx = eofNdx + "/>".length();
		}else {
			String endTagStr = "</" + tag + ">";
			// The element ends at the first matching closing tag; with none, -1 makes next return
			// null without advancing.
			eofNdx = source.indexOf(endTagStr, startNdx);
			if (eofNdx >= 0)
				eofNdx = eofNdx + endTagStr.length();
		}
		return eofNdx;
	}
}
