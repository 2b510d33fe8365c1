package pe;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * A <code>ServiceThread</code> provides a thread to respond to requests from clients.
 */
public class ServiceThread extends Thread {

	/**
	 * One socket per thread; executeService closes it on every path.
	 */
	private Socket socket = null;
	private BufferedOutputStream bufferedOutStream = null;
	private PrintStream outStream = null;
	private ProjectEngineServer peserver;
	/**
	 * Shared by all instances. The pattern has no zone letters, so callers append " GMT"
	 * themselves, and Locale.ENGLISH keeps day and month names in English whatever the default
	 * locale.
	 */
	private static SimpleDateFormat httpDateTime = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);

	static {
		/* HTTP dates are always given in GMT */
		httpDateTime.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	ServiceThread(Socket socket, ProjectEngineServer peserver) {
		super();
		this.socket = socket;
		this.peserver = peserver;
	}

	@Override
	public void run() {
		executeService();
	}

	/**
	 * Read the command from the client and return an XML response.
	 */
	public void executeService() {

		// The PrintStream wraps the same buffered stream that media responses write to, so text
		// and binary output share one buffer. Autoflush is off, so nothing reaches the client
		// until an explicit flush.
		try {
			bufferedOutStream = new BufferedOutputStream(socket.getOutputStream());
			outStream = new PrintStream(bufferedOutStream, false, "UTF-8");
		} 
		catch (InterruptedIOException e) {
			peserver.errorLog("InterruptedIO Exception: " + e.toString());
			closeConnection();
			return;
		}
		catch (SocketException e) {
			peserver.errorLog("Socket Exception: " + e.toString());
			closeConnection();
			return;
		} 
		catch (Throwable e) {
			peserver.errorLog("Failed to accept socket: " + e.toString());
			closeConnection();
			return;
		}

		try {
			String response = "";
			String responseCode = "200 OK";
			HTTPRequest request = new HTTPRequest();

			/* read request from client */
			boolean readSuccess = request.readRequest(socket);
			if (!readSuccess) {
				peserver.errorLog("Failed to read request");
				closeConnection();
				return;
			}

			/* parse http request */
			String commandString = request.getCommandString();
			String command = request.getCommand();

			/* request a plain file */
			String mimeType = peserver.getMimeType(command);
			// A non-null MIME type means the command names a file by its extension. Only commands
			// with no '.' at all reach the service branch, so a dotted name of unknown type gets
			// 415.
			if (mimeType != null) {
				if (isValidDirectory(command) || isValidFile(command)) {
					// Attachments need credentials even after passing the directory check; the
					// other allowed folders are served without them.
					if (command.startsWith(peserver.service.getAttachmentDirectory())) {
						Credentials credentials = peserver.service.getCredentials(request);
						boolean isAuthenticated = credentials.isAuthenticated();

						if (!isAuthenticated) {
							peserver.flowLog("Incorrect password");
							String stylesheet = request.getParameter("stylesheet");
							String errorStylesheet = request.getParameter("error_stylesheet");
							// Unlike the 404 branch, this falls back to the default error
							// stylesheet when none is given.
							if (errorStylesheet == null || "".equals(errorStylesheet)) {
								errorStylesheet = "stylesheets/error.xsl";
							}
							responseCode = "401 UNAUTHORIZED";
							response = createHttpXmlResponse("-5", stylesheet, errorStylesheet, responseCode);
							outStream.print(response);
							outStream.flush();
						}
						else {
							// if the requested attachment file is empty or missing, serve the file
							// with the same name (without its id) from the attachment directory instead
							
							int fileLength = (int) getFileLength(command);
							// File.length gives 0 for a missing file, so this covers both empty
							// and absent files.
							if (fileLength < 1) {
								String filenameNoId = PEUtil.getFilename(command);
								String filePath = peserver.service.getAttachmentDirectory() + "/" + filenameNoId;
								createHttpMediaResponse(filePath, mimeType, bufferedOutStream, false);
							}
							else {
								createHttpMediaResponse(command, mimeType, bufferedOutStream, false);
							}
							bufferedOutStream.flush();
						}
					} 
					else {
						// isCachedFolder only decides the Last-Modified header; file bytes go
						// through the media cache in either case.
						createHttpMediaResponse(command, mimeType, bufferedOutStream, isCachedFolder(command));
						bufferedOutStream.flush();
					}
				}
				else {
					peserver.flowLog("Invalid directory: " + command);
					String stylesheet = request.getParameter("stylesheet");
					String errorStylesheet = request.getParameter("error_stylesheet");
					responseCode = "404 Not Found";
					response = createHttpXmlResponse("-31", stylesheet, errorStylesheet, responseCode);
					outStream.print(response);
					outStream.flush();
				}
			}

			/* request a service command */
			else if (command.indexOf('.') == -1) {
				long startRequestTime = System.currentTimeMillis();
				String serviceResponse = "";
				// With a remote server set, the raw command string is forwarded instead of the
				// parsed request.
				if (peserver.getRemoteServer() != null) {
					serviceResponse = peserver.getRemoteServer().offLineCallService(commandString);
				}
				else {
					serviceResponse = peserver.service.serviceCommand(request);
				}

				// Service output that is already HTML is sent unchanged with 200; anything else is
				// wrapped in a response element.
				if (serviceResponse.startsWith("<html>") || serviceResponse.startsWith("<!DOCTYPE HTML")) {
					response = createHttpResponse(serviceResponse, "text/html; charset=UTF-8");
				}
				else {
					// The bare code -5 maps to 401, which also adds a WWW-Authenticate header so
					// browsers prompt for credentials.
					if (serviceResponse.equals("-5")) {
						responseCode = "401 UNAUTHORIZED";
					}
					String stylesheet = request.getParameter("stylesheet");
					String errorStylesheet = request.getParameter("error_stylesheet");
					response = createHttpXmlResponse(serviceResponse, stylesheet, errorStylesheet, responseCode);
				}
				long endRequestTime = System.currentTimeMillis();
				long duration = endRequestTime - startRequestTime;

				String visibleCommand = PEUtil.truncateText(commandString, 200);
				// createHttpResponse gives null only when UTF-8 encoding fails; the client then
				// gets a bare -2 with no HTTP headers.
				if (response == null) {
					peserver.flowLog("Server received: " + visibleCommand + "\r\n" 
							+ "Server response (" + duration + "ms):\r\n"
							+ "<response>-2</response>", true, duration);
					outStream.println("<response>-2</response>");
				}
				else {
					peserver.flowLog("Server received: " + visibleCommand + "\r\n" 
							+ "Server response (" + duration + "ms):\r\n" + response, false, duration);
					outStream.print(response);
				}
				outStream.flush();
			}

			/* some other unknown MIME type */
			else {
				peserver.flowLog("Unknown MIME type");
				String stylesheet = request.getParameter("stylesheet");
				String errorStylesheet = request.getParameter("error_stylesheet");
				responseCode = "415 Unsupported Media Type";
				response = createHttpXmlResponse("-46", stylesheet, errorStylesheet, responseCode);
				outStream.print(response);
				outStream.flush();
				// The finally block still closes the connection after this return.
				return;
			}
		} 
		catch (Throwable e) {
			// outStream is non-null here, because a failure while setting up the streams returns
			// before this try.
			peserver.errorLog("Lost connection with client: " + e.toString());
			outStream.println("<response>-2</response>");
			outStream.flush();
			return;
		} 
		finally {
			// Runs on every exit from the try, including the early returns above.
			closeConnection();
		}
	}

	/**
	 * Closing the PrintStream also closes the stream it wraps. Nulling each field makes repeated
	 * calls harmless, and errors while closing are ignored.
	 */
	public void closeConnection() {
		try {
			if (outStream != null) {
				outStream.close();
				outStream = null;
			}
			if (bufferedOutStream != null) {
				bufferedOutStream.close();
				bufferedOutStream = null;
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} 
		catch (Exception e) {
		}
	}

	/**
	 * Allows a command that begins with one of the listed folder names. Any "..", even inside a
	 * file name, rejects it.
	 */
	public static boolean isValidDirectory(String command) {

		/* directories that are allowed to be served */
		String[] directories = { "attachments", "forms", "help", "webicons", "stylesheets" };

		/* make sure that directory does not try to go up a level - a security risk */
		if (command.indexOf("..") != -1) {
			return false;
		}

		boolean valid = false;
		for (int i = 0; i < directories.length; i++) {
			if (command.startsWith(directories[i])) {
				valid = true;
				break;
			}
		}
		return valid;
	}

	/**
	 * The only names allowed outside the listed folders.
	 */
	public static boolean isValidFile(String filename) {

		/* files that are allowed to be served */
		String[] files = { "favicon.ico", "icon.ico" };

		/* make sure that file does not try to go up a level - a security risk */
		if (filename.indexOf("..") != -1) {
			return false;
		}

		boolean valid = false;
		for (int i = 0; i < files.length; i++) {
			if (filename.startsWith(files[i])) {
				valid = true;
				break;
			}
		}
		return valid;
	}

	/**
	 * A subset of the served folders; attachments and stylesheets are not in it.
	 */
	public static boolean isCachedFolder(String command) {

		/* only folders that are cached on client */
		String[] directories = { "forms", "help", "webicons" };

		boolean valid = false;
		for (int i = 0; i < directories.length; i++) {
			if (command.startsWith(directories[i])) {
				valid = true;
				break;
			}
		}
		return valid;
	}

	/**
	 * Create an HTTP response with an XML body.
	 * @param xml the XML string that is the body of the response.
	 * @param stylesheet the path to the XSL stylesheet file.
	 * @param errorStylesheet if the response is an error, then use this alternate stylesheet.
	 * @param responseCode HTTP response code.
	 * @return the HTTP response.
	 */
	private String createHttpXmlResponse(String xml, String stylesheet, String errorStylesheet, String responseCode) {
		StringBuffer data = new StringBuffer();

		data.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		data.append("<response>\r\n");

		/* add xml */
		data.append(xml);

		data.append("\r\n</response>\r\n");

		String stylesheetName;

		/* response ok, so use specified stylesheet if there is one for this command */
		if (PEUtil.responseOk(xml)) {
			stylesheetName = stylesheet;
		}

		/* response has error, so use alternate stylesheet */
		else {
			stylesheetName = errorStylesheet;
		}

		// No stylesheet for the chosen outcome means the raw XML is sent as text/xml.
		if (stylesheetName == null || stylesheetName.equals("")) {
			return createHttpResponse(data.toString(), "text/xml; charset=UTF-8", responseCode);
		} 
		else if (!isInsideDataRoot(stylesheetName)) {
			peserver.errorLog("Invalid stylesheet path: " + stylesheetName);
			return createHttpResponse(data.toString(), "text/xml; charset=UTF-8", responseCode);
		}
		else {
			try {
				/* transform to StreamSource object containing original xml */
				ByteArrayInputStream in = new ByteArrayInputStream(data.toString().getBytes("UTF-8"));

				/* hold result of transform */
				StringWriter writer = new StringWriter();

				/* create stylesheet transformer */
				TransformerFactory tFactory = TransformerFactory.newInstance();
				// The data root is joined directly with the name, the same way isInsideDataRoot
				// resolved it.
				Transformer transformer = tFactory.newTransformer(new StreamSource(PEUtil.getDataRootPath() + stylesheetName));

				transformer.transform(new StreamSource(in), new StreamResult(writer));

				// A transformed body is sent as HTML. Any transform failure falls back to the raw
				// XML with the same status code.
				return createHttpResponse(writer.toString(), "text/html; charset=UTF-8", responseCode);
			} 
			catch (Exception e) {
				peserver.errorLog("Failed to transform xml: " + e.toString());
				return createHttpResponse(data.toString(), "text/xml; charset=UTF-8", responseCode);
			} 
		}
	}

	/**
	 * @param name a path relative to the data root.
	 * @return true if the path resolves to a location inside the data root.
	 */
	private static boolean isInsideDataRoot(String name) {
		try {
			String root = PEUtil.getDataRootPath();
			// Appending "." lets getCanonicalPath resolve the root itself. The trailing separator
			// stops a sibling such as "/data2/x" from matching a root of "/data".
			String base = new File(root + ".").getCanonicalPath();
			String target = new File(root + name).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Create an HTTP response with a string body.
	 * @param data a string of text to send to client in body of HTTP response
	 * @param contentType the HTTP header content type value
	 * @return the HTTP response.
	 */
	private String createHttpResponse(String data, String contentType) {
		return createHttpResponse(data, contentType, "200 OK");
	}

	/**
	 * Create an HTTP response with a string body.
	 * @param data a string of text to send to client in body of HTTP response
	 * @param contentType the HTTP header content type value
	 * @param responseCode HTTP response code.
	 * @return the HTTP response.
	 */
	private String createHttpResponse(String data, String contentType, String responseCode) {
		StringBuffer http = new StringBuffer();
		byte[] dataBytes;
		
		try {
			// Returns null if encoding fails; the service branch of executeService checks for
			// that.
			dataBytes = data.getBytes("UTF-8");
		} 
		catch (Exception e) {
			return null;
		}

		/* HTTP response line - never contains the text "HTTP/1.0 " */
		http.append("HTTP/1.1 ");
		http.append(responseCode);
		http.append("\r\n");

		/* current date/time in GMT */
		http.append("Date: ");
		http.append(createHTTPDateString());
		http.append("\r\n");

		/* server name */
		http.append("Server: Project Engine Server");
		http.append("\r\n");
		
		/* if access denied, instruct web browser to ask for credentials */
		if (responseCode.startsWith("401")) {
			http.append("WWW-Authenticate: Basic realm=\"Project Engine Service\"");
			http.append("\r\n");
		}

		/* checksum */
		http.append("ETag: ");
		http.append(PEUtil.createChecksum(dataBytes));
		http.append("\r\n");

		/* length of data sent to client */
		http.append("Content-Length: ");
		// Counts encoded bytes, not characters: "é" is one char but two UTF-8 bytes.
		http.append(dataBytes.length);
		http.append("\r\n");

		/* MIME type of data sent to client */
		http.append("Content-Type: ");
		http.append(contentType);
		http.append("\r\n");

		/* add blank line to indicate end of HTTP header */
		http.append("\r\n");

		/* add data to HTTP response */
		http.append(data);

		return http.toString();
	}

	/**
	 * @return GMT date/time string
	 */
	private String createHTTPDateString() {
		String httpDateString;
		synchronized (httpDateTime) {
			httpDateString = httpDateTime.format(new Date());
		}
		return httpDateString + " GMT";
	}

	/**
	 * @return GMT date/time string 24 hours before present time.
	 */
	private String createHTTPDateYesterdayString() {
		String httpDateString;
		synchronized (httpDateTime) {
			httpDateString = httpDateTime.format(PEUtil.getYesterday());
		}
		return httpDateString + " GMT";
	}

	/**
	 * Writes the headers and then the body to out; the caller flushes. Exceptions are dropped, so
	 * a failure may leave nothing written.
	 */
	private void createHttpMediaResponse(String mediaFile, String mimeType, BufferedOutputStream out, boolean useCache) {
		try {
			int length = (int) getFileLength(mediaFile);

			byte[] dest = null;
			// A zero-length file is not read, so dest stays null and the reply is 200 with an
			// empty body.
			if (length > 0) {
				dest = new byte[length];
				length = getMediaFile(mediaFile, dest, useCache);
			}

			StringBuffer http = new StringBuffer();

			/* status line depends on whether the file could be read */
			if (length < 0) {
				http.append("HTTP/1.1 404 Not Found\r\n");
			}
			else {
				http.append("HTTP/1.1 200 OK\r\n");
			}

			/* current date/time in GMT */
			http.append("Date: ");
			http.append(createHTTPDateString());
			http.append("\r\n");

			if (useCache) {
				/* yesterday's date/time in GMT */
				http.append("Last-Modified: ");
				http.append(createHTTPDateYesterdayString());
				http.append("\r\n");
			}

			/* server name */
			http.append("Server: Project Engine Server");
			http.append("\r\n");

			/* checksum */
			http.append("ETag: ");
			http.append(PEUtil.createChecksum(dest));
			http.append("\r\n");

			/* length of content */
			http.append("Content-Length: ");
			if (length < 0) {
				http.append("0");
			}
			else {
				http.append(length);
			}
			http.append("\r\n");

			/* MIME Type of data sent to client */
			http.append("Content-Type: ");
			http.append(mimeType);

			/* add blank line to indicate end of HTTP header */
			http.append("\r\n\r\n");

			out.write(http.toString().getBytes());

			/* add image bytes to HTTP response */
			if (length > 0 && dest != null) {
				out.write(dest, 0, length);
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Load a media file into a byte array.
	 * @param filename the name of the media file.
	 * @param dest the destination byte array for the file data, sized to the length of the file.
	 * @param useCache use the media cache.
	 * @return the length of the data read, or -1 on failure.
	 */
	private int getMediaFile(String filename, byte[] dest, boolean useCache) {
		// useCache here selects the media cache, not the Last-Modified header.
		try {
			if (useCache) {
				byte[] file = peserver.getMediaCache().getCachedFile(filename);
				if (file != null) {
					// A cached copy is used only when its size matches the current file length.
					// Otherwise the file is read from disk again and added to the cache.
					if (dest.length == file.length) {
						System.arraycopy(file, 0, dest, 0, file.length);
						return file.length;
					}
				}
			}

			FileInputStream in = new FileInputStream(PEUtil.getDataRootPath() + filename);
			int length = in.read(dest);
			in.close();
			if (useCache) {
				peserver.flowLog("Add media to cache: " + filename);
				peserver.getMediaCache().addToCache(filename, dest);
			}
			return length;
		} 
		catch (Exception e) {
			peserver.errorLog("Failed to get media file: " + e.toString());
			return -1;
		}
	}

	/**
	 * Return the length of the media file
	 * @param filename media file filename
	 * @return the length of file in bytes, or 0 if the file does not exist.
	 */
	private long getFileLength(String filename) {
		File file = new File(PEUtil.getDataRootPath() + filename);
		if (file == null)
			return -1;
		return (int) file.length();
	}
}
