package se.obsanor.simplepunch.dao;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import se.obsanor.simplepunch.BTHost;
import se.obsanor.simplepunch.Project;
import se.obsanor.simplepunch.Settings;
import se.obsanor.simplepunch.TimeRecord;
import se.obsanor.simplepunch.Util;

public class SimplePunchDAO {
	/** RMS ID for project records. */
	public static final char PROJECT_RMS_TYPE_ID = '1';
	/** RMS ID for time records. */
	public static final char TIME_RECORD_RMS_TYPE_ID = '2';
	/** RMS ID for global setting records. */
	public static final char SETTING_RMS_TYPE_ID = '3';

	/** Reference to all current projects. */
	private Project[] currentProjectList;
	/** Reference to all current time records. */
	private TimeRecord[] currentTimeRecordList;
	/** Reference to the global settings object. */
	private Settings currentSettings;

	/** Array of all RMS ids of time records. */
	private int[] rmsTimeRecordId;
	/** Array of all RMS ids of projects. */
	private int[] rmsProjectId;

	/** Array of all RMS ids of global settings. */
	private int[] rmsSettingsId;

	/** Counter of project ids. */
	private int nextProjectId;

	/** Reference to RMS used for storage. */
	private RecordStore rms;

	/**
	 * Creates a new data access object.
	 */
	public SimplePunchDAO() {
		rms = null;
		currentSettings = new Settings();
		nextProjectId = 1;
		rmsSettingsId = new int[0];
		try {
			// Passing true creates the store if it does not exist. On failure rms stays null and
			// later writes through it will fail.
			rms = RecordStore.openRecordStore("simplePunch", true);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the project list and cache it.
	 * 
	 * @return Project[] - null if no projects are stored.
	 */
	public Project[] projectList() {
		// The cache is rebuilt only while null. When storage holds no projects, every call rereads
		// the store, settings included, and still returns null.
		if (currentProjectList == null) {
			try {
				loadRecordStore();
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			}
		}
		return currentProjectList;
	}

	/**
	 * Reads all projects, time records and settings stored in the phone and
	 * updates the local cache with this information.
	 * 
	 * @throws RecordStoreNotOpenException
	 */
	private void loadRecordStore() throws RecordStoreNotOpenException {
		// Clears the caches and their RMS ids before rereading. An empty or unopened store leaves
		// both lists null.
		currentProjectList = null;
		currentTimeRecordList = null;
		rmsProjectId = null;
		rmsTimeRecordId = null;
		currentSettings = new Settings();
		rmsSettingsId = new int[0];
		if (rms != null && rms.getNumRecords() > 0) {
			RecordEnumeration re = rms.enumerateRecords(null,
					new RMSComparator(), false);
			while (re != null && re.hasNextElement()) {
				try {
					int rmsId = re.nextRecordId();
					byte[] data = rms.getRecord(rmsId);
					System.out.println("Read RMS " + rmsId + " as "
							+ new String(data));
					// The first byte of each stored record names its kind, matched against the
					// type constants above. Records of any other kind are skipped.
					if (data[0] == PROJECT_RMS_TYPE_ID) {
						currentProjectList = expandProjectArray(
								currentProjectList, 1);
						Project project = new Project(data);
						currentProjectList[currentProjectList.length - 1] = project;
						// rmsProjectId[i] holds the RMS id of currentProjectList[i]. Both arrays
						// grow together so an index in one is valid in the other.
						rmsProjectId = expandIntArray(rmsProjectId, 1);
						rmsProjectId[rmsProjectId.length - 1] = rmsId;
						// Keeps nextProjectId one past the highest stored project id, so new
						// projects never reuse an id read from storage.
						if (project.getProjectId() >= nextProjectId) {
							nextProjectId = project.getProjectId() + 1;
						}
					} else if (data[0] == TIME_RECORD_RMS_TYPE_ID) {
						currentTimeRecordList = expandTimeRecordArray(
								currentTimeRecordList, 1);
						// The time record is built from only the projects read so far, so the
						// order the enumeration returns records in decides which projects it can
						// link to.
						TimeRecord rec = new TimeRecord(data, currentProjectList);
						currentTimeRecordList[currentTimeRecordList.length - 1] = rec;
						rmsTimeRecordId = expandIntArray(rmsTimeRecordId, 1);
						rmsTimeRecordId[rmsTimeRecordId.length - 1] = rmsId;
					} else if (data[0] == SETTING_RMS_TYPE_ID) {
						currentSettings.addSetting(data);
						rmsSettingsId = expandIntArray(rmsSettingsId, 1);
						rmsSettingsId[rmsSettingsId.length - 1] = rmsId;
					}
				} catch (InvalidRecordIDException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
			re.destroy();
		}
	}

	/**
	 * Saves global settings to persisted store.
	 * 
	 * @param settings
	 * @throws RecordStoreNotOpenException
	 * @throws InvalidRecordIDException
	 * @throws RecordStoreException
	 */
	public void saveSettings(Settings settings)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreException {
		byte[][] settingBytes = settings.getBytes();
		// Matches the stored setting records to the number of byte blocks. Records past the new
		// count are removed from the store and their ids dropped.
		if (rmsSettingsId.length > settingBytes.length) {
			for (int index = settingBytes.length; index < rmsSettingsId.length; index++) {
				rms.deleteRecord(rmsSettingsId[index]);
			}
			int[] kept = new int[settingBytes.length];
			System.arraycopy(rmsSettingsId, 0, kept, 0, kept.length);
			rmsSettingsId = kept;
		} else if (rmsSettingsId.length < settingBytes.length) {
			int start = rmsSettingsId.length;
			rmsSettingsId = expandIntArray(rmsSettingsId,
					settingBytes.length - rmsSettingsId.length);
			for (int index = start; index < settingBytes.length; index++) {
				// Reserves empty records first; the loop below fills every slot, old and new, with
				// its bytes.
				rmsSettingsId[index] = rms.addRecord(null, 0, 0);
			}
		}

		for (int index = 0; index < settingBytes.length; index++) {
			rms.setRecord(rmsSettingsId[index], settingBytes[index], 0,
					settingBytes[index].length);
		}
	}

	/**
	 * Creates a new time record linked to the project. Record is returned to
	 * UI, but is also saved to persisted storage.
	 * 
	 * @param project
	 * @return TimeRecord
	 * @throws RecordStoreNotOpenException
	 * @throws RecordStoreFullException
	 * @throws RecordStoreException
	 */
	public TimeRecord createTimeRecord(Project project)
			throws RecordStoreNotOpenException, RecordStoreFullException,
			RecordStoreException {
		// The new record takes the last cache slot and its RMS id is appended at the same index,
		// keeping the two arrays paired.
		currentTimeRecordList = expandTimeRecordArray(currentTimeRecordList, 1);
		TimeRecord record = new TimeRecord(project);
		currentTimeRecordList[currentTimeRecordList.length - 1] = record;
		byte[] bytes = record.getRMSBytes();
		int recordId = rms.addRecord(bytes, 0, bytes.length);
		rmsTimeRecordId = expandIntArray(rmsTimeRecordId, 1);
		rmsTimeRecordId[rmsTimeRecordId.length - 1] = recordId;
		System.out.println("Create RMS " + recordId + " with "
				+ new String(bytes));
		return record;
	}

	/**
	 * Creates a new project and saves to RMS.
	 * 
	 * @param shortDescription
	 * @return Project
	 */
	public Project createProject(String shortDescription)
			throws RecordStoreNotOpenException, RecordStoreFullException,
			RecordStoreException {
		currentProjectList = expandProjectArray(currentProjectList, 1);
		// Post-increment: the project gets the current counter value and the counter moves on for
		// the next project.
		Project project = new Project(nextProjectId++, shortDescription);
		currentProjectList[currentProjectList.length - 1] = project;
		byte[] bytes = project.getRMSBytes();
		int recordId = rms.addRecord(bytes, 0, bytes.length);
		rmsProjectId = expandIntArray(rmsProjectId, 1);
		rmsProjectId[rmsProjectId.length - 1] = recordId;
		System.out.println("Create RMS " + recordId + " with "
				+ new String(bytes));
		return project;
	}

	/**
	 * Expands an array of objects to a larger array. Content of the original
	 * array is copied into the new array.
	 * 
	 * @param array
	 * @param count
	 * @return Project[]
	 */
	private Project[] expandProjectArray(Project[] array, int count) {
		// A null or empty input yields a fresh array of exactly count slots. Callers must use the
		// returned array, since the input is never resized.
		if (array == null || array.length == 0) {
			array = new Project[count];
		} else {
			// Create a new array and fill it with existing data, and add count
			// fields
			int len = array.length + count;
			Project[] tmpArray = new Project[len];
			System.arraycopy(array, 0, tmpArray, 0, array.length);
			array = tmpArray;
		}
		return array;
	}

	/**
	 * Expands an array of objects to a larger array. Content of the original
	 * array is copied into the new array.
	 * 
	 * @param array
	 * @param count
	 * @return TimeRecord[]
	 */
	private TimeRecord[] expandTimeRecordArray(TimeRecord[] array, int count) {
		if (array == null || array.length == 0) {
			array = new TimeRecord[count];
		} else {
			// Create a new array and fill it with existing data, and add count
			// fields
			int len = array.length + count;
			TimeRecord[] tmpArray = new TimeRecord[len];
			System.arraycopy(array, 0, tmpArray, 0, array.length);
			array = tmpArray;
		}
		return array;
	}

	/**
	 * Expands an array of objects to a larger array. Content of the original
	 * array is copied into the new array.
	 * 
	 * @param array
	 * @param count
	 * @return int[]
	 */
	private int[] expandIntArray(int[] array, int count) {
		if (array == null || array.length == 0) {
			array = new int[count];
		} else {
			// Create a new array and fill it with existing data, and add count
			// fields
			int len = array.length + count;
			int[] tmpArray = new int[len];
			System.arraycopy(array, 0, tmpArray, 0, array.length);
			array = tmpArray;
		}
		return array;
	}

	/**
	 * Saves an existing time record to the persisted storage.
	 * 
	 * @param record
	 * @throws RecordStoreNotOpenException
	 * @throws InvalidRecordIDException
	 * @throws RecordStoreFullException
	 * @throws RecordStoreException
	 */
	public void saveTimeRecord(TimeRecord record)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreFullException, RecordStoreException {
		int recordId = -1;
		// No break, so if several slots are equal to the record, the last one's RMS id is used.
		for (int i = 0; i < currentTimeRecordList.length; i++) {
			if (currentTimeRecordList[i] != null
					&& currentTimeRecordList[i].equals(record)) {
				recordId = rmsTimeRecordId[i];
			}
		}
		byte[] b = record.getRMSBytes();
		System.out.println("Update RMS " + recordId + " with " + new String(b));
		rms.setRecord(recordId, b, 0, b.length);
	}

	/**
	 * Saves an existing project record to RMS.
	 * 
	 * @param project
	 * @throws RecordStoreNotOpenException
	 * @throws InvalidRecordIDException
	 * @throws RecordStoreFullException
	 * @throws RecordStoreException
	 */
	public void saveProject(Project project)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreFullException, RecordStoreException {
		int recordId = -1;
		for (int i = 0; i < currentProjectList.length; i++) {
			if (currentProjectList[i] != null
					&& currentProjectList[i].equals(project)) {
				recordId = rmsProjectId[i];
			}
		}
		byte[] b = project.getRMSBytes();
		System.out.println("Update RMS " + recordId + " with " + new String(b));
		rms.setRecord(recordId, b, 0, b.length);
	}

	/**
	 * Remove the project from persisted storage and deletes all related
	 * time_records.
	 * 
	 * @param project
	 * @throws RecordStoreNotOpenException
	 * @throws InvalidRecordIDException
	 * @throws RecordStoreException
	 */
	public void deleteProject(Project project)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreException {
		if (project == null)
			return;

		// remove all related timeRecord
		if (currentTimeRecordList != null) {
			// Walks backwards over the cache. deleteTimeRecord only nulls slots, so indexes stay
			// aligned with rmsTimeRecordId.
			for (int i = currentTimeRecordList.length - 1; i >= 0; i--) {
				if (currentTimeRecordList[i] != null
						&& currentTimeRecordList[i].getProject().equals(project)) {
					deleteTimeRecord(currentTimeRecordList[i]);
				}
			}
		}

		// remove project itself
		int recordId = -1;
		for (int i = 0; i < currentProjectList.length; i++) {
			if (currentProjectList[i] != null
					&& currentProjectList[i].equals(project)) {
				recordId = rmsProjectId[i];
				// The slot is nulled rather than removed, which keeps rmsProjectId aligned.
				// Readers of the list must skip null entries.
				currentProjectList[i] = null;
				break;
			}
		}
		// RMS record ids start at 1, so -1 here means the project was not in the cache and nothing
		// is deleted.
		if (recordId > 0) {
			System.out.println("Delete RMS " + recordId);
			rms.deleteRecord(recordId);
		}
	}

	/**
	 * Deletes a single time record from data store.
	 * 
	 * @param timeRecord
	 * @throws RecordStoreNotOpenException
	 * @throws InvalidRecordIDException
	 * @throws RecordStoreException
	 */
	public void deleteTimeRecord(TimeRecord timeRecord)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreException {
		if (timeRecord == null)
			return;

		int recordId = -1;
		for (int i = 0; i < currentTimeRecordList.length; i++) {
			if (currentTimeRecordList[i] != null
					&& currentTimeRecordList[i].equals(timeRecord)) {
				recordId = rmsTimeRecordId[i];
				// Clears only the first matching slot. The array is not shrunk, so index pairing
				// with rmsTimeRecordId holds.
				currentTimeRecordList[i] = null;
				break;
			}
		}
		if (recordId > 0) {
			System.out.println("Delete RMS " + recordId);
			rms.deleteRecord(recordId);
		}
	}

	/**
	 * Closes the time_record with an end time of the current date and saves
	 * it.
	 * 
	 * @param record
	 * @throws RecordStoreNotOpenException
	 * @throws InvalidRecordIDException
	 * @throws RecordStoreFullException
	 * @throws RecordStoreException
	 */
	public void punchOut(TimeRecord record)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreFullException, RecordStoreException {
		// update end time, write back
		record.setEndTime(new Date());
		// The end time is set on the cached object before writing, so the cache shows the
		// punch-out even if the write fails.
		saveTimeRecord(record);
	}

	/**
	 * Searches for all time_records matching a certain date interval. Interval
	 * is determined by from midnight to 24:00.
	 * 
	 * @param date
	 *            Normally current date.
	 * @return TimeRecord[]
	 */
	public TimeRecord[] getTimeRecordForSingleDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND,0);
		Date fromDate = c.getTime();
		// 86400000 ms is 24 hours, so subtracting 1 ms gives an inclusive end. For example,
		// midnight 00:00:00.000 gives an end of 23:59:59.999 on the same day.
		Date toDate = new Date(fromDate.getTime() + 86400000l -1l);
		return getTimeRecordByDate(fromDate, toDate);
	}

	/**
	 * Searches for all time recorde matching the given time interval. Returns
	 * null if no record matches.
	 * 
	 * @param fromDate
	 * @param toDate
	 * @return TimeRecord[]
	 */
	private TimeRecord[] getTimeRecordByDate(Date fromDate, Date toDate) {
		TimeRecord[] res = null;
		if (currentTimeRecordList != null) {
			for (int i = 0; i < currentTimeRecordList.length; i++) {
				TimeRecord rec = currentTimeRecordList[i];
				// Only the start time decides membership, and both bounds are inclusive. A record
				// that starts inside the interval matches even if it ends after it.
				if (rec != null && rec.getStartTime() != null
						&& rec.getStartTime().getTime() >= fromDate.getTime()
						&& rec.getStartTime().getTime() <= toDate.getTime()) {
					res = expandTimeRecordArray(res, 1);
					res[res.length - 1] = rec;
				}
			}
		}
		return res;
	}

	/**
	 * An open record is one with no end time. The first one found in cache order is returned, or
	 * null if there is none.
	 */
	public TimeRecord getFirstOpenTimeRecord() {
		if (currentTimeRecordList != null) {
			for (int i = 0; i < currentTimeRecordList.length; i++) {
				TimeRecord rec = currentTimeRecordList[i];
				// Skips slots nulled by deletions.
				if (rec != null && rec.getEndTime() == null) {
					return rec;
				}
			}
		} else {
			return null;
		}
		return null;
	}

	public void setBTHost(BTHost host) {
		System.out.println("Setting BT Host " + host.getName() + ": "
				+ host.getUrl());
		// Every added host is written to storage at once. Storage errors are only printed, so the
		// in-memory settings may differ from what was saved.
		currentSettings.addBTHost(host);
		try {
			saveSettings(currentSettings);
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public Vector getBTHosts() {
		return currentSettings.getBTHosts();
	}

	/**
	 * Return a CSV from all stored time records.
	 * 
	 * @return String
	 */
	public String createCsvReport() {
		// Every field is wrapped in double quotes and each row ends with CRLF.
		String res = "\"Date\",\"Time IN\",\"Time OUT\",\"Duration\",\"Project\",\"Comment\"\r\n";
		for (int t = 0; currentTimeRecordList != null && t < currentTimeRecordList.length; t++) {
			TimeRecord rec = currentTimeRecordList[t];
			// Deleted records leave empty slots
			if (rec == null)
				continue;
			// Date
			res += "\"" + Util.getShortDate(rec.getStartTime()) + "\",";
			// Time in
			res += "\"" + Util.getShortTime(rec.getStartTime()) + "\",";
			// Time out
			res += "\"" + Util.getShortTime(rec.getEndTime()) + "\",";
			// Duration
			if (rec.getProject().getShortDescription().equalsIgnoreCase(Util.FREE_KEYWORD)) {
				res += "\"\","; // Don't write duration for lunch
			} else {
				// An open record counts until now, as in the day report.
				res += "\"" + Util.millisToString(rec.getTotalMillis()) + "\",";
			}
			// Project
			res += "\"" + rec.getProject().getShortDescription() + "\",";
			// Comment
			res += "\"" + rec.getComment() + "\"\r\n";
		}

		return res;
	}

	/**
	 * Delete all time records stored in local storage.
	 */
	public void deleteAllTimeRecords() {
		int recordId = -1;
		for (int i = 0; currentTimeRecordList != null && i < currentTimeRecordList.length; i++) {
			// Relies on rmsTimeRecordId having one entry per cache slot, including slots already
			// nulled.
			recordId = rmsTimeRecordId[i];
			currentTimeRecordList[i] = null;
			try {
				rms.deleteRecord(recordId);
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (InvalidRecordIDException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}

}
