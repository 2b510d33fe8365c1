package pe;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server on a copy of data/server, as the README's start command does, and calls it
 * through Client over HTTP.
 */
public class ServerTest {
	static Path root;
	static Client client;

	@BeforeClass
	public static void startServer() throws Exception {
		root = Files.createTempDirectory("pe-server");
		try (Stream<Path> files = Files.walk(Paths.get("data/server"))) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, root.resolve(Paths.get("data/server").relativize(p).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Path properties = root.resolve("settings/server.properties");
		Files.write(properties, new String(Files.readAllBytes(properties)).replace("port_number=1234", "port_number=" + port).getBytes());
		System.setProperty("PROJECT_ENGINE_SERVER_DATA", root.toString());
		ProjectEngineServer.startServer();
		client = new Client(false);
		client.setServerAddress("localhost");
		client.setServerPort(port);
		client.setOnLine(true);
	}

	static String call(String userId, String password, String service, String... params) {
		client.setPassword(userId, password);
		switch (params.length) {
			case 0: return client.callService(service);
			case 1: return client.callService(service, params[0]);
			default: return client.callService(service, params[0], params[1]);
		}
	}

	@Test
	public void answersFromTheDataFolder() {
		assertEquals("0", call("1", "admin", "checkPassword"));
		assertEquals("-5", call("1", "wrong", "checkPassword"));
		assertEquals("-5", call("99", "admin", "checkPassword"));
		assertTrue(call("1", "admin", "getUsers").contains("name=\"Administrator\""));
		assertEquals("1", call("1", "admin", "getUserIdFromName", "Administrator"));
		assertTrue(call("1", "admin", "getPriorities").contains("priority=\"Normal\""));
		assertEquals("-3", call("1", "admin", "noSuchService"));
	}

	@Test
	public void changedPasswordHoldsAfterRestart() throws Exception {
		assertEquals("-5", call("1", "wrong", "changePassword", "wrong", "x"));
		assertEquals("0", call("1", "admin", "changePassword", "admin", "new pass&=é"));
		assertEquals("-5", call("1", "admin", "checkPassword"));
		assertEquals("0", call("1", "new pass&=é", "checkPassword"));

		// A restart after a crash replays the action log.
		ProjectEngineServer restarted = new ProjectEngineServer(false);
		assertEquals("-5", checkPassword(restarted, "new pass&=é"));
		restarted.syncServices("logs/actionlog.txt");
		assertEquals("0", checkPassword(restarted, "new pass&=é"));
		assertEquals(0, new File(root.toFile(), "logs/actionlog.txt").length());

		// A save writes the change to the files, which the next start reads.
		restarted.service.saveXMLFiles(true);
		assertEquals("0", checkPassword(new ProjectEngineServer(false), "new pass&=é"));
		assertEquals("0", call("1", "new pass&=é", "changePassword", "new pass&=é", "admin"));
	}

	static String checkPassword(ProjectEngineServer server, String password) {
		HTTPRequest request = new HTTPRequest();
		request.setCommand("checkPassword");
		request.addParameter("user_id", "1");
		request.addParameter("password", password);
		return server.service.serviceCommand(request);
	}
}
