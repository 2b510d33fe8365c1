package pe;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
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
		root = Files.createTempDirectory("pe-server");
		Path data = Paths.get("data/server");
		try (Stream<Path> files = Files.walk(data)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, root.resolve(data.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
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
		return client;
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
