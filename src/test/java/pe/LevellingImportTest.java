/*
 * Covers resource levelling, text and MS Project imports on the shared TestServer, and status,
 * processor and template jobs on separate config-only servers. Tests on the running server build
 * their tasks and users inside synchronized(s) and remove them at the end, so the shared trees are
 * changed under the same lock as Services.
 */
package pe;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;

/** levelResources, the imports and the timer jobs of the server that TestServer starts. */
public class LevellingImportTest {
	static SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");

	static String day(int days) {
		// Date that lies the given number of whole days from now, in yyyy-MM-dd; day(0) is today.
		// The 24L keeps the product long, since int arithmetic would overflow past 24 days.
		return date.format(new Date(System.currentTimeMillis() + days * 24L * 60 * 60 * 1000));
	}

	static Task task(Task parent, String attributes) {
		// A fresh GUID per task keeps test tasks apart from anything else in the shared tree.
		Task t = new Task("<task id=\"" + PEUtil.createGUID() + "\" " + attributes + "/>", false);
		parent.addChild(t);
		return t;
	}

	static User user(Services s, String nonWorkingDays) {
		User u = new User(PEUtil.createGUID(), "Leveller " + nonWorkingDays);
		// Weekends get 8 hours so that every day counts as a working day and the expected dates do
		// not depend on today's weekday.
		u.workSat = u.workSun = 8;
		u.nonWorkingDays = nonWorkingDays;
		s.unitTree.addChild(u);
		return u;
	}

	static Services server() throws Exception {
		TestServer.client();
		return ProjectEngineServer.peserver.service;
	}

	/** Takes the test's top task and users out of the running server again. */
	static void remove(Services s, Task t, User... users) {
		synchronized (s) {
			s.taskTree.removeChildTask(t.id);
			for (User u : users) s.unitTree.removeChildUnit(u.id);
		}
	}

	@Test
	public void levellingGivesEachUserItsTasksInPriorityOrder() throws Exception {
		Services s = server();
		Task root, t1, t2, t3, t4, t5, done;
		User a, b;
		synchronized (s) {
			// Both users get a non-working entry for today, and b gets a second one for day 3.
			String off = day(0) + ":" + day(0) + "=<0";
			a = user(s, off);
			b = user(s, off + "#" + day(3) + ":" + day(3) + "=<0");
			root = task(s.taskTree, "title=\"plan\"");
			t1 = task(root, "assigned_to=\"" + a.id + "\" priority=\"3\" work_left=\"12\"");
			t2 = task(root, "assigned_to=\"" + a.id + "\" priority=\"1\" work_left=\"4\"");
			t3 = task(root, "assigned_to=\"" + b.id + "\" priority=\"2\" work_left=\"8\" predecessors=\"" + t1.id + "\"");
			t4 = task(root, "assigned_to=\"" + b.id + "\" priority=\"3\" work_left=\"20\"");
			t5 = task(root, "assigned_to=\"" + a.id + "\" priority=\"1\" work_left=\"1000\"");
			done = task(root, "assigned_to=\"" + a.id + "\" priority=\"3\" work_left=\"8\" status=\"2\"");
		}
		// Worked result at 8 hours a day. a does t1 (priority 3, 12h) first, on day 1 and day 2,
		// then t2 (4h) in the rest of day 2. b does t4 (20h) on day 1, day 2 and day 4 (8+8+4),
		// since day 3 is off. t3 waits for t1 and for b, so it runs from the free half of day 4
		// into day 5. t5 and the completed task get no dates.
		assertEquals("0", TestServer.call("1", "admin", "levelResources", root.id, "28", "08:00", "8", "priority", "0", "due_date", "1", "0"));
		assertEquals(day(1) + " " + day(2), t1.estStartedDate + " " + t1.estCompletedDate);
		assertEquals(day(2) + " " + day(2), t2.estStartedDate + " " + t2.estCompletedDate);
		assertEquals(day(4) + " " + day(5), t3.estStartedDate + " " + t3.estCompletedDate);
		assertEquals(day(1) + " " + day(4), t4.estStartedDate + " " + t4.estCompletedDate);
		assertEquals(" ", t5.estStartedDate + " " + t5.estCompletedDate);
		assertEquals(" ", done.estStartedDate + " " + done.estCompletedDate);
		assertEquals(day(1) + " " + day(5), root.estStartedDate + " " + root.estCompletedDate);
		// An unknown root task gives -6.
		assertEquals("-6", TestServer.call("1", "admin", "levelResources", "no such task", "28", "08:00", "8", "priority", "0", "", "1", "0"));
		remove(s, root, a, b);
	}

