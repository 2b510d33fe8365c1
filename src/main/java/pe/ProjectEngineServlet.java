package pe;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * The Servlet-Instance used to receive and respond to HTTP-Connections. 
 * This is a simple connectionless servlet supporting GET and POST requests.
 * 
 */
public class ProjectEngineServlet extends HttpServlet {

	private String serverAddress = "127.0.0.1"; // server address
	private int serverPort = 1234; // server port

	public ProjectEngineServlet() {
		// Each servlet instance replaces the shared static server.
		ProjectEngineServer.peserver = new ProjectEngineServer(false);
	}

	/**
	 * called when the servlet is called using a GET request.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		callService(request, response);
	}

	/**
	 * called when the servlet is called using a POST request.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		callService(request, response);
	}

	/**
	 * logs the current communication
	 */
	private void flowLog(String text) {
		System.out.println(text);
	}

	/**
	 * gets the server address
	 */
	public String getServerAddress() {
		return serverAddress;
	}

	/**
	 * sets the server address to the given value
	 */
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	/**
	 * gets the server port
	 */
	public int getServerPort() {
		return serverPort;
	}

	/**
	 * sets the server port to the given value
	 */
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	/**
	 * handles the given request
	 */
	public boolean callService(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = null;
		try {
			// get the full request url (especially used to check whether we're dealing
			// with a media file or a regular PE command)
			String url = request.getRequestURL().toString();

			// get the filename which contains the full file path or the
			// name of a servlet entry
			String command = PEUtil.getFilename(url);

			// check whether we have a media file
			String mimeType = ProjectEngineServer.peserver.getMimeType(command);
			// if we have a registered filetype
			if (mimeType != null) {
				// in this case do one more check to disallow any ".." paths
				int index = isValidDirectory(url);
				// now send the media file from the data root
				if (index != -1) {
					// Example: ".../pe/icons/a.png?x=1" becomes "icons/a.png", appended to the
					// data root. A known mime type with no listed directory falls through to the
					// command path below.
					String directoryAndQuery = url.substring(index);
					Vector split = PEUtil.splitString(directoryAndQuery, '?');
					String mediaFile = PEUtil.getDataRootPath() + (String) split.elementAt(0);
					createHttpMediaResponse(mediaFile, mimeType, response);
					return true;
				}
			}

			// default to an html answer
			response.setContentType("text/html");

			String serviceResponse = "";

			// create a new request
			HTTPRequest peRequest = new HTTPRequest();

			// set the command of our own request
			peRequest.setCommand(command);

			// if we received a multipart-form add all parameters one by one
			if ("serviceAddAttachmentForm".equals(command)) {
				ProjectEngineServer.peserver.flowLog("Multipart Form");
				int length = request.getContentLength();
				// ISO-8859-1 maps every byte to one char, so the file bytes survive as text and
				// are restored exactly when re-encoded for hex.
				String commandParamString = readBody(request.getInputStream(), length, "ISO-8859-1");
				Vector commandParams = parseMultiPartParameters(commandParamString);
				// just loop through the vector to add all parameters
				for (int i = 0; i < commandParams.size(); i++) {
					KeyValue k = (KeyValue) commandParams.elementAt(i);
					String name = k.getKey();
					String value = k.getValue();
					peRequest.setParameter(name, value);
				}
			}
			// otherwise we could just go ahead and use the given
			// parameter names to build our own request
			else {
				// loop through all parameters
				Enumeration names = request.getParameterNames();
				while (names.hasMoreElements()) {
					// extract it to a useful parameter structure
					String name = (String) names.nextElement();
					String value = request.getParameter(name);
					peRequest.setParameter(name, value);
				}
			}

			// save the start time
			long startRequestTime = System.currentTimeMillis();

			String responseStr = "";

			// finalize request build and send it to the server
			serviceResponse = ProjectEngineServer.peserver.service.serviceCommand(peRequest);

			// if the service already returned an html page, send it as it was returned
			if (serviceResponse.startsWith("<html>") || serviceResponse.startsWith("<!DOCTYPE HTML")) {
				// return it to the calling server (just keep it as is)
				responseStr = serviceResponse;
			}
			// if we're having a xml response then we need to apply special processing
			else {

				// "-5" means the request was not authorized
				if (serviceResponse.equals("-5")) {
					// Only the status changes. The body is still built and sent as XML.
					response.setStatus(401);
				}

				// get the stylesheets from the request
				String stylesheet = request.getParameter("stylesheet");
				String errorStylesheet = request.getParameter("error_stylesheet");

				// now create the HTTP XML response in any case
				responseStr = createHttpXmlResponse(serviceResponse, stylesheet, errorStylesheet);
			}

			// save the finish time
			long endRequestTime = System.currentTimeMillis();

			// Covers only the service call and any transformation, not parameter parsing.
			long duration = endRequestTime - startRequestTime;

			// try to just use an excerpt of the response to be logged
			String visibleCommand = PEUtil.truncateText(responseStr, 200);

			out = response.getWriter();
			// if we didn't have an empty response
			if (responseStr != null) {
				// log the communication
				ProjectEngineServer.peserver.flowLog("Server received: " + visibleCommand + "\r\n" + "Server response ("
						+ duration + "ms):\r\n" + responseStr, false, duration);

				out.println(responseStr);
			}
			// seems like the service isn't responding
			else {
				// log the communication
				ProjectEngineServer.peserver.flowLog("Server received: " + visibleCommand + "\r\n" + "Server response ("
						+ duration + "ms):\r\n" + "<response>" + "-2" + "</response>", true, duration);

				out.println("<response>" + "-2" + "</response>");
				return false;
			}
		} catch (Throwable e) {
			ProjectEngineServer.peserver.errorLog("Lost connection with client: " + e.toString());

			// The writer exists only once it was obtained. Failures before that point send no
			// body.
			if (out != null) {
				out.println("<response>" + "-2" + "</response>");
			}
			return false;
		}

		return true;
	}

