/*
 * Tests the standalone backup, the task processor, the XML editor and the servlet against the
 * shared test server. Programs that open a window are created by withoutWindow, which skips their
 * constructors, and are then initialised through initServer. setRoot changes the data root
 * process-wide through a system property, so each test puts back the test server's root in
 * finally. programRoot gives a program a temporary root that holds its shipped settings file with
 * the port changed to the test server's.
 */
package pe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

/** The backup, the task processor and the servlet (with the jwo example form) against the test server. */
public class ProgramsTest {

	@Test
	public void backupStoresTheServersData() throws Exception {
		Path root = programRoot("backup", "settings/backup.properties");
		Files.createDirectories(root.resolve("xml"));
		// The weekday directory is created first, and the test expects the backup to write into
		// it.
		Path day = Files.createDirectories(root.resolve("backup/" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK)));
		ProjectEngineBackup backup = withoutWindow(ProjectEngineBackup.class);
		try {
			setRoot(root.toString());
			assertTrue(backup.initServer());
			assertTrue(backup.saveXMLFiles(true));
		}
		finally {
			setRoot(TestServer.root.toString());
		}
		// The titles and names come from the test server's data, which shows the backup fetched
		// them through the port in its settings.
		assertTrue(read(day.resolve("task_tree.xml")).contains("title=\"Projects\""));
		assertTrue(read(day.resolve("users.xml")).contains("name=\"Administrator\""));
		assertTrue(read(day.resolve("priorities.xml")).contains("priority=\"High\""));
		for (String name : new String[] { "history_list", "reports", "messages" }) {
			assertTrue(name, Files.exists(day.resolve(name + ".xml")));
		}
	}

	@Test
	public void taskProcessorRunsTheCommandOfItsTaskAndCompletesIt() throws Exception {
		Path root = programRoot("task_processor", "settings/task_processor.properties");
		Task task = new Task(PEUtil.createGUID());
		task.title = "Echo";
		// A command that ends before its first look: its output is still waited for.
		task.goalDescr = "command \"echo processed\"";
		task.assignedTo = "1";
		// The task is added under root "0" on the test server, where the processor finds it.
		assertTrue(PEUtil.responseOk(TestServer.call("1", "admin", "insertTask", "0", task.toXML(false).toString())));
		TaskProcessor processor = withoutWindow(TaskProcessor.class);
		try {
			setRoot(root.toString());
			assertTrue(processor.initServer());
			processor.process();
		}
		finally {
			setRoot(TestServer.root.toString());
		}
		Task done = new Task(TestServer.call("1", "admin", "getTask", task.id), false);
		// The task is deleted before the asserts, so a failing assert leaves nothing behind on the
		// shared server.
		TestServer.call("1", "admin", "deleteTask", task.id);
		assertEquals(Task.STATUS_COMPLETED, done.status);
		assertEquals("processed", done.resultDescr.trim());
	}

	@Test
	public void taskProcessorCommandPastItsTimeoutFails() throws Exception {
		CommandCall call = new CommandCall(new StringBuffer(), new StringBuffer());
		call.setTimeout(0);
		// With a timeout of 0, even a short sleep is expected to return a nonzero result.
		assertNotEquals(0, call.call("sleep 5"));
	}

	@Test
	public void servletAnswersServicesIconsAndTheJwoForm() throws Exception {
		TestServer.client();
		ProjectEngineServer server = ProjectEngineServer.peserver;
		// Port 0 lets the system pick a free port, and getPort reads back the one in use.
		Server jetty = ServletLauncher.start(0);
		// the servlet loads its own copy of the server; the socket server of the other tests keeps answering
		ProjectEngineServer.peserver = server;
		try {
			String url = "http://localhost:" + ServletLauncher.getPort(jetty) + "/";
			assertTrue(get(url + "getPriorities?user_id=1&password=admin").contains("priority=\"High\""));
			// Checks the exact XML prolog with its CRLF line ending.
			assertTrue(get(url + "getUsers?user_id=1&password=admin").startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<response>"));
			HttpURLConnection icon = (HttpURLConnection) new URL(url + "webicons/task.png").openConnection();
			assertEquals("image/png", icon.getContentType());
			try (InputStream in = icon.getInputStream()) {
				assertArrayEquals(Files.readAllBytes(Paths.get("data/server/webicons/task.png")), in.readAllBytes());
			}
			String html = jwo.FormExample.createForm(url, "1", "admin").toHtml();
			// Takes the href that ends at the Priorities link and turns "&amp;" back into "&" so
			// the URL can be fetched.
			String link = html.substring(html.indexOf("href=\"") + 6, html.indexOf("\">Priorities</a>")).replace("&amp;", "&");
			assertTrue(get(link).contains("priority=\"High\""));
			// "&#39;" is the HTML-escaped apostrophe around the service URL.
			assertTrue(html.contains("executeEvent(&#39;" + url + "getTask&#39;"));
		}
		finally {
			jetty.stop();
		}
	}

	@Test
	public void xmlEditorSavesAValidFileAndValidationFindsABrokenOne() throws Exception {
		Path file = Files.createTempFile("edited", ".xml");
		Files.write(file, "<a x=\"1\"/>".getBytes());
		XmlEditor editor = withoutWindow(XmlEditor.class);
		// replace changes every "1" in the text; here the only one is the attribute value.
		assertTrue(editor.saveXMLFile(file.toString(), editor.loadXMLFile(file.toString()).replace("1", "2")));
		assertEquals("<a x=\"2\"/>", read(file));
		// The element is left unclosed, and validation is expected to return a non-null error.
		Files.write(file, "<a x=\"2\">".getBytes());
		assertNotNull(new XMLContainer().validateXMLFile(file.toString()));
	}

	// the programs open their window in the constructor: make one without it, as a headless run must
	static <T> T withoutWindow(Class<T> c) throws Exception {
		// allocateInstance builds the object without running any constructor, so every field
		// starts at its default value (null, 0, false).
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object unsafe = f.get(null);
		return c.cast(unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, c));
	}

	// a copy of the program's shipped settings, pointing at the test server
	static Path programRoot(String program, String settings) throws Exception {
		TestServer.client();
		Path root = Files.createTempDirectory("pe-" + program);
		Path file = Files.createDirectories(root.resolve("settings")).resolve(Paths.get(settings).getFileName());
		String text = read(Paths.get("data", program, settings));
		// Only the shipped port 1234 is replaced, so the other settings stay as shipped.
		Files.write(file, text.replace("port_number=1234", "port_number=" + TestServer.client.getServerPort()).getBytes());
		return root;
	}

	static void setRoot(String path) {
		System.setProperty("PE_TEST_DATA", path);
		// Reads the root from the system property just set.
		PEUtil.setDataRootPath("PE_TEST_DATA", "");
	}

	static String read(Path p) throws Exception {
		return new String(Files.readAllBytes(p), "UTF-8");
	}

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
