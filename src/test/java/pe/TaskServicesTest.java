/*
 * Exercises the task services as user 1: helpers build Task objects, send them as XML through
 * insertTask or updateTask, and parse the XML that getTask or getTaskTreeAll returns back into
 * Task objects. Inserts answer with the task's id and other changes with "0". Refusals come back
 * as negative codes: here -6 for something not found, -49 for a task failing its type's rule and
 * -50 for a forbidden move or delete. All tests share one running server and data folder, so each
 * adds its own tasks and checks only those. Some tests reach ProjectEngineServer.peserver directly
 * to add a user, run the work timer or build restarted servers.
 */
package pe;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.Test;

/** The task services, through Client and the server that TestServer starts. */
public class TaskServicesTest {
	static String call(String service, String... params) {
		return TestServer.call("1", "admin", service, params);
	}

	static Task task(String title) {
		Task t = new Task();
		t.title = title;
		return t;
	}

	static String insert(String parentId, Task t) {
		// The tests that insert a task with children find the children on the server afterwards,
		// so toXML(true) carries the subtree. The reply is the task's id, which tests compare with
		// the id the Task already had.
		return call("insertTask", parentId, t.toXML(true).toString());
	}

	static Task get(String id) {
		// A refusal code is not task XML, so tests that expect one call getTask and compare the
		// reply instead of using this helper.
		return new Task(call("getTask", id), false);
	}

	/** The titles of the task's children, in order. */
	static String children(String id) {
		// Concatenating titles turns order into one string: children A, B, C give "ABC".
		Task t = new Task(call("getTaskTreeAll", id), false);
		String s = "";
		for (int i = 0; i < t.getChildren().size(); i++) {
			s += t.getChildAt(i).title;
		}
		return s;
	}

	/** A task type "Bug": custom0 is Open or Done, user 1 may close it, and a task titled "bad" is invalid. */
	static String bugType() {
		Properties p = new Properties();
		p.setProperty("name", "State");
		p.setProperty("type", "enum");
		p.setProperty("options", "Open,Done");
		// As actionExecuted shows, this offers an action close while custom0 is Open and sets it
		// to Done; from Done no action is offered.
		p.setProperty("transitions", "close:Open,Done,1");
		Task type = task("Bug type");
		type.objectType = Task.OBJECT_TYPE_TEMPLATE_TASK;
		type.isVisibleTemplate = 1;
		// A type task names itself as type and default subtask; a task of this type then sets
		// taskType to this id.
		type.taskType = type.id;
		type.taskTypeName = "Bug";
		type.defaultSubtask = type.id;
		type.customMeta = PEUtil.createSettings(p);
		type.visibleFields = "title;custom0";
		type.validExpression = "title!=bad";
		assertEquals(type.id, insert("0", type));
		return type.id;
	}

	@Test
	public void taskAddedEditedAndItsHistoryKept() {
		Task t = task("first");
		assertEquals(t.id, insert("0", t));
		assertEquals("first", get(t.id).title);
		// A task inserted under "0" has the root, id "0", as parent.
		assertEquals("0", new Task(call("getParentTask", t.id), false).id);
		// Taken before the update, this date later fetches the first version from the history.
		String firstDate = get(t.id).updatedDate;
		t.title = "second";
		assertEquals("0", call("updateTask", t.toXML(false).toString()));
		assertEquals("second", get(t.id).title);
		assertEquals("1", get(t.id).updatedBy);
		assertEquals("first", new Task(call("getHistoryTask", t.id, firstDate), false).title);
		// Updating a task that was never inserted gives -6.
		assertEquals("-6", call("updateTask", task("unknown").toXML(false).toString()));
	}

	@Test
	public void invalidTaskRefused() {
		String type = bugType();
		assertTrue(call("getTaskTypes").contains("type_descr=\"Bug\""));
		assertTrue(call("getSubTaskTypes", type).contains("id=\"" + type + "\""));
		Task t = task("bad");
		t.taskType = type;
		assertEquals("-49", insert("0", t));
		assertEquals("-6", call("getTask", t.id));
		t.title = "good";
		assertEquals(t.id, insert("0", t));
		t.title = "bad";
		assertEquals("-49", call("updateTask", t.toXML(false).toString()));
		// The refused update left the stored task unchanged.
		assertEquals("good", get(t.id).title);
	}

