/*
 * Exercises the server's outgoing and incoming mail, its PostgreSQL storage, its backups,
 * forwarding from a second server and TLS, each against real local resources. Most tests obtain an
 * unstarted ProjectEngineServer from restartWith, which appends settings to server.properties only
 * while the server is being constructed, so those settings reach that one server and no later
 * test. Mail tests run an in-process LocalMailServer whose ports are read back at run time. The
 * database test rebuilds its tables from sql/schema.sql and is skipped when no database answers.
 * The remote and TLS tests start a separate server process on a copied data root and stop it in
 * finally. lastXml is shared between restartWith and the asserts that read the saved files.
 */
package pe;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Properties;
import java.util.Vector;

import org.junit.Assume;
import org.junit.Test;

import localmail.LocalMailServer;

/**
 * Mail, database, backups, a second server and TLS. The database test needs the PostgreSQL that
 * .ci/run starts (database projectengine_test, user and password projectengine).
 */
public class MailDatabaseRemoteTest {

	@Test
	public void changedTasksAreMailed() throws Exception {
		// The SMTP and POP3 ports are read back below through getSmtpPort and getPop3Port, so the
		// test never depends on fixed port numbers.
		LocalMailServer mail = new LocalMailServer(0, 0);
		try {
			Services s = restartWith("mail_server_address=localhost", "mail_server_port=" + mail.getSmtpPort(),
				"mail_server_email=server@localhost").service;
			User admin = s.unitTree.findUser("1");
			admin.email = "admin@localhost";
			// All three notification flags are on, so the mail count asserted below comes from the
			// rules for each event, not from disabled flags.
			admin.notifyNewTask = admin.notifyByCompletedTask = admin.notifyByChangedTask = 1;
			Task t = new Task();
			t.title = "Mail me";
			t.assignedTo = t.assignedBy = "1";
			// The task is last updated by user 2, someone other than the assignee, which is the
			// case that triggers the new-task mail.
			t.updatedBy = "2";
			s.taskTree.addChild(t);
			s.sendEmails();
			// A second call with nothing changed must add no mail; the total of two asserted below
			// depends on this.
			s.sendEmails();
			t.status = Task.STATUS_COMPLETED;
			s.sendEmails();
			// This change is made by user 1, the assignee, so it is expected to produce no
			// changed-task mail, which again keeps the total at two.
			t.updatedBy = "1";
			t.title = "Changed by the user";
			s.sendEmails();

			Vector mails = mail.getMails("admin@localhost");
			assertEquals(2, mails.size());
			// The mail text is passed as the failure message, so a wrong subject shows the whole
			// mail.
			assertTrue((String) mails.elementAt(0), ((String) mails.elementAt(0)).contains("Subject: New task: Mail me"));
			assertTrue(((String) mails.elementAt(0)).contains("From: server@localhost"));
			assertTrue(((String) mails.elementAt(1)).contains("Subject: Task completed: Mail me"));
		}
		finally {
			mail.close();
		}
	}

	@Test
	public void mailsAreImportedAsTasks() throws Exception {
		LocalMailServer mail = new LocalMailServer(0, 0);
		try {
			ProjectEngineServer server = restartWith("mail_server_port=" + mail.getSmtpPort(),
				"incoming_mail_server_address=localhost:" + mail.getPop3Port(), "incoming_mail_server_user_id=tasks@localhost",
				"incoming_mail_server_password=secret", "import_root_task_id=0");
			Services s = server.service;
			// The sender address is mapped to user 1, which is why the imported task's assignedBy
			// is "1".
			s.unitTree.findUser("1").email = "admin@localhost";
			// A non-null answer means the send failed; port 1 on localhost is expected to refuse,
			// while the call with plain localhost must return null.
			assertNotNull(s.sendTestMail("admin@localhost", "tasks@localhost", "Lost", "-", "localhost:1", "", ""));
			assertNull(s.sendTestMail("admin@localhost", "tasks@localhost", "Imported task", "Do this.", "localhost", "", ""));
			// Fetches the mailbox over POP3 and adds each mail as a task under import_root_task_id
			// 0, so the import is the root's last child.
			s.getEmails();

			Task imported = (Task) s.taskTree.getChildren().lastElement();
			assertEquals("Imported task", imported.title);
			assertEquals("Do this.", imported.goalDescr.trim());
			assertEquals("1", imported.assignedBy);
			// The imported mail is removed from the mailbox.
			assertEquals(0, mail.getMails("tasks@localhost").size());
			// The import is saved to the xml directory that restartWith created.
			assertTrue(new String(Files.readAllBytes(lastXml.resolve("task_tree.xml"))).contains("Imported task"));
		}
		finally {
			mail.close();
		}
	}