	@Test
	public void textFileBecomesTasks() throws Exception {
		Services s = server();
		Task parent;
		synchronized (s) {
			parent = task(s.taskTree, "title=\"text import\"");
		}
		// The column list "title;;work_left" skips the middle field, and the quoted "Beta;quoted"
		// stays one title despite the separator.
		String text = "Alpha;x;5\r\n\"Beta;quoted\";y;7\r\n";
		assertEquals("0", TestServer.call("1", "admin", "importTextFile", parent.id, PEUtil.string2Hex(text), "1", "2", "title;;work_left"));
		// Without a column list, the tab-separated header row names the columns.
		text = "title\twork_left\tassigned_to\nGamma\t3\t1\n";
		assertEquals("0", TestServer.call("1", "admin", "importTextFile", parent.id, PEUtil.string2Hex(text)));
		assertEquals(3, parent.getChildren().size());
		String[] titles = { "Alpha", "Beta;quoted", "Gamma" };
		double[] work = { 5, 7, 3 };
		for (int i = 0; i < 3; i++) {
			Task t = parent.getChildAt(i);
			assertEquals(titles[i], t.title);
			assertEquals(work[i], t.workLeft, 0.0);
			assertEquals("1", t.assignedBy);
			// findTask shows that imported tasks are indexed in the tree as well as attached to
			// the parent.
			assertSame(t, s.taskTree.findTask(t.id));
		}
		assertEquals("1", parent.getChildAt(2).assignedTo);
		remove(s, parent);
	}

	@Test
	public void msProjectPlanBecomesTasks() throws Exception {
		Services s = server();
		Task parent;
		synchronized (s) {
			parent = task(s.taskTree, "title=\"plan import\"");
		}
		// The level-0 summary "Plan" is not imported, so Phase is the only child, with Design and
		// Build under it. PT7H30M0S becomes 7.5 hours and PercentComplete 50 gives status 1.
		// Phase's PT24H still gives 0 work left. Build's PredecessorLink to UID 2 becomes Design's
		// new id, and its assignment maps resource "Administrator" to user 1.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Project xmlns=\"http://schemas.microsoft.com/project\"><Tasks>"
			+ "<Task><UID>0</UID><Name>Plan</Name><OutlineNumber>0</OutlineNumber><OutlineLevel>0</OutlineLevel><Summary>1</Summary></Task>"
			+ "<Task><UID>1</UID><Name>Phase</Name><OutlineNumber>1</OutlineNumber><OutlineLevel>1</OutlineLevel><Summary>1</Summary><Work>PT24H0M0S</Work></Task>"
			+ "<Task><UID>2</UID><Name>Design</Name><OutlineNumber>1.1</OutlineNumber><OutlineLevel>2</OutlineLevel><Start>2027-01-04T08:00:00</Start>"
			+ "<Finish>2027-01-05T17:00:00</Finish><Work>PT16H0M0S</Work><PercentComplete>50</PercentComplete><Notes>Sketch</Notes></Task>"
			+ "<Task><UID>3</UID><Name>Build</Name><OutlineNumber>1.2</OutlineNumber><OutlineLevel>2</OutlineLevel><Work>PT7H30M0S</Work>"
			+ "<PredecessorLink><PredecessorUID>2</PredecessorUID><Type>1</Type></PredecessorLink></Task>"
			+ "</Tasks><Resources><Resource><UID>1</UID><Name>Administrator</Name></Resource></Resources>"
			+ "<Assignments><Assignment><UID>1</UID><TaskUID>3</TaskUID><ResourceUID>1</ResourceUID></Assignment></Assignments></Project>";
		assertEquals("0", TestServer.call("1", "admin", "importMSProjectXml", parent.id, PEUtil.string2Hex(xml)));
		assertEquals(1, parent.getChildren().size());
		Task phase = parent.getChildAt(0);
		assertEquals("Phase", phase.title);
		assertEquals(0.0, phase.workLeft, 0.0);
		Task design = phase.getChildAt(0), build = phase.getChildAt(1);
		assertEquals("Design 16.0 1 2027-01-04 2027-01-05 Sketch", design.title + " " + design.workLeft + " " + design.status + " "
			+ design.estStartedDate + " " + design.estCompletedDate + " " + design.goalDescr);
		assertEquals("Build 7.5 1", build.title + " " + build.workLeft + " " + build.assignedTo);
		assertEquals(design.id, build.predecessors);
		assertSame(build, s.taskTree.findTask(build.id));
		remove(s, parent);
	}

