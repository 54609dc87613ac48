/*
 * Represents one span of time spent on a Project, with a start, an optional end and a comment, and
 * converts it to and from a fixed-width text record of 133 characters: type, version, two-digit
 * project id, two fourteen-digit dates and a hundred-character comment. A null end time marks a
 * span that is still running. It is stored as blanks and read back as null, and getTotalMillis and
 * toString then measure up to the current time. Reading a record needs the projects already
 * loaded, since only the project id is stored.
 */
package se.obsanor.simplepunch;

import java.util.Date;

import se.obsanor.simplepunch.dao.SimplePunchDAO;

public class TimeRecord {

	public static final int MAX_COMMENT_SIZE = 100;
	
	private Date startTime;
	private Date endTime;
	private Project project;
	private String comment;

	/* IN RecordStore:
	  1  - recordtype (filter)
	  2  - recorddata version  
	  2  - projectId (key)
	  14 - startTime
	  14 - endTime
	  100 - comment

	*/

	
	public static String CURRENT_RECORD_VERSION = "01"; 

	/**
	 * Starts the span now with no end time, so it counts as running until setEndTime is called.
	 */
	public TimeRecord(Project project) {
		startTime = new Date();
		this.project = project;
		this.comment = "";
	}	
		
	public TimeRecord(Project p, Date startTime, Date endTime, String comment) {
		this.project = p;
		this.startTime = startTime;
		this.endTime = endTime;
		this.comment = comment;
	} 	

	public TimeRecord(byte[] bytes, Project[] projectList) {
		setRMSBytes(bytes, projectList);
	}
	

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}
	
	public String getComment(){
		return this.comment;
	}
	
	public void setComment(String comment){
		this.comment = comment;
	}
	

	public String toString() {
		String text = project.getShortDescription ();
        text += " ";
		text += Util.getShortTime(startTime);
		if (endTime == null) {
			text += " -";
		}
        text += " ";
        text += Util.millisToString(getTotalMillis());
        
        return text;		
	}
	
	
	public byte[] getRMSBytes() {
		String res = "";
		res += SimplePunchDAO.TIME_RECORD_RMS_TYPE_ID; //Datatype
		res += CURRENT_RECORD_VERSION; // Record version

		// Key
		res +=  (project.getProjectId() < 10 ? "0"+String.valueOf(project.getProjectId()) : String.valueOf(project.getProjectId())); 
		res += Util.getLongDate(this.startTime);
		res += Util.getLongDate(this.endTime);
		res += Util.Trim(this.comment, MAX_COMMENT_SIZE);

		return res.getBytes();
	}
	
	public void setRMSBytes(byte [] bytes, Project[] projectList) {
		// This function assumes the filtering is done elsewhere
		if(bytes [0] != SimplePunchDAO.TIME_RECORD_RMS_TYPE_ID) {
			throw new RuntimeException("Wrong recordtype: "+bytes[0]+", expected "+SimplePunchDAO.TIME_RECORD_RMS_TYPE_ID);
		}

		String record = new String(bytes);

		int projectId = Integer.parseInt(record.substring(3,5));
		Project project = null;
		// We have to find the project to assign
		if(projectList != null) {
			for (int i = 0; i < projectList.length; i++) {
				if(projectList[i].getProjectId() == projectId) {
					project = projectList[i];
					break;
				}
			}
		}
		
		if(project == null) {
			throw new RuntimeException("Missing definition for project with projectId = "+String.valueOf(projectId));
		}

		// Found our project
		this.project = project;

		// Offsets follow getRMSBytes: characters 5-18 hold the start, 19-32 the end and 33-132 the
		// comment, so the record must be at least 133 characters long.
		this.startTime = Util.parseDate(record.substring(5,19)); 
		this.endTime = Util.parseDate(record.substring(19,33));
		this.comment = record.substring(33,133).trim();
	}
	
	// Return number of millis this record is valid
	public long getTotalMillis() {
		// If no endtime set, assume it is still going, and use now
		if (endTime == null){
			// Example: a span started 90 minutes ago gives 5,400,000 ms, which toString shows as
			// "1:30".
			return(new Date().getTime() - startTime.getTime());
		}
		else {
			return (endTime.getTime() - startTime.getTime());
		}
	}
}
