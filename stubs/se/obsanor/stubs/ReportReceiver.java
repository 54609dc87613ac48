package se.obsanor.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

/**
 * STAND-IN for the computer that receives the report; not part of the MIDlet. On its own emulated
 * Bluetooth device it is discoverable, offers OBEX Object Push (UUID 0x1105) on btgoep, and saves
 * each object PUT to it in a folder, under its NAME header, printing the name and the size.
 */
public class ReportReceiver extends ServerRequestHandler implements Runnable {

	private final File folder;
	private SessionNotifier notifier;

	public ReportReceiver(File folder) {
		this.folder = folder;
	}

	/** Arguments: the folder to save into. Needs bluecove.stack=emulator and EmuServer running. */
	public static void main(String[] args) {
		new ReportReceiver(new File(args.length > 0 ? args[0] : "received")).run();
	}

	/** Serves until close is called. */
	public void run() {
		try {
			folder.mkdirs();
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
			synchronized (this) {
				notifier = (SessionNotifier) Connector.open("btgoep://localhost:" + new UUID(0x1105) + ";name=OBEX Object Push");
				notifyAll();
			}
			System.out.println("Receiving into " + folder.getAbsolutePath());
			while (true) {
				notifier.acceptAndOpen(this);
			}
		} catch (IOException e) {
			System.out.println("Receiver stopped: " + e.getMessage());
		}
	}

	/** Waits until the service is registered. */
	public synchronized void awaitReady() throws InterruptedException {
		while (notifier == null) {
			wait();
		}
	}

	public void close() throws IOException {
		notifier.close();
	}

	public int onConnect(HeaderSet request, HeaderSet reply) {
		return ResponseCodes.OBEX_HTTP_OK;
	}

	public int onPut(Operation op) {
		try {
			String name = new File((String) op.getReceivedHeaders().getHeader(HeaderSet.NAME)).getName();
			InputStream in = op.openInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				data.write(buffer, 0, n);
			}
			in.close();
			FileOutputStream out = new FileOutputStream(new File(folder, name));
			data.writeTo(out);
			out.close();
			System.out.println("Received " + name + ": " + data.size() + " bytes, LENGTH "
					+ op.getReceivedHeaders().getHeader(HeaderSet.LENGTH));
			return ResponseCodes.OBEX_HTTP_OK;
		} catch (IOException e) {
			e.printStackTrace();
			return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
		}
	}
}
