/*
 * Holds a project's numeric id and short description, and converts it to and from a fixed-width
 * text record of fifteen characters: a type character, a two-character version, a two-digit id and
 * a ten-character description. getRMSBytes builds that layout, and setRMSBytes, which the
 * byte-array constructor also uses, reads it back by character position.
 */
package se.obsanor.simplepunch;

import se.obsanor.simplepunch.dao.SimplePunchDAO;

public class Project {

	public static final int MAX_SHORT_SIZE = 10;

	private String shortDescription;
	private int projectId;

	/*
	  MAX - Size  
	  1  - recordtype (filter)
	  2  - recorddata version  
	  2  - projectId (key)
	  10 - shortDescription

	*/

	public static String CURRENT_RECORD_VERSION = "01"; 

	
	public Project(int projectId, String shortDesc) {
		this.projectId = projectId;
		this.shortDescription = shortDesc;
	}

	public Project(byte[] bytes) {
		setRMSBytes(bytes);
	}

	public String getShortDescription() {
		return this.shortDescription;
	}
	
	public void setShortDescription(String desc){
		this.shortDescription = desc;
	}
	
	public int getProjectId(){
		return this.projectId;
	}

	public byte[] getRMSBytes() {
		String res = "";
		res += SimplePunchDAO.PROJECT_RMS_TYPE_ID; //Datatype
		res += CURRENT_RECORD_VERSION; // Record version

		// Key
		res +=  (this.projectId < 10 ? "0"+String.valueOf(this.projectId) : String.valueOf(this.projectId)); 
		res += Util.Trim(this.shortDescription, MAX_SHORT_SIZE);
		
		return res.getBytes();
	}

	public void setRMSBytes(byte [] bytes) {
		// This function assumes the filtering is done elsewhere
		if(bytes [0] != SimplePunchDAO.PROJECT_RMS_TYPE_ID) {
			throw new RuntimeException("Wrong recordtype: "+bytes[0]+", expected "+SimplePunchDAO.PROJECT_RMS_TYPE_ID);
		}

		String record = new String(bytes);

		// The id sits at characters 3-4 and is written with a leading zero below 10, so "07"
		// parses back to 7.
		this.projectId = Integer.parseInt(record.substring(3,5)); 
		this.shortDescription = record.substring(5,15).trim();
	}
}
