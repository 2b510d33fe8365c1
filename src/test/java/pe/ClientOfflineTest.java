/*
 * Runs a second Client against TestServer in three steps. It fetches the server's files into a
 * temporary data root, calls services offline against that copy, then syncs back, first to a dead
 * port and then to the live one. The finally block puts the data root back so that later checks
 * and tests read the server's data.
 */
package pe;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

/** The client's offline work: fetch the server's files, work offline, sync back (ProjectClient's offline menu). */
public class ClientOfflineTest {
	@Test
	public void offlineWorkSyncsBack() throws Exception {
		Client server = TestServer.client();
		File clientRoot = Files.createTempDirectory("pe-client").toFile();
		new File(clientRoot, "logs").mkdirs();
		Client client = new Client();
		client.setServerAddress("localhost");
		client.setServerPort(server.getServerPort());
		client.setPassword("1", "admin");
		client.setOnLine(true);
		Task task = new Task();
		task.title = "offline task";
		String serverRoot = PEUtil.getDataRootPath();
		System.setProperty("PE_TEST_CLIENT_DATA", clientRoot.getPath());
		// From here on, PEUtil resolves data files in the client's temporary folder.
		PEUtil.setDataRootPath("PE_TEST_CLIENT_DATA", "");
		try {
			assertTrue(client.updateFromServer());
			assertTrue(new File(clientRoot, "xml/task_tree.xml").length() > 0);
			client.setOnLine(false);
			assertEquals("-5", offline(client, "wrong", "checkPassword"));
			// Until a sync, the offline insert exists only in the client's copy, which the -6 from
			// the server below confirms.
			assertTrue(PEUtil.responseOk(offline(client, "admin", "insertTask", "0", task.toXML(false).toString())));
			assertTrue(PEUtil.responseOk(offline(client, "admin", "getTask", task.id)));
			assertEquals("-6", TestServer.call("1", "admin", "getTask", task.id));

			// Binding port 0 and closing it again gives a port with no listener, so the sync
			// cannot connect.
			ServerSocket closed = new ServerSocket(0);
			closed.close();
			client.setServerPort(closed.getLocalPort());
			client.setOnLine(true);
			assertEquals("Connection was lost, sync aborted", client.syncServices());
			// The failed sync leaves the logged offline calls in place for the next attempt.
			assertTrue(new File(clientRoot, Client.SYNCLOG_FILE).length() > 0);
			client.setServerPort(server.getServerPort());
			assertEquals("", client.syncServices());
			// After a successful sync the log is empty, and the task can then be read and deleted
			// on the server.
			assertEquals(0, new File(clientRoot, Client.SYNCLOG_FILE).length());
		}
		finally {
			System.setProperty("PE_TEST_CLIENT_DATA", serverRoot);
			PEUtil.setDataRootPath("PE_TEST_CLIENT_DATA", "");
		}
		assertTrue(TestServer.call("1", "admin", "getTask", task.id).contains("title=\"offline task\""));
		assertEquals("0", TestServer.call("1", "admin", "deleteTask", task.id));
	}

	static String offline(Client client, String password, String service, String... params) {
		client.setPassword("1", password);
		// Picks the callService overload by argument count; this helper passes on at most two
		// parameters.
		return params.length == 0 ? client.callService(service) : params.length == 1 ? client.callService(service, params[0])
			: client.callService(service, params[0], params[1]);
	}
}