	/**
	 * creates a valid http answer with the given xml data 
	 */
	private String createHttpXmlResponse(String xml, String stylesheet, String errorStylesheet) {
		StringBuffer data = new StringBuffer();

		data.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		data.append("<response>\r\n");
		data.append(xml);
		data.append("\r\n</response>\r\n");

		// check whether the response was ok
		String stylesheetName;
		// The error stylesheet is chosen whenever the service result is not ok.
		if (PEUtil.responseOk(xml)) {
			stylesheetName = stylesheet;
		}
		// otherwise use the error_stylesheet if one is provided
		else {
			stylesheetName = errorStylesheet;
		}

		// transform the response to the expected client type
		if (stylesheetName != null && !stylesheetName.equals("")) {
			try {
				ProjectEngineServer.peserver.flowLog("Transform: " + stylesheetName);

				// the stylesheet has to be located below the data root
				if (!isInsideDataRoot(stylesheetName)) {
					// A stylesheet outside the data root returns the untransformed document.
					return data.toString();
				}

				// Encoded as UTF-8 to match the declaration written at the head of the document.
				ByteArrayInputStream input = new ByteArrayInputStream(data.toString().getBytes("UTF-8"));
				StringWriter writer = new StringWriter();
				TransformerFactory tFactory = TransformerFactory.newInstance();
				Transformer transformer = tFactory.newTransformer(new StreamSource(PEUtil.getDataRootPath()
						+ stylesheetName));
				transformer.transform(new StreamSource(input), new StreamResult(writer));

				// return it
				return writer.toString();
			} catch (Exception e) {
				// if the transformation fails just return the original one
			}
		}
		// Reached without a stylesheet or after a failed transform, and returns the result with
		// the XML declaration and response wrapper.
		return data.toString();
	}

	/**
	 * checks whether the given path relative to the data root stays inside the data root
	 */
	private static boolean isInsideDataRoot(String relativePath) throws IOException {
		String root = PEUtil.getDataRootPath();
		// An empty root makes relative paths resolve against the working directory, so that
		// directory is the base.
		File base = new File(root.length() == 0 ? "." : root).getCanonicalFile();
		// Canonical form resolves "." and ".." before the prefix test.
		File target = new File(root + relativePath).getCanonicalFile();
		String basePath = base.getPath();
		// The trailing separator stops a sibling such as /srv/data2 from passing as inside
		// /srv/data. A target equal to the root itself fails the check.
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return target.getPath().startsWith(basePath);
	}

	/**
	 * creates a valid http answer with the given media data
	 */
	private void createHttpMediaResponse(String mediaFile, String mimeType, HttpServletResponse response) {
		// determine the filesize of the media file
		int length = (int) PEUtil.getFileLength(mediaFile);

		response.setContentType(mimeType);
		response.setContentLength(length);
		BufferedOutputStream out;
		try {
			out = new BufferedOutputStream(response.getOutputStream());

			// read the file into a new buffer
			byte[] dest = new byte[length];
			// Content type and length are already set, so a failed read closes the response
			// without any body.
			if (getMediaFile(mediaFile, dest, true) == -1) {
				out.flush();
				out.close();
				return;
			}

			// write the buffer
			out.write(dest);

			out.flush();
			out.close();
		} catch (Exception e) {
			ProjectEngineServer.peserver.flowLog("Failed to get media: " + e.toString());
		}
	}

	/**
	 * gets the given media file with the given filename
	 */
	private int getMediaFile(String filename, byte[] dest, boolean useCache) {
		try {
			// tries to get the file
			if (useCache) {
				byte[] file = ProjectEngineServer.peserver.getMediaCache().getCachedFile(filename);
				// The cached copy is used only if its size matches the size just read from disk.
				// Otherwise the file is reread and the cache entry replaced.
				if (file != null && dest.length == file.length) {
					System.arraycopy(file, 0, dest, 0, file.length);
					return file.length;
				}
			}

			FileInputStream in = new FileInputStream(filename);
			int length = in.read(dest);
			in.close();

			if (useCache) {
				ProjectEngineServer.peserver.getMediaCache().addToCache(filename, dest);
			}
			return length;
		} catch (Exception e) {
			ProjectEngineServer.peserver.errorLog("Failed to get media file: " + e.toString());
			return -1;
		}
	}

