package pe;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Starts the server once per test run on a copy of data/server and a free port, as the README's
 * start command does, and calls it through Client over HTTP.
 */
public class TestServer {
	static Path root;
	static Client client;

	static synchronized Client client() throws Exception {
		if (client != null) {
			return client;
		}
		root = serverCopy();
		System.setProperty("PROJECT_ENGINE_SERVER_DATA", root.toString());
		ProjectEngineServer.startServer();
		client = new Client(false);
		client.setServerAddress("localhost");
		client.setServerPort(port(root));
		client.setOnLine(true);
		return client;
	}

	/** A copy of data/server on a free port, with these settings added. */
	static Path serverCopy(String... lines) throws Exception {
		Path root = Files.createTempDirectory("pe-server");
		copy(Paths.get("data/server"), root);
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Path properties = root.resolve("settings/server.properties");
		Files.write(properties, (new String(Files.readAllBytes(properties)).replace("port_number=1234", "port_number=" + port)
			+ "\n" + String.join("\n", lines) + "\n").getBytes());
		return root;
	}

	static int port(Path root) throws Exception {
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(root.resolve("settings/server.properties"))) {
			p.load(in);
		}
		return Integer.parseInt(p.getProperty("port_number"));
	}

	static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** The server's timer, run twice with no request between: every floating licence is free again. */
	static void freeLicences() throws Exception {
		client();
		ProjectEngineServer.peserver.floatingLicenseController.updateOnlineUsers(1);
		ProjectEngineServer.peserver.floatingLicenseController.updateOnlineUsers(1);
	}

	/** A request as user 1 with these parameters, for calls that bypass Client. */
	static HTTPRequest request(String command, String... params) {
		HTTPRequest r = new HTTPRequest();
		r.setCommand(command);
		for (int i = 0; i < params.length; i++) {
			r.addParameter("param" + (i + 1), params[i]);
		}
		r.addParameter("user_id", "1");
		r.addParameter("password", "admin");
		return r;
	}

	/** Calls a service as the given user, with up to nine parameters. */
	static String call(String userId, String password, String service, String... p) {
		try {
			client();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		client.setPassword(userId, password);
		String[] a = java.util.Arrays.copyOf(p, 9);
		switch (p.length) {
			case 0: return client.callService(service);
			case 1: return client.callService(service, a[0]);
			case 2: return client.callService(service, a[0], a[1]);
			case 3: return client.callService(service, a[0], a[1], a[2]);
			case 4: return client.callService(service, a[0], a[1], a[2], a[3]);
			case 5: return client.callService(service, a[0], a[1], a[2], a[3], a[4]);
			case 6: return client.callService(service, a[0], a[1], a[2], a[3], a[4], a[5]);
			case 7: return client.callService(service, a[0], a[1], a[2], a[3], a[4], a[5], a[6]);
			case 8: return client.callService(service, a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7]);
			default: return client.callService(service, a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8]);
		}
	}
}
