/*
 * Drives the day report of MidletMain on the headless phone. Each test starts on an empty store
 * that holds the projects Alpha, Beta and Lunch in rows 0 to 2, adds closed records straight
 * through the DAO, presses commands, and compares the report's rows as text. A closed record reads
 * "project start duration", an open one reads "project start - duration", and a summary row reads
 * "project - total". Two tests start the phone again over the same store to check what was saved.
 */
package se.obsanor.simplepunch.ui.midlet;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static se.obsanor.simplepunch.ui.midlet.Phone.at;
import static se.obsanor.simplepunch.ui.midlet.Phone.rows;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import se.obsanor.simplepunch.TimeRecord;

/** Tests of the "Report" list and the forms behind it. */
public class DayReportTest {
	private Phone phone;
	/**
	 * These are the MIDlet's own List objects, read by reflection. await compares by identity, so
	 * these must be the very objects it shows.
	 */
	private List projects;
	private List report;

	@Before
	public void start() throws Exception {
		phone = Phone.start(true);
		projects = phone.list("projectList");
		report = phone.list("reportList");
		// The order of creation fixes the row numbers that record() and select() take below.
		phone.createProject("Alpha");
		phone.createProject("Beta");
		phone.createProject("Lunch");
	}

	/** On the report: Change Date, the date picked, Done. */
	private void changeDate(String day) throws Exception {
		// Read before the press so that await can check this very form is the one shown.
		Displayable form = (Displayable) phone.field("changeDayReportDateForm");
		phone.press(report, "Change Date");
		phone.await(form);
		((DateField) phone.field("changeDayReportDate")).setDate(at(day + " 00:00"));
		phone.press(form, "Done");
		phone.await(report);
	}

	@Test
	public void dayReportListsTheRecordsStartedToday() throws Exception {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// A Beta record on another day, which must not show up on today's report.
		phone.record(1, "20260304 08:00", "20260304 09:00");
		// 00:10 to 01:40 is 90 minutes, shown as 1:30.
		phone.record(0, today + " 00:10", today + " 01:40");
		phone.select("projectList", 1, "Punch");
		// Punch stamps the clock, so the expected start text is built from the stored record.
		Date start = phone.dao().getFirstOpenTimeRecord().getStartTime();

		phone.press(projects, "Dayreport");
		phone.await(report);
		assertEquals(today, report.getTitle());
		// The open Beta record has no end, which shows as "-", and it counts 0:00 because it was
		// just opened.
		assertEquals(asList("Alpha 00:10 1:30", "Beta " + new SimpleDateFormat("HH:mm").format(start) + " - 0:00"),
				rows(report));
	}

	@Test
	public void changeDateShowsThatDaysReport() throws Exception {
		phone.record(0, "20260305 08:00", "20260305 09:30");
		phone.press(projects, "Dayreport");
		changeDate("20260305");
		// The title follows the date picked, in yyyyMMdd form.
		assertEquals("20260305", report.getTitle());
		assertEquals(asList("Alpha 08:00 1:30"), rows(report));

		changeDate("20260306");
		// A day with no record gives an empty list.
		assertEquals(asList(), rows(report));
		phone.press(report, "Change Date");
		// Back on the date form returns to the report.
		phone.press((Displayable) phone.field("changeDayReportDateForm"), "Back");
		phone.await(report);
	}

	@Test
	public void summaryTotalsEachProjectAndLeavesLunchOut() throws Exception {
		phone.record(0, "20260305 08:00", "20260305 09:30");
		phone.record(2, "20260305 12:00", "20260305 12:45");
		phone.record(1, "20260305 13:00", "20260305 14:00");
		phone.record(0, "20260305 14:00", "20260305 14:15");
		// This Alpha hour falls on the next day and must not be counted.
		phone.record(0, "20260306 08:00", "20260306 09:00");
		phone.press(projects, "Dayreport");
		changeDate("20260305");
		phone.press(report, "Show Summary");
		phone.await(report);
		java.util.List<String> rows = rows(report);
		// Alpha is 1:30 + 0:15 = 1:45. Lunch shows in parentheses and stays out of the total, so
		// the total is 1:45 + 1:00 = 2:45. The set ignores the order of the project rows; only
		// Total must come last.
		assertEquals(new HashSet<>(asList("Alpha - 1:45", "Beta - 1:00", "Lunch - (0:45)")),
				new HashSet<>(rows.subList(0, 3)));
		assertEquals(asList("Total - 2:45"), rows.subList(3, rows.size()));

		// Edit on the Total row (row 3) leaves the summary as it was.
		phone.select("reportList", 3, "Edit");
		phone.await(report);
		assertEquals(rows, rows(report));
	}

	@Test
	public void editTimeSavesDeletesAndGoesBack() throws Exception {
		phone.record(0, "20260305 08:00", "20260305 09:30");
		phone.record(1, "20260305 10:00", "20260305 11:00");
		Displayable form = (Displayable) phone.field("editTimeRecordForm");
		TextField comment = (TextField) phone.field("timeRecordComment");
		DateField end = (DateField) phone.field("timeRecordEndTime");
		phone.press(projects, "Dayreport");
		changeDate("20260305");

		phone.select("reportList", 0, "Edit");
		phone.await(form);
		// A record saved without a comment shows empty text.
		assertEquals("", comment.getString());
		assertEquals(at("20260305 08:00"), ((DateField) phone.field("timeRecordStartTime")).getDate());
		assertEquals(at("20260305 09:30"), end.getDate());
		comment.setString("Planning");
		end.setDate(at("20260305 10:00"));
		phone.press(form, "Done");
		phone.await(report);
		// Moving the end from 09:30 to 10:00 makes Alpha 2:00.
		assertEquals(asList("Alpha 08:00 2:00", "Beta 10:00 1:00"), rows(report));

		phone.select("reportList", 1, "Edit");
		// Back leaves row 1 unchanged before it is deleted.
		phone.press(form, "Back");
		phone.await(report);
		phone.select("reportList", 1, "Edit");
		phone.press(form, "Delete");
		assertEquals(asList("Alpha 08:00 2:00"), rows(report));

		// A new MIDlet over the kept store shows that both the edit and the delete were written.
		phone = Phone.start(false);
		TimeRecord[] day = phone.dao().getTimeRecordForSingleDay(at("20260305 00:00"));
		assertEquals(1, day.length);
		assertEquals("Planning", day[0].getComment());
		assertEquals(at("20260305 10:00"), day[0].getEndTime());
	}

	@Test
	public void clearAllTimedataEmptiesTheStoreEvenWhenItHoldsNoRecord() throws Exception {
		phone.press(projects, "Dayreport");
		phone.press(report, "Clear all timedata");
		phone.await(projects);

		phone.record(0, "20260305 08:00", "20260305 09:30");
		phone.select("projectList", 1, "Punch");
		phone.press(projects, "Dayreport");
		phone.press(report, "Clear all timedata");
		phone.await(projects);
		phone = Phone.start(false);
		assertNull(phone.dao().getTimeRecordForSingleDay(at("20260305 00:00")));
		assertNull(phone.dao().getFirstOpenTimeRecord());
	}
}
