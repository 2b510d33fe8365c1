package pe;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A service command and its parameters. As a string it is "command?name=value&name=value", with
 * names and values URL-encoded in UTF-8, so the string is plain ASCII and fits on one log line.
 */
public class HTTPRequest {
	private String command = "";
	private Vector names = new Vector();
	private Hashtable parameters = new Hashtable();

	public void setCommand(String command) {
		this.command = command;
	}

	public String getCommand() {
		return command;
	}

	public void addParameter(String name, String value) {
		setParameter(name, value);
	}

	/**
	 * A null value removes the parameter.
	 */
	public void setParameter(String name, String value) {
		if (value == null) {
			names.remove(name);
			parameters.remove(name);
			return;
		}
		if (!parameters.containsKey(name)) names.add(name);
		parameters.put(name, value);
	}

	/**
	 * @return the value, or null if the request has no such parameter.
	 */
	public String getParameter(String name) {
		return (String) parameters.get(name);
	}

	/**
	 * @return the parameters as an URL query, without the '?'.
	 */
	public String getCommandParamString() {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.elementAt(i);
			if (i > 0) s.append('&');
			s.append(PEUtil.encode(name));
			s.append('=');
			s.append(PEUtil.encode((String) parameters.get(name)));
		}
		return s.toString();
	}

	public String getCommandString() {
		// '/' is kept so that a file path stays a path
		String path = PEUtil.encode(command).replace("%2F", "/").replace("+", "%20");
		if (names.size() == 0) return path;
		return path + "?" + getCommandParamString();
	}

	/**
	 * Reads a string made by getCommandString, with or without a leading '/'.
	 */
	public void readRequest(String commandString) {
		if (commandString.startsWith("/")) commandString = commandString.substring(1);
		String query = null;
		int i = commandString.indexOf('?');
		if (i != -1) {
			query = commandString.substring(i + 1);
			commandString = commandString.substring(0, i);
		}
		// '+' is a space only in a query, not in a path
		command = decode(commandString.replace("+", "%2B"));
		if (query != null) readParameters(query);
	}

	/**
	 * Reads an HTTP GET or POST: the command is the path after '/', the parameters come from the
	 * query and from a form body of Content-Length bytes. Basic authorization gives user_id and
	 * password when the request has no user_id.
	 * @return false if no request could be read.
	 */
	public boolean readRequest(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String requestLine = readLine(in);
			if (requestLine == null) return false;
			String[] parts = requestLine.split(" ");
			if (parts.length < 2) return false;

			int contentLength = 0;
			String authorization = null;
			String line;
			while ((line = readLine(in)) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon == -1) continue;
				String header = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				if (header.equalsIgnoreCase("Content-Length")) {
					contentLength = Integer.parseInt(value);
				}
				else if (header.equalsIgnoreCase("Authorization")) {
					authorization = value;
				}
			}

			readRequest(parts[1]);
			if (contentLength > 0) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int length = 0;
				while (length < contentLength) {
					int n = in.read(buffer, 0, Math.min(buffer.length, contentLength - length));
					if (n < 0) return false;
					body.write(buffer, 0, n);
					length += n;
				}
				readParameters(body.toString("UTF-8"));
			}

			if (authorization != null && authorization.startsWith("Basic ") && getParameter("user_id") == null) {
				String userPassword = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), "UTF-8");
				int colon = userPassword.indexOf(':');
				if (colon != -1) {
					setParameter("user_id", userPassword.substring(0, colon));
					setParameter("password", userPassword.substring(colon + 1));
				}
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * An HTTP GET for a path and query ("/command?query") without the blank line that ends it:
	 * the caller sends it with println.
	 * @return the request, or null if there is no path.
	 */
	public static String createRequest(String file) {
		if (file == null || "".equals(file)) return null;
		if (!file.startsWith("/")) file = "/" + file;
		return "GET " + file + " HTTP/1.0\r\nUser-Agent: Project Engine Client\r\n";
	}

	private void readParameters(String query) {
		int start = 0;
		while (start <= query.length()) {
			int end = query.indexOf('&', start);
			if (end == -1) end = query.length();
			String pair = query.substring(start, end);
			start = end + 1;
			if (pair.length() == 0) continue;
			int i = pair.indexOf('=');
			if (i == -1) {
				setParameter(decode(pair), "");
			}
			else {
				setParameter(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
			}
		}
	}

	/**
	 * Reads one line of bytes ending in LF, without the line end.
	 * @return the line, or null at the end of the stream.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			line.write(c);
		}
		if (c == -1 && line.size() == 0) return null;
		String s = line.toString("UTF-8");
		if (s.endsWith("\r")) s = s.substring(0, s.length() - 1);
		return s;
	}

	/**
	 * Malformed escapes, as a browser may send, leave the text as it is.
	 */
	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		}
		catch (Exception e) {
			return s;
		}
	}
}
