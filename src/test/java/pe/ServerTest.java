/*
 * Checks the core services end to end by comparing their reply strings: "0" for success, -5 for a
 * wrong password or an unknown user, -3 for an unknown service. Most calls go over HTTP through
 * TestServer's shared Client. checkPassword instead hands a request straight to a given server's
 * service object, which lets the restart test question fresh ProjectEngineServer instances built
 * on the same data folder. The password test ends by setting the password back to admin, which the
 * other tests log in with.
 */
package pe;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Test;

/** The Services core, through Client and the server that TestServer starts. */
public class ServerTest {
	static String call(String userId, String password, String service, String... params) {
		return TestServer.call(userId, password, service, params);
	}

	@Test
	public void answersFromTheDataFolder() {
		assertEquals("0", call("1", "admin", "checkPassword"));
		assertEquals("-5", call("1", "wrong", "checkPassword"));
		// An unknown user id gives the same code as a wrong password.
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
		// The new server has read only the XML files, which still hold the old password.
		assertEquals("-5", checkPassword(restarted, "new pass&=é"));
		restarted.syncServices("logs/actionlog.txt");
		assertEquals("0", checkPassword(restarted, "new pass&=é"));
		// Replaying the log leaves the log file empty.
		assertEquals(0, new File(TestServer.root.toFile(), "logs/actionlog.txt").length());

		// A save writes the change to the files, which the next start reads.
		restarted.service.saveXMLFiles(true);
		assertEquals("0", checkPassword(new ProjectEngineServer(false), "new pass&=é"));
		assertEquals("0", call("1", "new pass&=é", "changePassword", "new pass&=é", "admin"));
	}

	@Test
	public void historyLimitWithATrailingSpaceStarts() throws Exception {
		ProjectEngineServer server = MailDatabaseRemoteTest.restartWith("max_nr_history_tasks=300 ");
		assertEquals("0", checkPassword(server, "admin"));
	}

	static String checkPassword(ProjectEngineServer server, String password) {
		HTTPRequest request = TestServer.request("checkPassword");
		request.setParameter("password", password);
		return server.service.serviceCommand(request);
	}
}