	@Test
	public void taskTreeRoundTripsThroughTheDatabase() throws Exception {
		TestServer.client();
		Properties p = new Properties();
		p.load(Files.newInputStream(Paths.get("data/server/settings/database.properties")));
		// The test reuses the shipped connection settings and changes only the database name,
		// turning "/projectengine?" into "/projectengine_test?".
		String url = p.getProperty("connection_string").replace("/projectengine?", "/projectengine_test?");
		Path settings = TestServer.root.resolve("settings/database.properties");
		// Kept so the finally block can restore the settings for other tests even when an assert
		// fails.
		byte[] original = Files.readAllBytes(settings);
		try (Connection c = connect(url); Statement st = c.createStatement()) {
			st.execute("DROP TABLE IF EXISTS task, history_task, unit, report, message");
			// Line comments are removed before splitting on ";", so a semicolon inside a comment
			// cannot cut a statement; blank pieces, such as the one after the last ";", are
			// skipped.
			for (String sql : new String(Files.readAllBytes(TestServer.root.resolve("sql/schema.sql"))).replaceAll("--.*", "").split(";")) {
				if (sql.trim().length() > 0) st.execute(sql);
			}
			// From here on, every Services created in this test connects to the test database.
			Files.write(settings, ("driver_class=" + p.getProperty("driver_class") + "\nconnection_string=" + url + "\n").getBytes());

			// One instance only saves and a fresh one only loads, so anything the second sees must
			// have passed through the database.
			Services saving = services(false, true);
			Task t = new Task();
			t.title = "Kept in the database";
			Task sub = new Task();
			saving.taskTree.addChild(t);
			t.addChild(sub);
			// A stored message makes the getAllMessages comparison below check the message table
			// as well.
			assertEquals("0", saving.serviceCommand(TestServer.request("sendMessage", "m1", "Stored message")));
			saving.saveXMLFiles(false);
			Services loaded = services(true, false);
			assertEquals(saving.taskTree.toXMLAll(null, saving.unitTree).toString(), loaded.taskTree.toXMLAll(null, loaded.unitTree).toString());
			assertEquals(saving.unitTree.toXML().toString(), loaded.unitTree.toXML().toString());
			assertEquals(saving.serviceCommand(TestServer.request("getAllMessages")), loaded.serviceCommand(TestServer.request("getAllMessages")));

			t.title = "Changed in the database";
			// Dropping the children and saving must also delete sub's row, which the assertNull
			// below checks.
			t.getChildren().removeAllElements();
			saving.saveXMLFiles(false);
			loaded = services(true, false);
			assertEquals("Changed in the database", loaded.taskTree.findTask(t.id).title);
			assertNull(loaded.taskTree.findTask(sub.id));

			// A newer row in the database is copied into memory at the next save.
			for (String[] row : new String[][] {{"task", "title", t.id}, {"unit", "name", "1"}}) {
				// Table and column names come from the fixed array above. The 2099 updated_date
				// makes the row newer than the copy in memory.
				try (PreparedStatement ps = c.prepareStatement("UPDATE " + row[0] + " SET " + row[1] + " = ?, updated_date = ? WHERE id = ?")) {
					ps.setString(1, "Newer in the database");
					ps.setString(2, "2099-01-01 00:00:00");
					ps.setString(3, row[2]);
					// Exactly one row must change, which proves that the ids exist in the
					// database.
					assertEquals(1, ps.executeUpdate());
				}
			}
			saving.saveXMLFiles(false);
			assertEquals("Newer in the database", saving.taskTree.findTask(t.id).title);
			assertEquals("Newer in the database", saving.unitTree.findUnit("1").name);
		}
		finally {
			Files.write(settings, original);
		}
	}

