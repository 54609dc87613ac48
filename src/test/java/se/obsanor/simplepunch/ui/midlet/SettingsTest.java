/*
 * Checks that Bluetooth hosts and the punch-exit setting come back from a new SimplePunchDAO over
 * the same store. Each test starts a fresh phone only to get an empty store in MicroEmulator's
 * record store, then works through DAOs directly. Each new DAO has projectList() called on it
 * before getBTHosts(), which reads the store.
 */
package se.obsanor.simplepunch.ui.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import se.obsanor.simplepunch.BTHost;
import se.obsanor.simplepunch.Settings;
import se.obsanor.simplepunch.dao.SimplePunchDAO;

/** Settings kept through SimplePunchDAO in MicroEmulator's record store. */
public class SettingsTest {
	private static final String URL = "btgoep://0B1000000000:1;authenticate=false;encrypt=false;master=false";

	@Before
	public void start() throws Exception {
		// The phone itself is not used afterwards.
		Phone.start(true);
	}

	@Test
	public void hostsAndPunchExitComeBackAsSaved() throws Exception {
		SimplePunchDAO dao = new SimplePunchDAO();
		BTHost host = new BTHost(URL, "EmuDevice0B1000000000");
		// The same host goes in through setBTHost and again through the saved settings, yet it
		// comes back only once.
		dao.setBTHost(host);
		Settings settings = new Settings();
		settings.setPunchExit(true);
		settings.addBTHost(host);
		dao.saveSettings(settings);

		SimplePunchDAO reread = new SimplePunchDAO();
		reread.projectList();
		assertEquals(1, reread.getBTHosts().size());
		assertEquals(URL, ((BTHost) reread.getBTHosts().elementAt(0)).getUrl());
		assertEquals("EmuDevice0B1000000000", ((BTHost) reread.getBTHosts().elementAt(0)).getName());

		Settings punchExit = new Settings();
		// The store is opened without creating it, so it must already exist.
		RecordEnumeration records = RecordStore.openRecordStore("simplePunch", false).enumerateRecords(null, null, false);
		while (records.hasNextElement()) {
			byte[] record = records.nextRecord();
			// Only records whose first and fourth bytes match these characters are handed to
			// Settings, and isPunchExit must then be true.
			if (record[0] == '3' && record[3] == 'p') {
				punchExit.addSetting(record);
			}
		}
		assertTrue(punchExit.isPunchExit());
	}

	@Test
	public void readingTheStoreAgainKeepsEachHostOnce() throws Exception {
		new SimplePunchDAO().setBTHost(new BTHost(URL, "EmuDevice0B1000000000"));
		SimplePunchDAO reread = new SimplePunchDAO();
		reread.projectList();
		// Reading the store a second time must not add the host again.
		reread.projectList();
		assertEquals(1, reread.getBTHosts().size());
	}

	@Test
	public void aHostWithABlankNameComesBack() throws Exception {
		// A blank name and a URL without parameters both come back unchanged.
		new SimplePunchDAO().setBTHost(new BTHost("btgoep://0B1000000000:1", ""));
		SimplePunchDAO reread = new SimplePunchDAO();
		reread.projectList();
		assertEquals("btgoep://0B1000000000:1", ((BTHost) reread.getBTHosts().elementAt(0)).getUrl());
		assertEquals("", ((BTHost) reread.getBTHosts().elementAt(0)).getName());
	}

	@Test
	public void savingFewerHostsAgainKeepsThoseLeft() throws Exception {
		SimplePunchDAO dao = new SimplePunchDAO();
		dao.setBTHost(new BTHost(URL, "First"));
		dao.setBTHost(new BTHost(URL, "Second"));
		Settings fewer = new Settings();
		fewer.addBTHost(new BTHost(URL, "First"));
		dao.saveSettings(fewer);
		// Saving one host, twice, leaves First alone in place of the two stored hosts.
		dao.saveSettings(fewer);
		SimplePunchDAO reread = new SimplePunchDAO();
		reread.projectList();
		assertEquals(1, reread.getBTHosts().size());
		assertEquals("First", ((BTHost) reread.getBTHosts().elementAt(0)).getName());
	}
}
