/*
 * Tests unit management, the assigned-unit list, instant messages and attachments through the
 * shared server, reading the unit tree back from getUsers into a Unit each time. The data folder
 * allows one licence, so a second user gets -4 while another's is held. Every floating licence is
 * therefore freed before and after each test, and again inside a test before switching users.
 * Units are placed under a parent id, "0" being the top of the tree, and a missing parent or unit
 * gives -6. The attachment test also sends raw HTTP/1.0 requests over a socket to the attachment
 * folder that the server serves.
 */
package pe;

import static org.junit.Assert.*;

import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Units, instant messages and attachments, through Client and the server that TestServer starts. */
public class UnitMessageServicesTest {
	static String call(String userId, String password, String service, String... params) {
		return TestServer.call(userId, password, service, params);
	}

	@Before
	@After
	public void expireLicences() throws Exception {
		TestServer.freeLicences();
	}

	static Unit units() {
		return new Unit(call("1", "admin", "getUsers"));
	}

	static int index(String id) {
		return units().getChildIndex(id);
	}

	@Test
	public void unitsAreAddedEditedMovedAndDeleted() {
		User user = new User();
		user.name = "Ann";
		user.setPassword("pw");
		Worker worker = new Worker();
		Group group = new Group();
		Group subgroup = new Group();
		UserRef ref = new UserRef();
		ref.userId = user.id;
		assertEquals("0", call("1", "admin", "insertUnit", "0", user.toXMLString()));
		assertEquals("0", call("1", "admin", "insertUnit", "0", worker.toXMLString()));
		assertEquals("0", call("1", "admin", "insertUnit", "0", group.toXMLString()));
		assertEquals("0", call("1", "admin", "insertUnit", group.id, subgroup.toXMLString()));
		assertEquals("0", call("1", "admin", "insertUnit", subgroup.id, ref.toXMLString()));
		assertEquals("-6", call("1", "admin", "insertUnit", "nowhere", new Worker().toXMLString()));

		// The dialogs send a copy without children; the caller's password is not the user's.
		user.name = "Anna";
		group.name = "Team";
		assertEquals("0", call("1", "admin", "updateUnit", user.toXMLString()));
		assertEquals("0", call("1", "admin", "updateUnit", group.toXMLString()));
		Unit tree = units();
		assertEquals("pw", tree.findUser(user.id).getPassword());
		// The reference shows its user's current name.
		assertEquals("Anna", tree.findUnit(ref.id).name);
		assertEquals("Team", tree.findUnit(group.id).name);
		assertEquals(subgroup.id, tree.findUnit(group.id).getChildAt(0).id);

		int i = index(group.id);
		assertEquals("0", call("1", "admin", "moveUnitUp", group.id));
		assertEquals(i - 1, index(group.id));
		assertEquals("0", call("1", "admin", "moveUnitDown", group.id));
		assertEquals(i, index(group.id));
		// Moving the group into its own subgroup is refused with -24.
		assertEquals("-24", call("1", "admin", "moveUnit", group.id, subgroup.id));
		assertEquals("0", call("1", "admin", "moveUnit", subgroup.id, "0"));
		assertEquals("0", units().findParentUnit(subgroup.id).id);

		// A deleted user's references go with it.
		assertEquals("0", call("1", "admin", "deleteUnit", user.id));
		assertNull(units().findUnit(ref.id));
		assertEquals("0", call("1", "admin", "deleteUnit", worker.id));
		assertEquals("0", call("1", "admin", "deleteUnit", group.id));
		assertEquals("0", call("1", "admin", "deleteUnit", subgroup.id));
		// A unit already deleted gives -6, and so does the top of the tree.
		assertEquals("-6", call("1", "admin", "deleteUnit", group.id));
		assertEquals("-6", call("1", "admin", "deleteUnit", "0"));
	}

	@Test
	public void assignedUnitsAsReassignDialogReadsThem() {
		Worker worker = new Worker();
		// Quotes in the name check that the JSON reply escapes them.
		worker.name = "Say \"hi\"";
		assertEquals("0", call("1", "admin", "insertUnit", "0", worker.toXMLString()));
		Task root = ProjectEngineServer.peserver.service.taskTree;
		// Assigned ids are joined by ";", and getAssignedUnits answers a JSON list of maps in that
		// order.
		root.assignedTo = "1;" + worker.id;
		try {
			List units = (List) new JSONReader().read(call("1", "admin", "getAssignedUnits", "0"));
			assertEquals(2, units.size());
			assertEquals("Administrator", ((HashMap) units.get(0)).get("name"));
			assertEquals(worker.id, ((HashMap) units.get(1)).get("id"));
			assertEquals(worker.name, ((HashMap) units.get(1)).get("name"));
			assertEquals("-6", call("1", "admin", "getAssignedUnits", "nowhere"));
		}
		finally {
			// Restores the root task and removes the worker even when an assertion fails, since
			// later tests share the tree.
			root.assignedTo = "";
			call("1", "admin", "deleteUnit", worker.id);
		}
	}