	@Test
	public void aSaveMakesABackup() throws Exception {
		ProjectEngineServer server = restartWith("create_backup=yes", "backup_directory=backup-test");
		// Backups go into one subdirectory per weekday, numbered by Calendar.DAY_OF_WEEK from 1
		// for Sunday to 7; a Tuesday run expects backup-test/3/task_tree.xml.
		File backup = TestServer.root.resolve("backup-test/" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + "/task_tree.xml").toFile();
		server.service.saveXMLFiles(false);
		// A save called with false must not write a backup, while the call with true writes a
		// byte-identical copy.
		assertFalse(backup.exists());
		server.service.saveXMLFiles(true);
		assertTrue(backup.exists());
		assertArrayEquals(Files.readAllBytes(lastXml.resolve("task_tree.xml")), Files.readAllBytes(backup.toPath()));
	}

	@Test
	public void aSecondServerForwardsToTheFirst() throws Exception {
		Client first = TestServer.client();
		Path root = TestServer.serverCopy("remote_connection=on");
		// The second server is sent to the first server's port with the admin login and
		// update_interval 1.
		Files.write(root.resolve("settings/remote_server.properties"), ("server_address=localhost\nport_number="
			+ first.getServerPort() + "\nuser_id=1\npassword=admin\nupdate_interval=1\n").getBytes());
		Process second = startServer(root);
		try {
			Client client = client(root, 0, null);
			assertEquals("0", call(client, "changePassword", "admin", "forwarded"));
			// The change made on the second server reaches the first asynchronously, so the test
			// polls up to 300 times at 100 ms, about 30 seconds.
			for (int i = 0; i < 300 && !"0".equals(TestServer.call("1", "forwarded", "checkPassword")); i++) {
				Thread.sleep(100);
			}
			assertEquals("0", TestServer.call("1", "forwarded", "checkPassword"));
		}
		finally {
			// Restores the admin password on the first server, since the other tests log in with
			// it.
			TestServer.call("1", "forwarded", "changePassword", "forwarded", "admin");
			stop(second);
		}
	}

	@Test
	public void aTlsClientCallAnswers() throws Exception {
		Path root = TestServer.serverCopy("security_mode=1", "keystore=settings/keystore.jks", "keystore_password=secret");
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		String keystore = root.resolve("settings/keystore.jks").toString(), truststore = root.resolve("truststore.jks").toString();
		run(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
			"-validity", "2", "-storetype", "JKS", "-keystore", keystore, "-storepass", "secret", "-keypass", "secret");
		run(keytool, "-exportcert", "-alias", "server", "-keystore", keystore, "-storepass", "secret", "-file", root.resolve("server.cer").toString());
		// The exported certificate goes into a separate truststore that the client below is given.
		run(keytool, "-importcert", "-noprompt", "-alias", "server", "-file", root.resolve("server.cer").toString(),
			"-storetype", "JKS", "-keystore", truststore, "-storepass", "secret");
		Process server = startServer(root);
		try {
			Client client = client(root, 1, truststore);
			assertEquals("0", call(client, "checkPassword"));
			client.setSecurityMode(0);
			// The same client without TLS is expected to get "-1" from the TLS server.
			assertEquals("-1", client.callService("checkPassword"));
		}
		finally {
			stop(server);
		}
	}

