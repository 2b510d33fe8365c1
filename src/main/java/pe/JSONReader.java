package pe;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads JSON text into objects: an array gives an ArrayList, an object a HashMap, a string a
 * String, a number a Double, true/false a Boolean and null null.
 */
public class JSONReader {
	private String text;
	private int pos;

	/**
	 * @return the value, or null if the text is not valid JSON.
	 */
	public Object read(String text) {
		if (text == null) return null;
		this.text = text;
		pos = 0;
		try {
			Object value = readValue();
			skipSpace();
			if (pos != text.length()) return null;
			return value;
		}
		catch (RuntimeException e) {
			return null;
		}
	}

	private Object readValue() {
		skipSpace();
		char c = text.charAt(pos);
		if (c == '{') {
			HashMap map = new HashMap();
			pos++;
			skipSpace();
			if (text.charAt(pos) == '}') {
				pos++;
				return map;
			}
			while (true) {
				skipSpace();
				expect('"');
				String key = readString();
				skipSpace();
				expect(':');
				map.put(key, readValue());
				skipSpace();
				if (text.charAt(pos++) == '}') return map;
				pos--;
				expect(',');
			}
		}
		if (c == '[') {
			ArrayList list = new ArrayList();
			pos++;
			skipSpace();
			if (text.charAt(pos) == ']') {
				pos++;
				return list;
			}
			while (true) {
				list.add(readValue());
				skipSpace();
				if (text.charAt(pos++) == ']') return list;
				pos--;
				expect(',');
			}
		}
		if (c == '"') {
			pos++;
			return readString();
		}
		if (text.startsWith("true", pos)) {
			pos += 4;
			return Boolean.TRUE;
		}
		if (text.startsWith("false", pos)) {
			pos += 5;
			return Boolean.FALSE;
		}
		if (text.startsWith("null", pos)) {
			pos += 4;
			return null;
		}
		int start = pos;
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) != -1) pos++;
		return Double.valueOf(text.substring(start, pos));
	}

	/**
	 * Reads the rest of a string whose opening quote has been read.
	 */
	private String readString() {
		StringBuffer s = new StringBuffer();
		while (true) {
			char c = text.charAt(pos++);
			if (c == '"') return s.toString();
			if (c == '\\') {
				c = text.charAt(pos++);
				switch (c) {
					case 'b': s.append('\b'); break;
					case 'f': s.append('\f'); break;
					case 'n': s.append('\n'); break;
					case 'r': s.append('\r'); break;
					case 't': s.append('\t'); break;
					case 'u':
						s.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
						pos += 4;
						break;
					default: s.append(c);
				}
			}
			else {
				s.append(c);
			}
		}
	}

	private void expect(char c) {
		if (text.charAt(pos++) != c) throw new IllegalArgumentException("Expected " + c);
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
	}
}
