/*
 * Unit tests of date conversion and validation, search-expression matching, quoted command
 * arguments and the work-left settings text format, all on tasks built in memory without a server.
 */
package pe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.junit.Test;

public class PEUtilTest {

	@Test
	public void taskDatesConvertAndInvalidDatesAreRefused() {
		Task t = new Task("t1");
		t.startedDate = "2021-03-15";
		t.createdDate = "2021-12-31 23:59:00";
		t.completedDate = "2021-02-30";
		Unit units = new Unit();
		// Month values take the form "yyyy - MM", taken from either a date or a date-time.
		assertEquals("2021 - 03", t.getAttributeValue("started_month_no", units));
		assertEquals("2021 - 12", t.getAttributeValue("created_month_no", units));
		// February 30 is not a real date, so the month value is empty.
		assertEquals("", t.getAttributeValue("completed_month_no", units));
		SimpleDateFormat sqlDate = new SimpleDateFormat("yyyy-MM-dd");
		assertTrue(PEUtil.checkDate("2024-02-29", sqlDate));
		assertFalse(PEUtil.checkDate("2023-02-29", sqlDate));
		// Trailing text after a valid date is refused.
		assertFalse(PEUtil.checkDate("2023-01-01x", sqlDate));
	}

	@Test
	public void searchExpressionsSplitOutsideParentheses() {
		Task t = new Task("t1");
		t.title = "Beta";
		t.status = Task.STATUS_STARTED;
		// The inner test fails on the title, so its negation is true. In the next case "beta"
		// matches "Beta", which shows matching ignores case.
		assertTrue(Task.isMatch(t, null, "status=1 & !(title=x & status=1)", "u1", "2021-01-01"));
		assertFalse(Task.isMatch(t, null, "status=1 & !(title=beta & status=1)", "u1", "2021-01-01"));
		assertTrue(Task.isMatch(t, null, "(title=a | title=beta) & status>0", "u1", "2021-01-01"));
	}

	@Test
	public void quotedCommandArgumentsKeepTheirSpaces() throws Exception {
		// The space in the file name checks that the quoted path stays as one argument.
		File f = File.createTempFile("pe util", ".xml");
		f.deleteOnExit();
		Files.write(f.toPath(), "<a/>".getBytes("UTF-8"));
		Task t = new Task("t1");
		t.goalDescr = "load   \"" + f.getPath() + "\"";
		assertEquals("<a/>", new ProcessService().process(t, null, null, "u1", "p"));
	}

	@Test
	public void workLeftDetailsRoundTripThroughSettings() {
		Task t = new Task("t1");
		t.setWorkLeftDetails("2021-03-15", 2.5);
		// Increases add to the day's value: 2.5 + 1.25 gives 3.75.
		t.increaseWorkLeftDetails("2021-03-15", 1.25);
		t.increaseWorkLeftDetails("2021-03-16", 1);
		Properties p = PEUtil.parseSettings(t.workLeftDetails);
		assertEquals("3.75", p.getProperty("2021-03-15"));
		assertEquals("1", p.getProperty("2021-03-16"));
		p.setProperty("filter", "a=1 & b#2?c;d|e");
		String s = PEUtil.createSettings(p);
		// The created text contains no '#', '?' or '|', yet it parses back to equal properties.
		assertFalse(s.matches(".*[#?|].*"));
		assertEquals(p, PEUtil.parseSettings(s));
	}
}
