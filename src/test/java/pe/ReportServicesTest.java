/*
 * Each test builds a fresh branch under root "0" through the running test server's task services
 * and deletes it afterward, so the reports see exactly three children with fixed dates and work.
 * insertTask's answer is kept as each task's id and used as the parent or target of later calls.
 * Report answers are parsed by column into one attribute per row, so each assert compares a whole
 * column in row order.
 */
package pe;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The report services on a branch built through the task services: A completed late, B started, C not started. */
public class ReportServicesTest {
	/**
	 * The ids answered by insertTask: p is the branch, and a, b and c are its three children.
	 */
	String p, a, b, c;

	static String call(String service, String... params) {
		return TestServer.call("1", "admin", service, params);
	}

	static String insert(String parent, String attributes) {
		return call("insertTask", parent, "<task id=\"" + PEUtil.createGUID() + "\" " + attributes + "/>");
	}

	@Before
	public void buildBranch() {
		p = insert("0", "title=\"Branch\" object_type=\"2\" assigned_by=\"1\"");
		a = insert(p, "title=\"Alpha\" assigned_to=\"1\" status=\"2\" priority=\"3\" started_date=\"2024-01-02\" completed_date=\"2024-01-05\" due_date=\"2024-01-04\" work_left=\"8\" updated_date=\"2024-01-01 09:00:00\" work_left_details=\"2024-01-01=10;2024-01-03=4;2024-01-05=0\"");
		b = insert(p, "title=\"beta\" assigned_to=\"1\" status=\"1\" priority=\"1\" started_date=\"2024-01-03\" updated_date=\"2024-01-02 08:00:00\" work_left=\"10\" work_done=\"2\" work_left_details=\"2024-01-02=8\"");
		c = insert(p, "title=\"Gamma\" work_left=\"5\" created_date=\"2024-01-01 00:00:00\" updated_date=\"2024-01-03 10:00:00\"");
		// Two changes of A's estimate go to the history list: 8, then 10, now 12.
		assertEquals("0", call("updateTask", "<task id=\"" + a + "\" work_left=\"4\" work_done=\"6\"/>"));
		assertEquals("0", call("updateTask", "<task id=\"" + a + "\" work_left=\"0\" work_done=\"12\"/>"));
	}

	@After
	public void removeBranch() {
		assertEquals("0", call("deleteTask", p));
	}

	/** The values of one attribute of the rows under the answer's top element. */
	static Vector<String> column(String xml, String top, String attribute) {
		XMLContainer x = new XMLContainer();
		x.addXMLString(xml);
		Vector<String> v = new Vector<String>();
		// Each row path is joined to the attribute name with a dot to form the attribute's path.
		for (Object path : x.getInstanceComponents(top)) v.add(x.getAttribute(path + "." + attribute));
		return v;
	}

	static String titles(String xml) {
		return String.join(",", column(xml, "task_list", "title"));
	}

	@Test
	public void taskListFiltersAndSorts() {
		// Title order ignores case: ascending gives Alpha, beta, Gamma, although "Gamma" comes
		// before "beta" in plain character order.
		assertEquals("Alpha,beta,Gamma", titles(call("getTaskList", p, "", "title", "1", "", "0")));
		assertEquals("Gamma,beta,Alpha", titles(call("getTaskList", p, "", "title", "0", "", "0")));
		// Blank values sort last both ways; the second key orders equal first keys.
		assertEquals("beta,Alpha,Gamma", titles(call("getTaskList", p, "", "priority", "1", "", "0")));
		assertEquals("Alpha,beta,Gamma", titles(call("getTaskList", p, "", "priority", "0", "", "0")));
		// A and B share assignee 1, so the title key, here descending, puts beta before Alpha; C
		// has no assignee and sorts last.
		assertEquals("beta,Alpha,Gamma", titles(call("getTaskList", p, "", "assigned_to", "1", "title", "0")));
		assertEquals("Alpha,beta", titles(call("getTaskList", p, "status=1|status=2", "title", "1", "", "0")));
		// Alpha is excluded by !(status=2), and of the rest only Gamma matches the title pattern.
		assertEquals("Gamma", titles(call("getTaskList", p, "title=*MM&!(status=2)", "title", "1", "", "0")));
		// A special id in the list that is no unit (-2, the assigner) is passed over.
		assertEquals("Alpha,beta", titles(call("getTaskList", p, "assigned_to=#-2;1", "title", "1", "", "0")));
		assertEquals("beta", titles(call("getTaskList", "0", "id=" + b, "", "0")));
		// An unknown parent id is answered with -6.
		assertEquals("-6", call("getTaskList", "nosuchtask", "", "", "0", "", "0"));

		// Only B is listed: A, though assigned to user 1, is completed, and C has no assignee.
		String mine = call("getYourTaskList", "title", "1");
		assertTrue(mine.contains(b));
		assertFalse(mine.contains(a) || mine.contains(c));
	}