	@Test
	public void actionExecuted() {
		Task t = task("bug");
		t.taskType = bugType();
		t.custom0 = "Open";
		insert("0", t);
		// Wrapping the list in commas makes ",Done," match only a whole option, not one like
		// "Undone".
		assertTrue(("," + call("getCustomOptions", "0") + ",").contains(",Done,"));
		assertEquals("close", call("getActions", t.id));
		assertEquals("-6", call("executeAction", t.id, "reopen"));
		assertEquals("0", call("executeAction", t.id, "close"));
		assertEquals("Done", get(t.id).custom0);
		assertEquals("", call("getActions", t.id));
	}

	/** TaskDialog's field for a custom slot of the declared reference type takes a value and keeps its type when saved. */
	@Test
	public void referenceCustomFieldKeepsItsType() throws Exception {
		ProjectClient projectClient = ProgramsTest.withoutWindow(ProjectClient.class);
		projectClient.client = new Client();
		Properties p = new Properties();
		p.setProperty("name", "See");
		p.setProperty("type", CustomField.FIELD_TYPE_REFERENCE);
		CustomField field = new CustomField(projectClient, p, null);
		field.setText("42");
		assertEquals("42", field.getText());
		assertEquals(CustomField.FIELD_TYPE_REFERENCE, field.getProperties().getProperty("type"));
	}

	@Test
	public void taskTheUserMayNotSeeLeftOutOfTaskTree() throws Exception {
		Task mine = task("mine");
		mine.assignedTo = "t9";
		Task hidden = task("hidden");
		insert("0", mine);
		insert("0", hidden);
		Unit users = ProjectEngineServer.peserver.service.unitTree;
		if (users.findUser("t9") == null) {
			User u = new User("t9", "Tester");
			u.setPassword("pw");
			users.addChild(u);
		}
		assertTrue(call("getTaskTree").contains(hidden.id));
		// With one licence in the data folder, t9 would get -4 while user 1's licence is held.
		// Licences are therefore freed before t9's call, and again after it for the calls as user
		// 1 that follow.
		TestServer.freeLicences();
		String tree = TestServer.call("t9", "pw", "getTaskTree");
		TestServer.freeLicences();
		assertTrue(tree.contains(mine.id));
		assertFalse(tree.contains(hidden.id));
	}

	@Test
	public void taskMovedAndBadMovesRefused() {
		String p = insert("0", task("P"));
		String a = insert(p, task("A"));
		String b = insert(p, task("B"));
		String c = insert(p, task("C"));
		assertEquals("0", call("moveTaskUp", b));
		assertEquals("BAC", children(p));
		assertEquals("0", call("moveTaskDown", b));
		assertEquals("-50", call("moveTaskUp", a));
		assertEquals("0", call("moveTask", a, c));
		assertEquals("BC", children(p));
		assertEquals("A", children(c));
		// A goes back under P, placed before B.
		assertEquals("0", call("moveTaskToSibling", a, b));
		assertEquals("ABC", children(p));
		// Moving P under its own child A, or moving the root, is refused.
		assertEquals("-50", call("moveTask", p, a));
		assertEquals("-50", call("moveTask", "0", p));
	}

	@Test
	public void taskStartedCompletedAndReset() {
		Task parent = task("parent");
		parent.status = Task.STATUS_COMPLETED;
		insert("0", parent);
		String t = insert(parent.id, task("work"));
		assertEquals("0", call("startTask", t));
		assertEquals(Task.STATUS_STARTED, get(t).status);
		assertFalse("".equals(get(t).startedDate));
		assertEquals("0", call("completeTask", t, "done well"));
		assertEquals(Task.STATUS_COMPLETED, get(t).status);
		assertEquals("done well", get(t).resultDescr);
		assertEquals(get(t).startedDate, get(t).completedDate);
		assertEquals("0", call("resetTask", t));
		assertEquals(Task.STATUS_NOT_STARTED, get(t).status);
		// The parent was inserted as completed, yet after its child's changes it reads as started.
		assertEquals(Task.STATUS_STARTED, get(parent.id).status);
	}

