/*
 * Sends reports from the phone over BlueCove's emulator to a receiver in this JVM. The receiver
 * serves OBEX Object Push on its own emulated device for the whole class. Each test starts a fresh
 * phone, scans with Send report, selects the one host found, and reads the message form. It then
 * compares the saved report.csv, byte for byte, with a CSV of quoted fields and CRLF line ends.
 */
package se.obsanor.simplepunch.ui.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.lcdui.List;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

import se.obsanor.stubs.ReportReceiver;

/** Menu, Send report: through BTManager to the receiver on BlueCove's emulator in this JVM. */
public class SendReportTest {
	private static final String HEADER = "\"Date\",\"Time IN\",\"Time OUT\",\"Duration\",\"Project\",\"Comment\"\r\n";

	/** The receiver; it keeps the LENGTH of the last PUT and refuses sessions while refuse is set. */
	static class Receiver extends ReportReceiver {
		/**
		 * Kept as the header's Object, so it is compared with a Long below.
		 */
		Object length;
		/**
		 * Set by the test and read when the receiver serves a session, hence volatile.
		 */
		volatile boolean refuse;

		Receiver(File folder) {
			super(folder);
		}

		public int onPut(Operation op) {
			try {
				length = op.getReceivedHeaders().getHeader(HeaderSet.LENGTH);
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
			return super.onPut(op);
		}

		public int onConnect(HeaderSet request, HeaderSet reply) {
			// Refusing the connect makes the phone's send fail before any PUT takes place.
			return refuse ? ResponseCodes.OBEX_HTTP_UNAVAILABLE : super.onConnect(request, reply);
		}
	}

	private static Receiver receiver;
	private static File report;
	private Phone phone;
	private List projects;

	/** The receiver's device stays for the whole class, so each scan finds that one host. */
	@BeforeClass
	public static void radio() throws Exception {
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
		File folder = new File(System.getProperty("user.home"), "received");
		report = new File(folder, "report.csv");
		receiver = new Receiver(folder);
		EmulatorTestsHelper.runNewEmulatorStack(receiver);
		// Blocks until the service is registered, so the first scan can find it.
		receiver.awaitReady();
	}

	@AfterClass
	public static void radioOff() {
		EmulatorTestsHelper.stopInProcessServer();
	}

	@Before
	public void start() throws Exception {
		// Deleted first so that a file left by an earlier test can't match.
		report.delete();
		phone = Phone.start(true);
		projects = phone.list("projectList");
	}

	private void scan() throws Exception {
		phone.press(projects, "Send report");
		phone.await(phone.list("btHostList"));
		assertEquals(1, phone.list("btHostList").size());
	}

	private void send() throws Exception {
		scan();
		phone.select("btHostList", 0, "Select");
		assertEquals("Report sent", phone.message());
	}

	@Test
	public void sendReportSavesARowPerRecordWithTheOpenOneCountedUntilNow() throws Exception {
		phone.createProject("Alpha");
		phone.createProject("Lunch");
		phone.record(0, "20260305 08:00", "20260305 09:30");
		phone.record(1, "20260305 12:00", "20260305 12:45");
		phone.select("projectList", 0, "Punch");
		Date start = phone.dao().getFirstOpenTimeRecord().getStartTime();

		send();
		// Rows come in the stored order. Lunch gets an empty duration, and the open Alpha record
		// gets "-" as its end and 0:00 as its duration.
		assertEquals(HEADER
				+ "\"20260305\",\"08:00\",\"09:30\",\"1:30\",\"Alpha\",\"\"\r\n"
				+ "\"20260305\",\"12:00\",\"12:45\",\"\",\"Lunch\",\"\"\r\n"
				+ "\"" + new SimpleDateFormat("yyyyMMdd").format(start) + "\",\""
				+ new SimpleDateFormat("HH:mm").format(start) + "\",\"-\",\"0:00\",\"Alpha\",\"\"\r\n",
				new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
		phone.press(phone.list("btHostList"), "Back");
		phone.await(projects);
	}

	@Test
	public void withNoRecordTheReportIsTheHeaderAlone() throws Exception {
		send();
		assertEquals(HEADER, new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void lengthIsTheNumberOfBytesSent() throws Exception {
		// In UTF-8 ö takes two bytes, so "Möte" is four characters but five bytes; LENGTH must
		// count the bytes.
		phone.createProject("Möte");
		phone.select("projectList", 0, "Punch");
		send();
		assertEquals(Long.valueOf(report.length()), receiver.length);
	}

	@Test
	public void messagesTellWhatHappened() throws Exception {
		// Select on a list that was never filled: no row is selected, so the index is -1.
		phone.press(phone.list("btHostList"), "Select");
		assertEquals("No host selected idx = -1", phone.message());

		scan();
		receiver.refuse = true;
		try {
			phone.select("btHostList", 0, "Select");
		} finally {
			receiver.refuse = false;
		}
		assertEquals("Session not connected", phone.message());
		assertFalse(report.exists());
		// Once the receiver accepts again, the same host list sends without a new scan.
		phone.select("btHostList", 0, "Select");
		assertEquals("Report sent", phone.message());
	}
}