	/**
	 * read the body of an HTTP-Request
	 * 
	 * @return content
	 */
	private String readBody(InputStream inStream, int length, String encoding) {
		ByteBuffer bytes = new ByteBuffer();
		try {
			// just go on reading bytes
			for (int i = 0; i < length; i++) {
				int nextChar = inStream.read();
				bytes.addByte((byte) nextChar);
			}

			// now get the byte array
			byte[] b = bytes.getByteArray();
			return new String(b, encoding);
		} catch (Exception e) {
			// Any read failure yields an empty string, so every multipart parameter comes out
			// null.
			return "";
		}
	}

	/**
	 * parse the multipart form data
	 */
	private Vector parseMultiPartParameters(String param) {
		// vector to hold the parameters which should be passed to the server
		Vector p = new Vector();

		// get the session id
		String session = getMultiPartProperty(param, "session");
		KeyValue commandParameter = new KeyValue("session", session);
		p.add(commandParameter);

		// get the first parameter
		String param1 = getMultiPartProperty(param, "param1");
		commandParameter = new KeyValue("param1", param1);
		p.add(commandParameter);

		// get the second parameter
		String param2 = getMultiPartProperty(param, "param2");
		commandParameter = new KeyValue("param2", param2);
		p.add(commandParameter);

		// get the filename
		String filename = getMultiPartFilename(param);
		commandParameter = new KeyValue("filename", filename);
		p.add(commandParameter);

		// get the body
		String body = getMultiPartBody(param);
		// session, param1, param2 and filename are always added, possibly as null. The body is
		// added only when found.
		if (body != null) {
			try {
				// encode the body into a hex string as the read in method assumes
				// hex string parameters to convert it back to a byte stream later
				String hexBody = PEUtil.toHexString(body.getBytes("ISO-8859-1"));
				commandParameter = new KeyValue("body", hexBody);
				p.add(commandParameter);
			} catch (Exception e1) {
				// if the body can't be encoded it is left out
			}
		}

		// finally return the vector containing all parameters
		return p;
	}

	/**
	 * parse the property of the multipart form
	 */
	private String getMultiPartProperty(String body, String name) {
		int index = body.indexOf("name=\"" + name + "\"");
		if (index == -1) {
			return null;
		}
		// The offset 11 is the six characters of name=" plus the closing quote plus the CRLF CRLF
		// that ends the part header. For "session" the value starts 18 characters after the match
		// and runs to the next CRLF, so a part with an extra header line or a multi-line value is
		// read wrongly.
		int startIndex = index + 11 + name.length();
		int endIndex = body.indexOf("\r\n", startIndex);
		if (endIndex == -1) {
			return null;
		}
		String value = body.substring(startIndex, endIndex);
		return value;
	}

	/**
	 * parse the filename of the multipart form
	 */
	private String getMultiPartFilename(String body) {
		int index = body.indexOf("filename=\"");
		if (index == -1) {
			return null;
		}
		// 10 is the length of filename=" so the value starts right after the opening quote.
		int startIndex = index + 10;
		int endIndex = body.indexOf("\"", startIndex);
		if (endIndex == -1) {
			return null;
		}
		String value = body.substring(startIndex, endIndex);
		return value;
	}

	/**
	 * parse the body of the multipart form
	 */
	private String getMultiPartBody(String body) {
		// The file content is only found in a part named "filename", and starts after the first
		// blank line following that header.
		int index = body.indexOf("name=\"filename\"");
		if (index == -1) {
			return null;
		}
		int startIndex = body.indexOf("\r\n\r\n", index);
		if (startIndex == -1) {
			return null;
		}
		startIndex += 4;
		// The last CRLF ends the closing boundary line. Searching again from two characters before
		// it finds the CRLF in front of that boundary, so the content excludes both. Example:
		// "...DATA\r\n--b--\r\n" yields "...DATA".
		int endIndex = body.lastIndexOf("\r\n");
		if (endIndex == -1) {
			return null;
		}
		endIndex = body.lastIndexOf("\r\n", endIndex - 2);
		if (endIndex == -1) {
			return null;
		}
		String value = body.substring(startIndex, endIndex);
		return value;
	}

	/**
	 * checks whether a file move up ("..") is done, and the command is invalid;
	 * otherwise returns the index of the first known directory, or -1 if none is found
	 */
	public static int isValidDirectory(String command) {
		String[] directories = { "attachments", "forms", "help", "webicons", "icons", "stylesheets" };
		// Any "..", even inside a file name such as "a..b.png", rejects the request.
		if (command.indexOf("..") != -1) {
			return -1;
		}
		for (int i = 0; i < directories.length; i++) {
			// The first directory in list order wins, and it may match anywhere in the URL.
			// "webicons" must come before "icons", or ".../webicons/a.png" would yield the index
			// of "icons/a.png".
			int index = command.indexOf(directories[i] + "/");
			if (index != -1) {
				return index;
			}
		}
		return -1;
	}
}