	@Test
	public void taskDeletedToTheDeletedFolder() throws Exception {
		Task t = task("gone");
		Task child = task("gone too");
		t.addChild(child);
		insert("0", t);
		String date = get(t.id).updatedDate;
		assertEquals("0", call("deleteTask", t.id));
		assertEquals("-6", call("getTask", child.id));
		assertEquals("gone", new Task(call("getHistoryTask", t.id, date), false).title);
		// The deleted subtree, child included, is written to deleted/<id>.xml in the data folder.
		String file = new String(Files.readAllBytes(new File(TestServer.root.toFile(), "deleted/" + t.id + ".xml").toPath()), "UTF-8");
		assertTrue(file.contains(child.id));
		assertEquals("-6", call("deleteTask", t.id));
		assertEquals("-50", call("deleteTask", "0"));
	}

	@Test
	public void templatesActivatedAndTaskMadeTemplate() {
		Task folder = task("plan");
		folder.objectType = Task.OBJECT_TYPE_TEMPLATE_FOLDER;
		Task step = task("step");
		step.objectType = Task.OBJECT_TYPE_TEMPLATE_TASK;
		folder.addChild(step);
		insert("0", folder);
		// Activation turns the template folder and its template child into a plain folder and
		// task.
		assertEquals("0", call("activateTemplates", folder.id));
		assertEquals(Task.OBJECT_TYPE_FOLDER, get(folder.id).objectType);
		assertEquals(Task.OBJECT_TYPE_TASK, get(step.id).objectType);
		assertEquals("0", call("taskToTemplate", folder.id));
		assertEquals(Task.OBJECT_TYPE_TEMPLATE_TASK, get(step.id).objectType);
	}

	@Test
	public void taskCopiedRepeatedBaselinedAndReassigned() {
		String p = insert("0", task("P"));
		Task a = task("A");
		a.status = Task.STATUS_COMPLETED;
		insert(p, a);
		String copy = call("copyTask", a.id, p);
		assertEquals("AA", children(p));
		assertEquals("0", call("deleteTask", copy));
		// A copy placed as A's own sibling gives "AA"; repeatTask then adds a third, not-started
		// copy of the completed A.
		call("copyTaskToSibling", a.id, a.id);
		String repeated = call("repeatTask", a.id);
		assertEquals("AAA", children(p));
		assertEquals(Task.STATUS_NOT_STARTED, get(repeated).status);
		// The baseline is a separate task of template type whose id A keeps in its baseline field.
		String baseline = call("createBaseline", a.id);
		assertEquals(baseline, get(a.id).baseline);
		assertEquals(Task.OBJECT_TYPE_TEMPLATE_TASK, get(baseline).objectType);
		assertEquals("0", call("reassignTask", p, "1", "4", null));
		assertEquals("1", get(a.id).assignedTo);
	}

	@Test
	public void currentTaskTimed() {
		String t = insert("0", task("timed"));
		assertEquals("-6", call("setCurrentTaskId", "no such task"));
		assertEquals("0", call("setCurrentTaskId", t));
		assertEquals(t, call("getCurrentTaskId"));
		// Runs the server's timer step by hand, which adds work to the current task.
		ProjectEngineServer.peserver.service.updateCurrentTask();
		assertTrue(get(t).workDone > 0);
		assertEquals("0", call("setCurrentTaskId", ""));
		assertEquals("", call("getCurrentTaskId"));
	}

	@Test
	public void iconPropertiesFromTheSettings() throws Exception {
		// The data folder has no settings/icon.properties, so the reply is -6 until the file is
		// written.
		assertEquals("-6", call("getIconProperties"));
		File file = new File(TestServer.root.toFile(), "settings/icon.properties");
		Files.write(file.toPath(), "0=red.gif\n".getBytes());
		assertEquals("0=red.gif", call("getIconProperties"));
		file.delete();
	}

	@Test
	public void changeHoldsAfterRestart() {
		Task t = task("before restart");
		insert("0", t);
		t.title = "after restart";
		call("updateTask", t.toXML(false).toString());
		String copy = call("copyTask", t.id, t.id);

		ProjectEngineServer restarted = new ProjectEngineServer(false);
		// Replaying the log restores both the update and the copy on the restarted server.
		restarted.syncServices("logs/actionlog.txt");
		assertEquals("after restart", restarted.service.taskTree.findTask(t.id).title);
		assertNotNull(restarted.service.taskTree.findTask(copy));

		restarted.service.saveXMLFiles(true);
		// A server built after the save, with no replay, reads the new title from the files.
		assertEquals("after restart", new ProjectEngineServer(false).service.taskTree.findTask(t.id).title);
	}
}
