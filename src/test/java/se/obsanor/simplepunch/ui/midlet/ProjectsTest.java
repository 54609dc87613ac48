/*
 * Exercises the project list: creating, editing, deleting and punching projects. Results are
 * checked by the list rows, by each row's icon, and by the open record the DAO returns. A restart
 * either starts a new MIDlet over the kept store or pauses and resumes the same one. Both ways
 * reread the list field and wait for it, because a new MIDlet holds a new List.
 */
package se.obsanor.simplepunch.ui.midlet;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static se.obsanor.simplepunch.ui.midlet.Phone.rows;

import java.util.Date;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import se.obsanor.simplepunch.TimeRecord;

/** Tests of the "Select project" list. */
public class ProjectsTest {
	private Phone phone;
	private List projects;

	@Before
	public void start() throws Exception {
		phone = Phone.start(true);
		projects = phone.list("projectList");
	}

	private void restart(boolean newMidlet) throws Exception {
		if (newMidlet) {
			phone = Phone.start(false);
		} else {
			// Pause and then start on the same instance, as the phone does when it resumes the
			// MIDlet.
			MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
			MIDletBridge.getMIDletAccess(phone.midlet).startApp();
		}
		projects = phone.list("projectList");
		phone.await(projects);
	}

	private void punch(int row) throws Exception {
		phone.select("projectList", row, "Punch");
	}

	/** The icon of each row: "in" for green, "out" for red. */
	private java.util.List<String> icons() throws Exception {
		String[] icons = new String[projects.size()];
		for (int i = 0; i < icons.length; i++) {
			// Icons are compared by reference with the MIDlet's inImg and outImg; any other image
			// gives null.
			icons[i] = projects.getImage(i) == phone.field("inImg") ? "in"
					: projects.getImage(i) == phone.field("outImg") ? "out" : null;
		}
		return asList(icons);
	}

	private String openProject() throws Exception {
		TimeRecord open = phone.dao().getFirstOpenTimeRecord();
		// Null when no record is open; otherwise the name of the project the open record belongs
		// to.
		return open == null ? null : open.getProject().getShortDescription();
	}

	@Test
	public void startShowsStoredProjectsWithTheOpenOneGreen() throws Exception {
		phone.createProject("Alpha");
		phone.createProject("Beta");
		punch(1);
		restart(true);
		assertEquals(asList("Alpha", "Beta"), rows(projects));
		// Only Beta was punched in, so after the restart it alone is green.
		assertEquals(asList("out", "in"), icons());
	}

	@Test
	public void createProjectAddsAStoredRedRow() throws Exception {
		phone.createProject("Alpha");
		phone.await(projects);
		assertEquals(asList("Alpha"), rows(projects));
		assertEquals(asList("out"), icons());
		restart(true);
		assertEquals(asList("Alpha"), rows(projects));
	}

	@Test
	public void editProjectStoresTheNewText() throws Exception {
		Form form = (Form) phone.field("editProjectForm");
		phone.press(projects, "Edit project");
		// With no project yet, Edit project must not fail; only the form's title is checked here.
		assertEquals("Create/Edit project", form.getTitle());

		phone.createProject("Alpha");
		phone.createProject("Beta");
		// The selected row is the one Edit project works on, so the text field shows Beta.
		projects.setSelectedIndex(1, true);
		phone.press(projects, "Edit project");
		phone.await(form);
		TextField text = (TextField) phone.field("projectShortDescription");
		assertEquals("Beta", text.getString());
		text.setString("Gamma");
		phone.press(form, "Done");
		phone.await(projects);
		assertEquals(asList("Alpha", "Gamma"), rows(projects));
		restart(true);
		assertEquals(asList("Alpha", "Gamma"), rows(projects));
	}

	@Test
	public void deleteProjectFromTheListAfterACreateAndFromTheEditForm() throws Exception {
		phone.createProject("Alpha");
		phone.createProject("Beta");
		phone.createProject("Gamma");
		punch(0);
		projects.setSelectedIndex(0, true);
		phone.press(projects, "Delete project");
		// Deleting marks the row "<DELETED>" in place, so the rows keep their indices until a
		// restart drops them.
		assertEquals(asList("<DELETED>", "Beta", "Gamma"), rows(projects));

		Displayable form = (Displayable) phone.field("editProjectForm");
		projects.setSelectedIndex(1, true);
		phone.press(projects, "Edit project");
		phone.press(form, "Delete");
		assertEquals(asList("<DELETED>", "<DELETED>", "Gamma"), rows(projects));

		projects.setSelectedIndex(2, true);
		phone.press(projects, "Create project");
		// Delete on a form opened by Create project removes nothing, even though row 2 is
		// selected.
		phone.press(form, "Delete");
		assertEquals(asList("<DELETED>", "<DELETED>", "Gamma"), rows(projects));

		restart(true);
		assertEquals(asList("Gamma"), rows(projects));
		// The open record of the deleted Alpha is gone with it.
		assertNull(phone.dao().getTimeRecordForSingleDay(new Date()));
	}

	@Test
	public void punchTogglesByTheRules() throws Exception {
		phone.createProject("Alpha");
		phone.createProject("Beta");
		// Punch toggles. On a red project it opens a record, on the green one it closes the
		// record, and on another project it closes the open record and opens one there.
		punch(0);
		assertEquals("Alpha", openProject());
		assertEquals(asList("in", "out"), icons());
		punch(0);
		assertNull(openProject());
		assertEquals(asList("out", "out"), icons());
		punch(0);
		punch(1);
		assertEquals("Beta", openProject());
		assertEquals(asList("out", "in"), icons());
		TimeRecord[] today = phone.dao().getTimeRecordForSingleDay(new Date());
		// The four punches made three records (open, close, open, then close and open), so the
		// first two are ended.
		assertEquals(3, today.length);
		assertNotNull(today[0].getEndTime());
		assertNotNull(today[1].getEndTime());
	}

	@Test
	public void punchFollowsTheRulesAfterTheOpenRecordIsRemoved() throws Exception {
		phone.createProject("Alpha");
		phone.createProject("Beta");
		List report = phone.list("reportList");

		punch(0);
		phone.press(projects, "Dayreport");
		phone.press(report, "Clear all timedata");
		phone.await(projects);
		// Clearing the store also turns every icon red.
		assertEquals(asList("out", "out"), icons());
		punch(0);
		assertEquals("Alpha", openProject());

		phone.press(projects, "Dayreport");
		phone.select("reportList", 0, "Edit");
		// Deleting the open record through the report must leave Alpha ready to be opened again,
		// not closed.
		phone.press((Displayable) phone.field("editTimeRecordForm"), "Delete");
		phone.press(report, "Back");
		punch(0);
		assertEquals("Alpha", openProject());

		projects.setSelectedIndex(0, true);
		// This deletes the project that holds the open record; punching Beta then opens Beta.
		phone.press(projects, "Delete project");
		punch(1);
		assertEquals("Beta", openProject());

		restart(false);
		// After the resume the deleted row is gone, so row 0 is Beta and this punch closes its
		// record.
		punch(0);
		assertNull(openProject());
		assertEquals(asList("out"), icons());
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		phone.press(projects, "Exit");
		// Exit destroys the MIDlet, so MicroEmulator no longer holds a context for it.
		assertNull(MIDletBridge.getMIDletContext(phone.midlet));
	}
}
