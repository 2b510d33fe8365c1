/*
 * Static helpers used across the program: number parsing with fallbacks, splitting and joining
 * lists, URL and hex encodings, settings strings, strict date parsing, the data root path, tag
 * evaluation on the task tree, task icon names, and JFreeChart datasets and charts. Most parsers
 * catch errors and return a fallback such as 0, "", null or the old value instead of throwing. The
 * only shared state is dataRootPath, set by setDataRootPath and read by getDataRootPath. The date
 * helpers clone the SimpleDateFormat they are given, so the caller's format is not changed.
 */
package pe;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.swing.JTextArea;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.category.IntervalCategoryDataset;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.SimpleTimePeriod;

// Static helpers shared by client, server and tools.
// Settings strings are "key=value;key=value" with URL-encoded keys and values (never '#', '?', '|');
// custom meta joins the settings of each custom slot with '|'. Hidden line breaks are "\n" (two chars).
public class PEUtil {
	/**
	 * Either "" or a path ending in '/', as setDataRootPath builds it.
	 */
	private static String dataRootPath = "";

	// Numbers

	public static String int2String(int i) { return Integer.toString(i); }
	public static String long2String(long l) { return Long.toString(l); }

	public static String double2String(double d) {
		// US symbols keep the decimal point a '.', and "0.##" keeps at most two decimals and drops
		// trailing zeros: 1.0 gives "1" and 3.14159 gives "3.14".
		java.text.DecimalFormat f = new java.text.DecimalFormat("0.##", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US));
		return f.format(d);
	}

	public static int string2Int(String s) { return string2Int(s, 0); }

	public static int string2Int(String s, int otherwise) {
		// Null, non-numeric or out-of-range text gives otherwise, so "12a" and "99999999999" both
		// return the fallback.
		try { return Integer.parseInt(s); } catch (Exception e) { return otherwise; }
	}

	/**
	 * Any text that does not parse, null included, gives 0, so a result of 0 can also mean
	 * failure.
	 */
	public static long string2Long(String s) {
		try { return Long.parseLong(s); } catch (Exception e) { return 0; }
	}

	public static double string2Double(String s) {
		try { return Double.parseDouble(s); } catch (Exception e) { return 0.0; }
	}

	public static boolean isIntString(String s) {
		try { Integer.parseInt(s); return true; } catch (Exception e) { return false; }
	}

	public static boolean isFloatString(String s) {
		try { Double.parseDouble(s); return true; } catch (Exception e) { return false; }
	}

	/**
	 * Zero passes too: "0" is accepted and "-1" is not.
	 */
	public static boolean isPositiveIntString(String s) { return isIntString(s) && Integer.parseInt(s) >= 0; }
	public static boolean isPositiveFloatString(String s) { return isFloatString(s) && Double.parseDouble(s) >= 0; }

	public static String toZeroString(int i, int length) {
		// Pads on the left only and keeps a longer number whole: (7, 3) gives "007" and (1234, 3)
		// gives "1234".
		StringBuffer b = new StringBuffer(int2String(i));
		while (b.length() < length) b.insert(0, '0');
		return b.toString();
	}

	// New values from requests and XML: a null string keeps the old value

	public static String getNewValue(String oldValue, String newValue) { return newValue != null ? newValue : oldValue; }
	/**
	 * A newValue that is null or not an int keeps oldValue: (5, "x") gives 5 and (5, "8") gives 8.
	 */
	public static int getNewValue(int oldValue, String newValue) { return string2Int(newValue, oldValue); }

	public static double getNewValue(double oldValue, String newValue) {
		try { return Double.parseDouble(newValue); } catch (Exception e) { return oldValue; }
	}

	public static String null2Empty(String s) { return s == null ? "" : s; }

	// Strings and lists

	public static Vector splitString(String s, char separator) { return splitString(s, separator, (char) 0, (char) 0, true, false, false); }

	public static Vector splitString(String s, String separator) {
		// The part after the last separator is always added, so null gives an empty list, "" gives
		// [""], and "a,,b" split on "," gives ["a", "", "b"]; an empty separator yields the whole
		// string as one part.
		Vector v = new Vector();
		if (s == null) return v;
		int start = 0, i;
		while (separator.length() > 0 && (i = s.indexOf(separator, start)) != -1) {
			v.addElement(s.substring(start, i));
			start = i + separator.length();
		}
		v.addElement(s.substring(start));
		return v;
	}

	public static Vector splitString(String s, char separator, char open, char close, boolean keepEmpty, boolean nested) {
		return splitString(s, separator, open, close, keepEmpty, nested, false);
	}

	// Separators between open and close (nested counts depth; open == close toggles) do not split.
	// keepEmpty false drops empty parts; removeQuotes strips one enclosing open/close pair from a part.
	public static Vector splitString(String s, char separator, char open, char close, boolean keepEmpty, boolean nested, boolean removeQuotes) {
		Vector v = new Vector();
		if (s == null) return v;
		StringBuffer part = new StringBuffer();
		int depth = 0;
		// The loop runs one position past the end and treats it as a separator, so the last part
		// is flushed the same way as the others.
		for (int i = 0; i <= s.length(); i++) {
			char c = i < s.length() ? s.charAt(i) : separator;
			// Close is tested before open, which lets open == close act as a toggle: the first
			// quote opens a run and the next one ends it. Without nesting, any close drops depth
			// straight to 0. The quote characters themselves stay in the part, so "a,'b,c',d"
			// split on ',' with quote ' gives ["a", "'b,c'", "d"].
			if (i < s.length() && open != 0 && depth > 0 && c == close) depth = nested ? depth - 1 : 0;
			else if (i < s.length() && open != 0 && c == open && (depth == 0 || (nested && open != close))) depth++;
			else if (c == separator && (depth == 0 || i == s.length())) {
				String p = part.toString();
				// Only a part that begins with open and ends with close is unwrapped, so "'b,c'"
				// becomes "b,c"; a one-character part is kept as it is.
				if (removeQuotes && p.length() > 1 && p.charAt(0) == open && p.charAt(p.length() - 1) == close) p = p.substring(1, p.length() - 1);
				if (keepEmpty || part.length() > 0) v.addElement(p);
				part.setLength(0);
				continue;
			}
			part.append(c);
		}
		return v;
	}

	/**
	 * Whole items are compared, so "1,12" has the member "12" but not "2".
	 */
	public static boolean isMemberOfList(String list, char separator, String member) { return list != null && splitString(list, separator).contains(member); }
	public static boolean isInVector(Vector v, String s) { return v != null && v.contains(s); }

	public static String trimStringVector(String s, char separator) {
		// Each item is trimmed and blank items are dropped: " a, ,b " split on ',' gives "a,b".
		Vector v = splitString(s, separator);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			String item = ((String) v.elementAt(i)).trim();
			if (item.length() == 0) continue;
			if (b.length() > 0) b.append(separator);
			b.append(item);
		}
		return b.toString();
	}

	public static String concaternateLists(String list1, char separator1, String list2, char separator2, char newSeparator) {
		// Both lists are rejoined with newSeparator, skipping empty items and keeping duplicates:
		// ("a;b", ';', "c", ',', '|') gives "a|b|c".
		Vector v = splitString(list1, separator1);
		v.addAll(splitString(list2, separator2));
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			String item = (String) v.elementAt(i);
			if (item.length() == 0) continue;
			if (b.length() > 0) b.append(newSeparator);
			b.append(item);
		}
		return b.toString();
	}

	public static int countChars(String s, char c) {
		int n = 0;
		for (int i = 0; s != null && i < s.length(); i++) if (s.charAt(i) == c) n++;
		return n;
	}

	public static String replaceAllStrings(String s, String from, String to) { return s == null ? "" : s.replace(from, to); }
	/**
	 * The containment test ignores case; a null on either side gives false.
	 */
	public static boolean isSubstring(String s, String sub) { return s != null && sub != null && s.toLowerCase().indexOf(sub.toLowerCase()) != -1; }
	public static String truncateString(String s, int length) { return s == null ? "" : s.length() > length ? s.substring(0, length) : s; }
	/**
	 * The "..." is added after the cut, so the result can be three characters longer than length.
	 */
	public static String truncateText(String s, int length) { return s == null ? "" : s.length() > length ? s.substring(0, length) + "..." : s; }

	public static String getMid(String s, String start, String end, boolean includeStartEnd) {
		// Finds the first start and then the first end after it: ("x<a>y</a>", "<a>", "</a>",
		// false) gives "y", and true gives "<a>y</a>"; null when either marker is missing.
		int i = s == null ? -1 : s.indexOf(start);
		int j = i == -1 ? -1 : s.indexOf(end, i + start.length());
		if (j == -1) return null;
		return includeStartEnd ? s.substring(i, j + end.length()) : s.substring(i + start.length(), j);
	}

	public static Vector getMidAll(String s, String start, String end, boolean includeStartEnd) {
		// Each round searches the rest of s and then moves from past the end marker of that match,
		// so matches come back in order without overlap: ("[a][b]", "[", "]", false) gives ["a",
		// "b"].
		Vector v = new Vector();
		int from = 0;
		String mid;
		while (s != null && (mid = getMid(s.substring(from), start, end, includeStartEnd)) != null) {
			v.addElement(mid);
			int i = s.indexOf(start, from);
			from = s.indexOf(end, i + start.length()) + end.length();
		}
		return v;
	}

	/**
	 * CRLF and a lone CR become LF first, then each LF becomes the two characters backslash and n,
	 * so the text fits on one line; showInvalidChars undoes only that last step.
	 */
	public static String hideInvalidChars(String s) { return s == null ? "" : s.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\\n"); }
	public static String showInvalidChars(String s) { return s == null ? "" : s.replace("\\n", "\n"); }
	/**
	 * The two-character escapes become real line breaks, and every line break ends as CRLF;
	 * existing CRLFs are first reduced to LF so they are not doubled.
	 */
	public static String addCarrigeReturns(String s) { return showInvalidChars(s).replace("\r\n", "\n").replace("\n", "\r\n"); }
	public static String removeCarrigeReturnsLineFeeds(String s) { return s == null ? "" : s.replace("\r", "").replace("\n", ""); }

	// Encodings

	public static String encode(String s) { return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8); }

	/**
	 * A full UTF-8 URL decode is tried first. On a malformed escape, a trailing "%" plus at most
	 * one character is cut off and decoding is tried again, so "a%20b%2" gives "a b"; if that also
	 * fails, the text comes back undecoded.
	 */
	public static String unencode(String s) {
		if (s == null) return null;
		try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) {}
		try { return URLDecoder.decode(s.replaceAll("%.?$", ""), StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
	}

	public static String toHexString(byte[] b) {
		StringBuffer buf = new StringBuffer();
		// Two lowercase hex digits per byte, high nibble first; the masks make negative bytes
		// work, so byte -1 gives "ff".
		for (int i = 0; i < b.length; i++) buf.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
		return buf.toString();
	}

	public static void fromHexString(String s, byte[] destination) {
		// Fills at most destination.length bytes from pairs of digits and leaves the rest
		// untouched: "0aff" into three bytes sets 10 and -1 and keeps the third. A trailing odd
		// digit is ignored, and a pair that is not hex throws NumberFormatException.
		for (int i = 0; i < destination.length && 2 * i + 1 < s.length(); i++)
			destination[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
	}

	public static String string2Hex(String s) { return toHexString(s.getBytes(StandardCharsets.UTF_8)); }

	/**
	 * Long.toHexString adds no leading zeros, so the checksum can be shorter than eight
	 * characters.
	 */
	public static String createChecksum(byte[] b) {
		CRC32 crc = new CRC32();
		crc.update(b);
		return Long.toHexString(crc.getValue());
	}

	/**
	 * 32 lowercase hex characters: a random UUID with its dashes removed.
	 */
	public static String createGUID() { return UUID.randomUUID().toString().replace("-", ""); }
	public static String createGUID(String prefix) { return null2Empty(prefix) + createGUID(); }

	// Hex of "userId:password"; the password is everything after the first ':'.
	public static String createSession(String userId, String password) { return string2Hex(null2Empty(userId) + ":" + null2Empty(password)); }
	/**
	 * A null response, or one whose trimmed text begins with '-' such as "-32", counts as not ok.
	 */
	public static boolean responseOk(String response) { return response != null && !response.trim().startsWith("-"); }
	public static boolean isProductVersionEnterprise(String productVersion) { return "ent".equals(productVersion) || "scm".equals(productVersion) || "com".equals(productVersion); }

	// Settings

	public static String createSettings(Properties p) {
		// Keys are sorted so the same Properties always give the same string; URL-encoding keeps
		// any ';' or '=' inside keys and values from breaking the format, and a space becomes '+',
		// so {b=2, a=x y} gives "a=x+y;b=2".
		Vector keys = new Vector(p.stringPropertyNames());
		Collections.sort(keys);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.elementAt(i);
			if (i > 0) b.append(';');
			b.append(encode(key)).append('=').append(encode(p.getProperty(key)));
		}
		return b.toString();
	}

	/**
	 * Items with no '=' or an empty key are skipped. Only the first '=' splits, which holds
	 * because encoded values carry '=' as "%3D".
	 */
	public static Properties parseSettings(String s) {
		Properties p = new Properties();
		Vector v = splitString(s, ';');
		for (int i = 0; i < v.size(); i++) {
			String item = (String) v.elementAt(i);
			int eq = item.indexOf('=');
			if (eq > 0) p.setProperty(unencode(item.substring(0, eq)), unencode(item.substring(eq + 1)));
		}
		return p;
	}

	public static String createCustomMeta(CustomField[] fields) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) b.append('|');
			// A null slot still takes its place as an empty string between bars, so slot positions
			// survive: slots x, null, y give x's settings, "||", then y's settings.
			if (fields[i] != null) b.append(createSettings(fields[i].getProperties()));
		}
		return b.toString();
	}

	// One Properties per custom slot, padded with empty ones up to Task.NO_CUSTOM_FIELDS.
	public static Vector parseCustomMeta(String s) {
		Vector v = new Vector();
		// Null or "" gives no parts, and the padding then yields Task.NO_CUSTOM_FIELDS empty
		// Properties; parts beyond that count are still kept.
		Vector parts = s == null || s.length() == 0 ? new Vector() : splitString(s, '|');
		for (int i = 0; i < parts.size() || i < Task.NO_CUSTOM_FIELDS; i++)
			v.addElement(parseSettings(i < parts.size() ? (String) parts.elementAt(i) : ""));
		return v;
	}

	// Transitions "action:from,to,units" joined with ','.
	public static Vector parseTransitions(String s) {
		Vector v = new Vector();
		// Items are taken three at a time and a trailing incomplete triple is ignored:
		// "close:1,2,3" gives action "close" with "1", "2" and "3". A first item without ':' is
		// the whole action, and its from value is "".
		Vector p = s == null || s.length() == 0 ? new Vector() : splitString(s, ',');
		for (int i = 0; i + 2 < p.size(); i += 3) {
			String first = (String) p.elementAt(i);
			int colon = first.indexOf(':');
			v.addElement(new Transition(colon == -1 ? first : first.substring(0, colon), colon == -1 ? "" : first.substring(colon + 1),
					(String) p.elementAt(i + 1), (String) p.elementAt(i + 2)));
		}
		return v;
	}

	// Dates

	private static Date parseDate(String date, SimpleDateFormat format, boolean whole) {
		if (date == null || format == null) return null;
		// The format is cloned because a SimpleDateFormat carries parse state and is not
		// thread-safe. Lenient parsing is off, so values such as month 13 are rejected instead of
		// rolling over. When whole is true, trailing text after a valid date makes the result
		// null.
		SimpleDateFormat f = (SimpleDateFormat) format.clone();
		f.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date d = f.parse(date, pos);
		return d == null || (whole && pos.getIndex() != date.length()) ? null : d;
	}

	// Returns "" for a date that is empty or does not parse in fromFormat.
	public static String convertDate(String date, SimpleDateFormat fromFormat, SimpleDateFormat toFormat) {
		// Trailing text after the date is ignored, since whole is false; toFormat is cloned too,
		// so the caller's formatter is not used directly.
		Date d = parseDate(date, fromFormat, false);
		return d == null ? "" : ((SimpleDateFormat) toFormat.clone()).format(d);
	}

	/**
	 * Unlike convertDate, the whole text must parse.
	 */
	public static boolean checkDate(String date, SimpleDateFormat format) { return parseDate(date, format, true) != null; }

	// A blank date passes; others must parse and lie within 2000-01-01..2100-01-01.
	public static boolean isValidDate(String date, SimpleDateFormat format) {
		// Only the exact empty string counts as blank; null reaches parseDate and fails.
		if ("".equals(date)) return true;
		Date d = parseDate(date, format, true);
		return d != null && !d.before(new GregorianCalendar(2000, 0, 1).getTime()) && !d.after(new GregorianCalendar(2100, 0, 1).getTime());
	}

	public static Calendar createCalendar(String date, SimpleDateFormat format) {
		// A date that does not parse leaves the calendar at the current time instead of failing.
		Calendar c = Calendar.getInstance();
		Date d = parseDate(date, format, false);
		if (d != null) c.setTime(d);
		return c;
	}

	public static String increaseDate(String date, SimpleDateFormat format, int days) { return increaseDate(date, format, Calendar.DATE, days); }

	public static String increaseDate(String date, SimpleDateFormat format, int calendarField, int amount) {
		// Text that does not parse comes back unchanged. Otherwise the field moves by amount,
		// rolling into the next month or year where needed, so three days after the 30th of a
		// 31-day month is the 2nd of the next month.
		Date d = parseDate(date, format, false);
		if (d == null) return date;
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(calendarField, amount);
		return ((SimpleDateFormat) format.clone()).format(c.getTime());
	}

	/**
	 * Exactly 24 hours before now, not the start of the previous day.
	 */
	public static Date getYesterday() { return new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000); }

	// Files

	public static void setDataRootPath(String name, String defaultPath) {
		// Looks for name first as a system property, then as an environment variable, then falls
		// back to defaultPath. Backslashes become '/' and a trailing '/' is added, so "C:\data"
		// becomes "C:/data/" and an empty path stays "".
		String path = System.getProperty(name);
		if (path == null || path.length() == 0) path = System.getenv(name);
		if (path == null || path.length() == 0) path = null2Empty(defaultPath);
		path = path.replace('\\', '/');
		dataRootPath = path.length() == 0 || path.endsWith("/") ? path : path + "/";
	}

	public static String getDataRootPath() { return dataRootPath; }

	public static String getFilename(String path) {
		if (path == null) return "";
		// The text after the last slash of either kind: a path with no slash comes back whole, and
		// one ending in a slash gives "".
		String p = path.replace('\\', '/');
		return p.substring(p.lastIndexOf('/') + 1);
	}

	public static String getDirectory(String path) {
		if (path == null) return "";
		String p = path.replace('\\', '/');
		// The trailing '/' is kept, so "a/b.txt" gives "a/" and "b.txt" gives "".
		return p.substring(0, p.lastIndexOf('/') + 1);
	}

	public static long getFileLength(String path) { return new File(path).length(); }

	// The path below rootPath with '/' separators, or null when path is not under rootPath.
	public static String getRelativeFilepath(String rootPath, String path) {
		if (rootPath == null || path == null) return null;
		String root = rootPath.replace('\\', '/'), p = path.replace('\\', '/');
		// The '/' added to the root keeps "/data" from matching "/database/x"; under root "/data",
		// "/data/x/y" gives "x/y".
		if (!root.endsWith("/")) root += "/";
		return p.startsWith(root) ? p.substring(root.length()) : null;
	}

	public static String loadXmlFile(String path) {
		// The whole file decoded as UTF-8, or null on any read error.
		try { return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8); } catch (Exception e) { return null; }
	}

	public static boolean saveXMLFile(String path, String text) {
		// Writes UTF-8 and replaces any existing content; any write error gives false.
		try { Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8)); return true; } catch (Exception e) { return false; }
	}

	// Tags and expressions: "[spec.field]" evaluates at creation, "{spec.field}" at delivery

	public static String addTag(String text, String action, String taskSpecifier, String field) { return null2Empty(text) + createTag(action, taskSpecifier, field); }
	/**
	 * Returns the area's text with the tag inserted at the caret; the area itself is not changed.
	 */
	public static String addTag(JTextArea area, String action, String taskSpecifier, String field) { return addToCaretPosition(area, createTag(action, taskSpecifier, field)); }

	private static String createTag(String action, String taskSpecifier, String field) {
		// Action "1" gives a brace tag and any other action a bracket tag: ("1", "parent",
		// "title") gives "{parent.title}", and (null, "", "title") gives "[title]".
		String tag = (taskSpecifier == null || taskSpecifier.length() == 0 ? "" : taskSpecifier + ".") + field;
		return "1".equals(action) ? "{" + tag + "}" : "[" + tag + "]";
	}

	public static String addToCaretPosition(JTextArea area, String text) {
		String s = area.getText();
		// The caret is clamped into 0 to the length of the text before splitting.
		int pos = Math.max(0, Math.min(area.getCaretPosition(), s.length()));
		return s.substring(0, pos) + text + s.substring(pos);
	}

	public static String addExpression(String expression, String logicalOperator, String taskSpecifier, String field, String comparisonOperator, String value) {
		// A blank expression becomes just the term; otherwise the trimmed expression, the operator
		// and the term are joined by spaces: ("a=1", "and", "parent", "status", "=", "2") gives
		// "a=1 and parent.status=2".
		String term = (taskSpecifier == null || taskSpecifier.length() == 0 ? "" : taskSpecifier + ".") + field + comparisonOperator + null2Empty(value);
		return expression == null || expression.trim().length() == 0 ? term : expression.trim() + " " + logicalOperator + " " + term;
	}

	// "[spec.field]", "{spec.field}" or "spec.field" with steps this, parent, sibling, first_child and
	// last_child. Returns null when it names no attribute, and "" when a step finds no task.
	public static String evaluateTag(Task t, String tag, Unit unitTree, String currentUserId) {
		if (tag == null) return null;
		String s = tag.trim();
		// Only a matching outer pair is stripped, so "{this.title}", "[this.title]" and
		// "this.title" are read alike.
		if (s.length() > 1 && ((s.startsWith("[") && s.endsWith("]")) || (s.startsWith("{") && s.endsWith("}")))) s = s.substring(1, s.length() - 1);
		Vector steps = splitString(s, '.');
		Task target = t;
		// Every element but the last is a step from the current target. Once a step finds no task,
		// later known steps keep the target null, but an unknown step still returns null.
		// "parent.first_child.title" goes up one level and then to that task's first child.
		for (int i = 0; i < steps.size() - 1; i++) {
			String step = (String) steps.elementAt(i);
			int n = target == null ? 0 : target.getChildren().size();
			if ("this".equals(step)) continue;
			else if ("parent".equals(step)) target = target == null ? null : target.getParent();
			else if ("sibling".equals(step)) target = target == null ? null : target.getSibling();
			else if ("first_child".equals(step)) target = n == 0 ? null : target.getChildAt(0);
			else if ("last_child".equals(step)) target = n == 0 ? null : target.getChildAt(n - 1);
			else return null;
		}
		String field = (String) steps.lastElement();
		// The field is checked before the target, so an unknown field gives null even when a step
		// found no task.
		if (Task.getAttributeId(field) == null) return null;
		if (target == null) return "";
		return null2Empty(target.getAttributeValue(field, unitTree));
	}

	// Units and icons

	public static boolean isUserMemberOfUnitList(Unit unitTree, String userId, String unitList) {
		// True when some id in the list is the user id itself, or names a Worker unit whose
		// containsUser reports the user; a null tree or a null argument gives false.
		if (unitTree == null || userId == null || unitList == null) return false;
		Vector ids = unitTree.splitUnitIdList(unitList);
		for (int i = 0; i < ids.size(); i++) {
			String id = (String) ids.elementAt(i);
			Unit u = unitTree.findUnit(id);
			if (userId.equals(id) || (u instanceof Worker && ((Worker) u).containsUser(userId))) return true;
		}
		return false;
	}

	// Icon named in the properties under the task status ("0", "1", "2"), or null.
	public static String getTaskIconNameFromProperties(Task t, Properties iconProperties, String changeFlagDate) {
		// t.status is the key, so status 2 looks up the property "2"; a blank name counts as none.
		String name = iconProperties.getProperty(int2String(t.status));
		return name == null || name.trim().length() == 0 ? null : name.trim();
	}

	// red/yellow/green by status, tmpser/tmppar for templates; "_changed" when updated after changeFlagDate.
	public static String getTaskIconName(Task t, String changeFlagDate) {
		// Templates ignore status: serial 1 gives "tmpser" and any other serial "tmppar".
		// Otherwise STATUS_COMPLETED gives green, STATUS_STARTED yellow and any other status red.
		// The dates are compared as strings, so both need the same sortable form; a red task
		// updated after changeFlagDate gives "red_changed.gif".
		String name = t.isTemplate() ? (t.serial == 1 ? "tmpser" : "tmppar")
				: t.status == Task.STATUS_COMPLETED ? "green" : t.status == Task.STATUS_STARTED ? "yellow" : "red";
		boolean changed = changeFlagDate != null && changeFlagDate.length() > 0 && t.updatedDate != null && t.updatedDate.compareTo(changeFlagDate) > 0;
		return name + (changed ? "_changed" : "") + ".gif";
	}

	// Charts

	private static Vector sorted(Vector v) {
		// The passed Vector itself is sorted and returned, so the caller's vector is reordered
		// too.
		Collections.sort(v);
		return v;
	}

	// Categories are the container's y values in sorted order, series its group values; accumulated sums run along the categories.
	public static CategoryDataset createDataset(ChartDataContainer data) {
		DefaultCategoryDataset d = new DefaultCategoryDataset();
		Vector ys = sorted(data.getYValues());
		Vector groups = new Vector();
		// Groups are collected across all y values with duplicates dropped, so a group that
		// appears for only some y values still becomes a series.
		for (int i = 0; i < ys.size(); i++) {
			Vector g = data.getGroupValues((String) ys.elementAt(i));
			for (int j = 0; j < g.size(); j++) if (!groups.contains(g.elementAt(j))) groups.addElement(g.elementAt(j));
		}
		sorted(groups);
		for (int j = 0; j < groups.size(); j++) {
			String group = (String) groups.elementAt(j);
			double sum = 0;
			// For each group, sum grows across the categories in y order. Accumulated data adds
			// the running sum at every y, even where the group has no value, while plain data adds
			// only values present for that y. Values 2 and 3 at two successive y values give 2 and
			// 5 when accumulated.
			for (int i = 0; i < ys.size(); i++) {
				String y = (String) ys.elementAt(i);
				sum += data.getValue(y, group);
				if (data.isAccumulated()) d.addValue(sum, group, y);
				else if (data.getGroupValues(y).contains(group)) d.addValue(data.getValue(y, group), group, y);
			}
		}
		return d;
	}

	public static PieDataset createPieDataset(ChartDataContainer data) {
		DefaultPieDataset d = new DefaultPieDataset();
		Vector ys = sorted(data.getYValues());
		for (int i = 0; i < ys.size(); i++) {
			String y = (String) ys.elementAt(i);
			Vector groups = sorted(data.getGroupValues(y));
			for (int j = 0; j < groups.size(); j++) {
				String g = (String) groups.elementAt(j);
				// A group's values are summed over all y values by adding to its current slice
				// when it already has one: a group with 4 at one y and 6 at another gets a slice
				// of 10.
				d.setValue(g, data.getValue(y, g) + (d.getIndex(g) < 0 ? 0 : d.getValue(g).doubleValue()));
			}
		}
		return d;
	}

	public static JFreeChart createPieChart(PieDataset dataset, String title, String yAxisTitle, String xAxisTitle) {
		// The legend and tooltips are on and URLs are off.
		return ChartFactory.createPieChart(title, dataset, true, true, false);
	}

	public static JFreeChart createBarChart(CategoryDataset dataset, String title, String yAxisTitle, String xAxisTitle) {
		// ChartFactory takes the category axis label before the value axis label, so xAxisTitle
		// goes first.
		return ChartFactory.createBarChart(title, xAxisTitle, yAxisTitle, dataset, PlotOrientation.VERTICAL, true, true, false);
	}

	public static JFreeChart createAreaChart(CategoryDataset dataset, String title, String yAxisTitle, String xAxisTitle) {
		return ChartFactory.createAreaChart(title, xAxisTitle, yAxisTitle, dataset, PlotOrientation.VERTICAL, true, true, false);
	}

	public static JFreeChart createLineChart(CategoryDataset dataset, String title, String yAxisTitle, String xAxisTitle) {
		return ChartFactory.createLineChart(title, xAxisTitle, yAxisTitle, dataset, PlotOrientation.VERTICAL, true, true, false);
	}

	public static JFreeChart createTrackingGanttChart(IntervalCategoryDataset dataset, String title, String yAxisTitle, String xAxisTitle) {
		// yAxisTitle labels the task (category) axis and xAxisTitle the date axis.
		return ChartFactory.createGanttChart(title, yAxisTitle, xAxisTitle, dataset, true, true, false);
	}

	// Adds t and all tasks below it: from startedDate (else estStartedDate) through the end of
	// completedDate (else estCompletedDate). Tasks with no start date are left out.
	public static void createTasks(TaskSeries series, Task t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		Date start = parseDate("".equals(t.startedDate) ? t.estStartedDate : t.startedDate, f, false);
		Date end = parseDate("".equals(t.completedDate) ? t.estCompletedDate : t.completedDate, f, false);
		if (start != null) {
			// A missing end, or one before the start, makes a one-day bar; the added day lets the
			// bar cover the whole last day.
			if (end == null || end.before(start)) end = start;
			org.jfree.data.gantt.Task task = new org.jfree.data.gantt.Task(t.title, new SimpleTimePeriod(start, new Date(end.getTime() + 24L * 60 * 60 * 1000)));
			// Divided by 100 for the 0 to 1 fraction that JFreeChart uses.
			task.setPercentComplete(t.percentComplete() / 100.0);
			series.add(task);
		}
		// Children follow their parent depth first, so the series order follows the tree; children
		// are visited even when the parent itself was left out.
		for (int i = 0; i < t.getChildren().size(); i++) createTasks(series, t.getChildAt(i));
	}

	public static boolean saveChartAsJPEG(File file, JFreeChart chart, int width, int height) {
		// Any write error gives false.
		try { ChartUtilities.saveChartAsJPEG(file, chart, width, height); return true; } catch (Exception e) { return false; }
	}
}
