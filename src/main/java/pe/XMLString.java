/*
 * Appends tags to a buffer, each ending in CRLF. Nothing checks nesting, so each addStartElement
 * needs a matching addEndElement from the caller. Attribute values are escaped, and line breaks
 * and tabs become character references, so a parser's attribute normalisation keeps them intact.
 */
package pe;

/**
 * Builds XML text element by element. Values are written as attributes; a null value is written
 * as "".
 */
public class XMLString {

	private StringBuffer xml = new StringBuffer();

	public void addStartElement(String element, String[] attributes, String[] values) {
		addElement(element, attributes, values, ">\r\n");
	}

	public void addSingleLineElement(String element, String[] attributes, String[] values) {
		addElement(element, attributes, values, "/>\r\n");
	}

	public void addEndElement(String element) {
		xml.append("</").append(element).append(">\r\n");
	}

	public String getCurrentXML() {
		return xml.toString();
	}

	public String toString() {
		return xml.toString();
	}

	private void addElement(String element, String[] attributes, String[] values, String end) {
		xml.append('<').append(element);
		// values must be at least as long as attributes; a null attributes array writes a bare
		// tag.
		for (int i = 0; attributes != null && i < attributes.length; i++) {
			xml.append(' ').append(attributes[i]).append("=\"");
			// A null value appends nothing, which leaves an empty attribute.
			escape(values[i]);
			xml.append('"');
		}
		xml.append(end);
	}

	private void escape(String s) {
		if (s == null)
			return;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': xml.append("&amp;"); break;
				case '<': xml.append("&lt;"); break;
				case '>': xml.append("&gt;"); break;
				case '"': xml.append("&quot;"); break;
				case '\n': xml.append("&#10;"); break;
				case '\r': xml.append("&#13;"); break;
				case '\t': xml.append("&#9;"); break;
				default: xml.append(c);
			}
		}
	}
}