	/** A config-only server over the test data, whose jobs are called as Scheduler calls them. */
	static Services offline() throws Exception {
		TestServer.client();
		return new ProjectEngineServer(false).service;
	}

	@Test
	public void updateStatusStartsAndCompletesTasksWhoseTimeHasCome() throws Exception {
		// Each call builds a new server object, whose jobs are called directly here.
		Services s = offline();
		Task root = task(s.taskTree, "title=\"timers\"");
		Task due = task(root, "timer_action=\"1\" delivery_date=\"" + day(-1) + "\"");
		Task later = task(root, "timer_action=\"1\" delivery_date=\"" + day(1) + "\"");
		Task ends = task(root, "timer_action=\"2\" status=\"1\" delivery_date=\"" + day(0) + "\" delivery_time=\"00:00\"");
		Task finish = task(root, "title=\"finish me\" auto_complete_if=\"title=*finish\"");
		Task high = task(root, "priority=\"3\" auto_start_if=\"priority=3\"");
		Task first = task(root, "status=\"2\"");
		Task next = task(root, "predecessors=\"" + first.id + "\"");
		Task waits = task(root, "predecessors=\"" + later.id + "\"");
		// Expected results: the timer that was due yesterday starts and the one due tomorrow does
		// not. The end timer due today at 00:00 completes. The auto_complete_if and auto_start_if
		// conditions match their own tasks. next starts because its predecessor is complete, and
		// waits does not because later has not started.
		s.updateStatus("", "");
		assertEquals(Task.STATUS_STARTED, due.status);
		assertEquals(Task.STATUS_NOT_STARTED, later.status);
		assertEquals(Task.STATUS_COMPLETED, ends.status);
		assertEquals(Task.STATUS_COMPLETED, finish.status);
		assertEquals(Task.STATUS_STARTED, high.status);
		assertEquals(Task.STATUS_STARTED, next.status);
		assertEquals(Task.STATUS_NOT_STARTED, waits.status);
	}

	@Test
	public void taskProcessorTasksAreRunOnTheServer() throws Exception {
		Services s = offline();
		File out = new File(TestServer.root.toFile(), "processed.txt");
		// Only tasks assigned to this user are processed, which is why other stays not started.
		s.setTaskProcessorUser("1");
		Task root = task(s.taskTree, "title=\"processor\"");
		// &quot; puts quote marks around the path in the save command.
		Task save = task(root, "assigned_to=\"1\" goal_descr=\"save &quot;" + out.getPath() + "&quot; hello\"");
		Task fails = task(root, "assigned_to=\"1\" goal_descr=\"load /no/such/file.xml\"");
		Task other = task(root, "assigned_to=\"someone else\" goal_descr=\"load /no/such/file.xml\"");
		s.processTaskProcessorTasks();
		assertEquals("hello", new String(Files.readAllBytes(out.toPath())).trim());
		assertEquals(Task.STATUS_COMPLETED, save.status);
		assertTrue(save.resultDescr, save.resultDescr.startsWith("0 Saved file"));
		assertEquals(Task.STATUS_STARTED, fails.status);
		// A failed command leaves the task started, and its result text begins with the error
		// code.
		assertTrue(fails.resultDescr, fails.resultDescr.startsWith("-109"));
		assertEquals(Task.STATUS_NOT_STARTED, other.status);
	}

	@Test
	public void tasksTakeTheFieldsOfTheirTaskType() throws Exception {
		Services s = offline();
		Task type = task(s.taskTree, "object_type=\"1\" is_visible_template=\"1\" visible_fields=\"title;work_left\" custom_meta=\"meta\"");
		Task t = task(s.taskTree, "task_type=\"" + type.id + "\"");
		// Copies visible_fields and custom_meta from the type template to each task that names it
		// in task_type.
		s.taskTree.updateTasksFromTemplate();
		assertEquals("title;work_left meta", t.visibleFields + " " + t.customMeta);
	}

	@Test
	public void onlineUsersFollowTheFloatingLicences() throws Exception {
		assertEquals("0", TestServer.call("1", "admin", "checkPassword"));
		ProjectEngineServer server = ProjectEngineServer.peserver;
		// checkPassword has just logged user 1 in, so this pass marks the user online. Once
		// TestServer.freeLicences runs, the next pass sets online back to 0.
		server.updateOnlineUsers();
		assertEquals(1, server.service.unitTree.findUser("1").online);
		TestServer.freeLicences();
		server.updateOnlineUsers();
		assertEquals(0, server.service.unitTree.findUser("1").online);
	}
}
