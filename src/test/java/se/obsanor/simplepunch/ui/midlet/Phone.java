package se.obsanor.simplepunch.ui.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import se.obsanor.simplepunch.TimeRecord;
import se.obsanor.simplepunch.dao.SimplePunchDAO;

/**
 * MidletMain on MicroEmulator's headless device in this JVM, with its record store in files under
 * user.home. Commands go through MicroEmulator's own dispatch, as a key press would send them.
 */
class Phone {
	final MidletMain midlet;

	private Phone(MidletMain midlet) {
		this.midlet = midlet;
	}

	/** Starts the MIDlet, as a user does after a restart; a fresh phone has an empty store. */
	static Phone start(boolean fresh) throws Exception {
		if (fresh) {
			File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
			for (int i = 0; stores != null && i < stores.length; i++) {
				stores[i].delete();
			}
		}
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", MidletMain.class.getName() });
		Phone phone = new Phone((MidletMain) MIDletBridge.getCurrentMIDlet());
		phone.await(phone.list("projectList"));
		return phone;
	}

	/** MicroEmulator changes screens on its own thread: this waits until it has done so. */
	Displayable shown() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		return Display.getDisplay(midlet).getCurrent();
	}

	void await(Displayable screen) throws InterruptedException {
		Displayable shown = shown();
		assertEquals(screen.getTitle(), shown == null ? null : shown.getTitle());
		assertSame(screen, shown);
	}

	/** The text of the message form on screen, or null. */
	String message() throws InterruptedException {
		Displayable shown = shown();
		if (!(shown instanceof Form) || !"Message".equals(shown.getTitle())) {
			return null;
		}
		return ((StringItem) ((Form) shown).get(0)).getText();
	}

	SimplePunchDAO dao() throws Exception {
		return (SimplePunchDAO) field("dao");
	}

	List list(String name) throws Exception {
		return (List) field(name);
	}

	Object field(String name) throws Exception {
		Field f = MidletMain.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(midlet);
	}

	/** Gives the command with this label on the screen. */
	void press(Displayable screen, String label) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector all = new Vector((Vector) commands.invoke(screen));
		if (screen instanceof List) {
			Field select = List.class.getDeclaredField("selCommand");
			select.setAccessible(true);
			all.addElement(select.get(screen));
		}
		for (Object c : all) {
			if (c != null && label.equals(((Command) c).getLabel())) {
				MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command) c, screen);
				return;
			}
		}
		fail("No command " + label + " on " + screen.getTitle());
	}

	/** Menu, Create project, the text typed, Done. */
	void createProject(String text) throws Exception {
		press(list("projectList"), "Create project");
		((TextField) field("projectShortDescription")).setString(text);
		press((Displayable) field("editProjectForm"), "Done");
	}

	static Date at(String time) throws Exception {
		return new SimpleDateFormat("yyyyMMdd HH:mm").parse(time);
	}

	/** A closed time record on the project in this row, as Edit time would leave it. */
	void record(int project, String start, String end) throws Exception {
		SimplePunchDAO dao = dao();
		TimeRecord rec = dao.createTimeRecord(dao.projectList()[project]);
		rec.setStartTime(at(start));
		rec.setEndTime(at(end));
		dao.saveTimeRecord(rec);
	}

	/** Selects a row of the list and fires its select command. */
	void select(String list, int row, String label) throws Exception {
		list(list).setSelectedIndex(row, true);
		press(list(list), label);
	}

	static java.util.List<String> rows(List list) {
		java.util.List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			rows.add(list.getString(i));
		}
		return rows;
	}
}