	/**
	 * Set by each restartWith call to its fresh xml directory and read by the tests that check the
	 * saved files.
	 */
	static Path lastXml;

	/** A server that is not started, on the test server's data root with these settings and its own copy of the shipped xml/. */
	static ProjectEngineServer restartWith(String... lines) throws Exception {
		TestServer.client();
		Path properties = TestServer.root.resolve("settings/server.properties");
		byte[] original = Files.readAllBytes(properties);
		// A nanoTime suffix gives each call its own directory, so saves from different tests never
		// overwrite each other.
		String xml = "xml-" + System.nanoTime();
		lastXml = TestServer.root.resolve(xml);
		TestServer.copy(Paths.get("data/server/xml"), lastXml);
		// The test settings and xml_directory are appended after the original text.
		Files.write(properties, (new String(original) + "\nxml_directory=" + xml + "\n" + String.join("\n", lines) + "\n").getBytes());
		try {
			ProjectEngineServer server = new ProjectEngineServer(false);
			server.service.setUseActionlog(false);
			return server;
		}
		finally {
			// The original file comes back even if construction throws; the server has already
			// read its settings by the time it is returned.
			Files.write(properties, original);
		}
	}

	/** Services with the database, on its own copy of the shipped xml/ (not read when loading from the database). */
	static Services services(boolean load, boolean save) throws Exception {
		String xml = "xml-db-" + System.nanoTime();
		TestServer.copy(Paths.get("data/server/xml"), TestServer.root.resolve(xml));
		Services s = new Services();
		// The load and save flags are the twelfth and thirteenth arguments; the remaining
		// arguments are fixed for every call.
		s.initParameters(true, 200, "English", true, null, "", 0, null, "", false, load, save, 0);
		s.setXmlDirectory(xml);
		assertTrue(s.initServices());
		return s;
	}

	static Connection connect(String url) {
		try {
			return DriverManager.getConnection(url);
		}
		catch (Exception e) {
			// assumeNoException throws on any exception it is given, so the test is reported as
			// skipped rather than failed, and the return is never reached.
			Assume.assumeNoException("no PostgreSQL test database (.ci/run starts it)", e);
			return null;
		}
	}

	/** The server as its own process, as the README starts it. */
	static Process startServer(Path root) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), "pe.ProjectEngineServer");
		// The server finds its data root through this variable instead of the default one.
		pb.environment().put("PROJECT_ENGINE_SERVER_DATA", root.toString());
		// Standard error is merged into standard output, and both go to logs/console.txt under the
		// copied root.
		pb.redirectErrorStream(true).redirectOutput(root.resolve("logs/console.txt").toFile());
		return pb.start();
	}

	static void stop(Process p) throws Exception {
		p.destroy();
		// Waits so the process has exited before the caller continues.
		p.waitFor();
	}

	/** A client of the server at root, once it answers. */
	static Client client(Path root, int securityMode, String truststore) throws Exception {
		Client c = new Client(false);
		c.setServerAddress("localhost");
		c.setServerPort(TestServer.port(root));
		c.setSecurityMode(securityMode);
		if (truststore != null) {
			c.setTruststore(truststore);
			c.setTruststorePassword("secret");
		}
		c.setOnLine(true);
		c.setPassword("1", "admin");
		// Polls up to 300 times at 100 ms until the server accepts the login. The client is
		// returned even if it never answered, so the caller's assert reports the failure.
		for (int i = 0; i < 300 && !"0".equals(c.callService("checkPassword")); i++) {
			Thread.sleep(100);
		}
		return c;
	}

	static String call(Client c, String service, String... p) {
		c.setPassword("1", "admin");
		// Takes either no parameters or at least two, and passes only the first two; a single
		// parameter would throw ArrayIndexOutOfBoundsException.
		return p.length == 0 ? c.callService(service) : c.callService(service, p[0], p[1]);
	}

	static void run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe cannot stall keytool; the output
		// becomes the failure message.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}
}