	@Test
	public void statusAndBurndownFollowTheDates() {
		String status = call("getStatusReport", p);
		// Rows fall on each start or completion date: A starts on 01-02, B on 01-03, and A
		// completes on 01-05, after its 01-04 due date, which makes it late.
		assertEquals("[2024-01-02, 2024-01-03, 2024-01-05]", column(status, "status_report", "date").toString());
		assertEquals("[1, 1, 0]", column(status, "status_report", "started").toString());
		assertEquals("[0, 0, 1]", column(status, "status_report", "completed_late").toString());
		assertEquals("[1, 2, 2]", column(status, "status_report", "tot_started").toString());

		// From each task's states, not its details: A completed counts 0, B 10 from the 2nd, C 5 from the 3rd.
		String burndown = call("getBurndownReport", p, "2024-01-02", "2024-01-05");
		assertEquals("[10, 15, 15, 15]", column(burndown, "burndown_report", "work_remaining").toString());
		// The ideal line runs straight from the first day's 10 to 0 over four days, in steps of
		// 10/3, rounded: 10, 6.67, 3.33, 0.
		assertEquals("[10, 6.67, 3.33, 0]", column(burndown, "burndown_report", "ideal_work_remaining").toString());
		// Month 13 makes the start date invalid, which is answered with -16.
		assertEquals("-16", call("getBurndownReport", p, "2024-13-01", ""));
	}

	@Test
	public void estimationReportsFollowTheWork() {
		String summary = call("getEstimationSummaryReport", p);
		assertEquals("[Branch, Alpha, beta, Gamma]", column(summary, "estimation_summary_report", "title").toString());
		// The branch row adds up its children: work done 12 + 2 + 0 = 14 and work left 0 + 10 + 5
		// = 15.
		assertEquals("[14, 12, 2, 0]", column(summary, "estimation_summary_report", "work_done_total").toString());
		assertEquals("[15, 0, 10, 5]", column(summary, "estimation_summary_report", "work_left_total").toString());

		// A change that keeps the estimate adds no row.
		assertEquals("0", call("updateTask", "<task id=\"" + a + "\" goal_descr=\"done\"/>"));
		String history = call("getEstimationHistoryReport", a);
		assertEquals("[8, 10, 12]", column(history, "estimation_history", "estimation").toString());
		// Accuracy is each estimate against the final 12, as a rounded percentage: 8/12 gives 67,
		// 10/12 gives 83 and 12/12 gives 100.
		assertEquals("[67, 83, 100]", column(history, "estimation_history", "accuracy").toString());

		String accuracy = call("getEstimationAccuracyReport", p, "1");
		assertEquals("[Alpha]", column(accuracy, "estimation_accuracy_report", "title").toString());
		assertEquals("[8]", column(accuracy, "estimation_accuracy_report", "first").toString());
		assertEquals("[12]", column(accuracy, "estimation_accuracy_report", "final").toString());
		assertEquals("[67]", column(accuracy, "estimation_accuracy_report", "average_accuracy").toString());

		String taskHistory = call("getTaskHistoryList", a);
		XMLContainer x = new XMLContainer();
		x.addXMLString(taskHistory);
		// The three entries match the three estimates in the history list.
		assertEquals(3, x.getInstanceComponents("history_list").size());
		assertEquals("6", x.getAttribute("history_list.history.1.task.0.work_done"));
		assertEquals("2024-01-01 09:00:00", x.getAttribute("history_list.history.2.task.0.updated_date"));
		assertTrue(call("getHistoryList", "1000").contains("2024-01-01 09:00:00"));

		String summaryHtml = call("getTaskSummary", p);
		// The HTML summary shows the branch totals of 15 left and 14 done.
		assertTrue(summaryHtml.contains("Summary of Branch") && summaryHtml.contains("<td>15</td>") && summaryHtml.contains("<td>14</td>"));
		assertEquals("-6", call("getTaskSummary", "nosuchtask"));
	}

	@Test
	public void plannedWorkloadMarksTheOverload() {
		Calendar monday = Calendar.getInstance();
		// k is the number of days until the next Monday, 0 when today is Monday; for a Wednesday
		// (DAY_OF_WEEK 4), (2 - 4 + 7) % 7 = 5.
		int k = (Calendar.MONDAY - monday.get(Calendar.DAY_OF_WEEK) + 7) % 7;
		monday.add(Calendar.DATE, k);
		String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(monday.getTime());
		// All 10 hours of B's remaining work are planned on that one day.
		assertEquals("0", call("updateTask", "<task id=\"" + b + "\" est_started_date=\"" + day + "\" est_completed_date=\"" + day + "\"/>"));

		String xml = call("getPlannedWorkloadReport", p, "1", "10", "0", "08:00", "8");
		// One row for user 1 and one for B, whose id is prefixed with the user's id.
		assertEquals("[1, 1-" + b + "]", column(xml, "planned_workload_report", "id").toString());
		assertEquals("[L##10, S##10]", column(xml, "planned_workload_report", "day" + k).toString());
		assertEquals("[, ]", column(xml, "planned_workload_report", "day" + (k + 1)).toString());

		String form = call("servicePlannedWorkloadForm", p, "1", "10", "0", "08:00", "8");
		// 10 hours on a day given as 8 hours long is shown in a red cell.
		assertTrue(form.contains("<th>" + day + "</th>") && form.contains("<td bgcolor=\"red\">10</td>"));
	}