	@Test
	public void messageIsNewForTheReceiverThenOldThenDeleted() throws Exception {
		User bea = new User();
		bea.name = "Bea";
		bea.setPassword("pw");
		assertEquals("0", call("1", "admin", "insertUnit", "0", bea.toXMLString()));
		String id = PEUtil.createGUID();
		// The receiver is named before sendMessage gives the text.
		assertEquals("0", call("1", "admin", "setToMessage", id, bea.id));
		assertEquals("0", call("1", "admin", "sendMessage", id, "Lunch?"));
		// A sent message is not new for its sender.
		assertFalse(call("1", "admin", "getNewMessages").contains(id));

		// One licence: Bea gets it once the administrator's has expired.
		assertEquals("-4", call(bea.id, "pw", "getNewMessages"));
		expireLicences();
		assertTrue(call(bea.id, "pw", "getNewMessages").contains(id));
		// Reading prefixes the sender's name and makes the message old for the receiver.
		assertTrue(call(bea.id, "pw", "getMessage", id).contains("message=\"Administrator: Lunch?\""));
		assertFalse(call(bea.id, "pw", "getNewMessages").contains(id));
		assertTrue(call(bea.id, "pw", "getOldMessages").contains(id));
		assertEquals("0", call(bea.id, "pw", "deleteMessage", id));
		assertFalse(call(bea.id, "pw", "getAllMessages").contains(id));
		assertEquals("-6", call(bea.id, "pw", "getMessage", id));
		assertEquals("-6", call(bea.id, "pw", "deleteMessage", id));

		// Bea holds the licence now; freeing it lets user 1 delete her.
		expireLicences();
		assertEquals("0", call("1", "admin", "deleteUnit", bea.id));
	}

	@Test
	public void attachmentComesBackByteForByte() throws Exception {
		// All 256 byte values, so every hex pair from 00 to ff is checked.
		byte[] content = new byte[256];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) i;
		}
		String name = PEUtil.createGUID() + ".bin";
		assertEquals("0", call("1", "admin", "addAttachment", "0", name, PEUtil.toHexString(content)));
		assertEquals(PEUtil.toHexString(content), call("1", "admin", "getAttachment", "0", name));
		assertEquals("-6", call("1", "admin", "getAttachment", "0", "missing.bin"));
		// A name that climbs out of the folder with ../ gives -22.
		assertEquals("-22", call("1", "admin", "addAttachment", "0", "../" + name, "00"));

		// The attachment folder over plain HTTP, with the session that attachment links carry.
		String path = "/attachments/0/" + name + "?session=";
		// A session made with a wrong password gets 401.
		assertTrue(new String(get(path + PEUtil.createSession("1", "wrong")), "ISO-8859-1").startsWith("HTTP/1.1 401"));
		for (int k = 0; k < 2; k++) {
			// The second round replaces the attachment with other bytes of the same size.
			byte[] answer = get(path + PEUtil.createSession("1", "admin"));
			String text = new String(answer, "ISO-8859-1");
			assertTrue(text.startsWith("HTTP/1.1 200"));
			// The body starts after the blank line; the + 4 skips the \r\n\r\n itself.
			assertArrayEquals(content, Arrays.copyOfRange(answer, text.indexOf("\r\n\r\n") + 4, answer.length));
			// Byte 0 goes from 0 to 1, so the second round expects the new bytes.
			content[0] = 1;
			assertEquals("0", call("1", "admin", "addAttachment", "0", name, PEUtil.toHexString(content)));
		}
	}

	static byte[] get(String path) throws Exception {
		// The request uses HTTP/1.0, and readAllBytes returns only at the end of the stream, so
		// this relies on the server closing the connection after its answer. The result is the raw
		// reply, with the status line and headers included.
		try (Socket s = new Socket("localhost", TestServer.client().getServerPort())) {
			s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes("ISO-8859-1"));
			return s.getInputStream().readAllBytes();
		}
	}
}
