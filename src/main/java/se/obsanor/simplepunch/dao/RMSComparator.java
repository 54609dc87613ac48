package se.obsanor.simplepunch.dao;

import javax.microedition.rms.RecordComparator;

public class RMSComparator implements RecordComparator {
	
	//Sort order:
	// ALL Projects sorted on short description
	// Settings (no sort key)
	// ALL TimeRecords sorted on start date
	
	// Return: -1, 0, 1 depending on left record bigger than right or not
    public int compare(byte[] left, byte[] right) {
    	String compLeft = getComp(new String(left));
    	String compRight = getComp(new String(right));
    	
    	// Projects precede every other record type, whatever their keys.
    	if(left[0] == SimplePunchDAO.PROJECT_RMS_TYPE_ID &&
			right[0] != SimplePunchDAO.PROJECT_RMS_TYPE_ID) {
    		// This will make sure any key in a project is below any
    		// key in a timerecord
    	   	return(RecordComparator.PRECEDES);
    	}
    	if(left[0] != SimplePunchDAO.PROJECT_RMS_TYPE_ID &&
			right[0] == SimplePunchDAO.PROJECT_RMS_TYPE_ID) {
    		// This will make sure any key in a project is below any
    		// key in a timerecord
    	   	return(RecordComparator.FOLLOWS);
    	}
    	else if(compLeft.compareTo(compRight) > 0) {
    		return(RecordComparator.FOLLOWS);
    	} else if(compLeft.compareTo(compRight) < 0) {
    		return(RecordComparator.PRECEDES);
    	} else {
    		return(RecordComparator.EQUIVALENT);
    	}
    }
    
    /**
     * Projects sort by description at 5 to 15, and time records by start time at 5 to 19.
     * YYYYMMDDHHMMSS strings compare in chronological order. Settings get an empty key, which
     * sorts before any time record.
     */
    private String getComp(String text) {
    	switch (text.charAt(0)){
    		case SimplePunchDAO.PROJECT_RMS_TYPE_ID:
    			text = text.substring(5,15);
    			break;
    		
    		case SimplePunchDAO.TIME_RECORD_RMS_TYPE_ID:
    			text = text.substring(5,19);
    			break;
    			
    		case SimplePunchDAO.SETTING_RMS_TYPE_ID:
    			// Settings have no sort key
    			text="";
    			break;
    			    		
    	}
    	return(text);
    }

}