	@Test
	public void customReportIsStoredListedAndDeleted() throws Exception {
		Report r = new Report();
		// The id in the name keeps the report apart from others on the shared server.
		r.setName("Open work " + r.getId());
		assertEquals("0", call("insertReport", r.toXML().toString()));
		assertTrue(call("getReports").contains(r.getName()));
		r.setDescription("changed");
		assertEquals("0", call("insertReport", r.toXML().toString()));
		String list = call("getReports");
		// Inserting the same id again replaces the report, so its id appears only once in the
		// list.
		assertEquals(list.indexOf("id=\"" + r.getId()), list.lastIndexOf("id=\"" + r.getId()));
		assertTrue(list.contains("description=\"changed\""));
		r.setName(" ");
		// A blank name is refused with -57.
		assertEquals("-57", call("insertReport", r.toXML().toString()));

		// Another user's report shows only when it is visible to this user.
		java.lang.reflect.Field f = Services.class.getDeclaredField("reportContainer");
		f.setAccessible(true);
		ReportContainer container = (ReportContainer) f.get(ProjectEngineServer.peserver.service);
		container.getReport(r.getId()).setCreatedBy("2");
		assertFalse(call("getReports").contains(r.getId()));
		// A report hidden from this user cannot be deleted either, and the call answers -6.
		assertEquals("-6", call("deleteReport", r.getId()));
		container.getReport(r.getId()).setVisibleTo("1");
		assertTrue(call("getReports").contains(r.getId()));

		assertEquals("0", call("deleteReport", r.getId()));
		assertFalse(call("getReports").contains(r.getId()));
	}

	static String html(String stylesheet, String service, String... params) {
		HTTPRequest request = TestServer.request(service, params);
		request.addParameter("stylesheet", "stylesheets/" + stylesheet);
		request.addParameter("error_stylesheet", "stylesheets/error.xsl");
		// The request goes through the client's callOnOffLineService path with its stylesheet
		// parameters.
		String response = TestServer.client.callOnOffLineService(request);
		assertTrue(response, response.startsWith("<html>"));
		return response;
	}

	@Test
	public void reportsTurnIntoHtml() {
		assertTrue(html("status_report.xsl", "getStatusReport", p).contains("<td>2024-01-05</td>"));
		assertTrue(html("burndown_report.xsl", "getBurndownReport", p, "2024-01-03", "2024-01-04").contains("<td>15</td>"));
		assertTrue(html("estimation_summary_report.xsl", "getEstimationSummaryReport", p).contains("<td>Gamma</td>"));
		assertTrue(html("estimation_history_report.xsl", "getEstimationHistoryReport", a).contains("<td>83</td>"));
		assertTrue(html("estimation_accuracy_report.xsl", "getEstimationAccuracyReport", p, "").contains("<td>67</td>"));
		assertTrue(html("history_list_report.xsl", "getTaskHistoryList", a).contains("<td>2024-01-01 09:00:00</td>"));
		assertTrue(html("report.xsl", "getEstimationSummaryReport", p).contains("<td>beta</td>"));
		assertTrue(html("task_tree_report.xsl", "getTaskList", p, "", "", "0").contains("<td>Alpha</td>"));
		assertTrue(html("message_list_report.xsl", "getNewMessages").contains("<th>Message</th>"));
		assertTrue(html("autogenerated.xsl", "getTaskList", p, "", "", "0").contains("<td>Alpha</td>"));
		// An error answer is rendered through the error stylesheet, with -6 in a cell.
		assertTrue(html("status_report.xsl", "getStatusReport", "nosuchtask").contains("<td>-6</td>"));

		// The generated stylesheet shows the chosen columns, in the order the service sorted.
		ProjectEngineServer.peserver.service.createStylesheet("title", "1", "title;work_left;no_such_column", "Open & late", "1",
			"autogenerated.xsl", "autogenerated_template.xsl");
		String list = html("autogenerated.xsl", "getTaskList", p, "", "title", "0");
		// The unknown column is dropped, leaving two header cells, so splitting on "<th>" gives 3
		// parts; the "&" in the heading is escaped.
		assertTrue(list, list.contains("<h1>Open &amp; late</h1>") && list.contains("<th>Title</th><th>Work left</th>") && list.split("<th>").length == 3);
		// With title sorted descending, Gamma comes before Alpha.
		assertTrue(list.indexOf("<td>Gamma</td><td>5</td>") < list.indexOf("<td>Alpha</td><td>0</td>"));
	}
}
