package se.obsanor.bluetooth;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Finds Bluetooth devices and the URL of a service on them. Each call waits until the inquiry or
 * the service search it started has ended.
 */
public class BTManager implements DiscoveryListener {

	private static BTManager instance = null;

	/** The devices found by the last find, in the order they were found. */
	public Vector btDevicesFound = new Vector();

	private UUID searchUUID;
	private String serviceURL;
	private boolean searching;

	public static synchronized BTManager instance() {
		if (instance == null) {
			instance = new BTManager();
		}
		return instance;
	}

	/** The OBEX Object Push service that reports are pushed to. */
	public static UUID getOBEX_UUID() {
		return new UUID(0x1105);
	}

	/**
	 * Runs a device inquiry and returns when it has ended. The service searched for by
	 * getServiceURL is uuid.
	 */
	public synchronized void find(UUID uuid) {
		searchUUID = uuid;
		btDevicesFound.removeAllElements();
		searching = true;
		try {
			if (LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this)) {
				waitForSearch();
			}
		} catch (BluetoothStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The connection URL of find's service on device idx, or null where the device has none.
	 */
	public synchronized String getServiceURL(int idx) {
		serviceURL = null;
		RemoteDevice device = (RemoteDevice) btDevicesFound.elementAt(idx);
		searching = true;
		try {
			LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(null, new UUID[] { searchUUID }, device, this);
			waitForSearch();
		} catch (BluetoothStateException e) {
			e.printStackTrace();
		}
		return serviceURL;
	}

	/** The friendly name of device idx, or its address where the name can't be read. */
	public String getDeviceName(int idx) {
		RemoteDevice device = (RemoteDevice) btDevicesFound.elementAt(idx);
		try {
			return device.getFriendlyName(false);
		} catch (IOException e) {
			return device.getBluetoothAddress();
		}
	}

	private void waitForSearch() {
		while (searching) {
			try {
				wait();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private synchronized void searchEnded() {
		searching = false;
		notifyAll();
	}

	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		if (!btDevicesFound.contains(btDevice)) {
			btDevicesFound.addElement(btDevice);
		}
	}

	public void inquiryCompleted(int discType) {
		searchEnded();
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		if (serviceURL == null && servRecord.length > 0) {
			serviceURL = servRecord[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		}
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		searchEnded();
	}
}
