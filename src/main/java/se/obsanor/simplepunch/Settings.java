package se.obsanor.simplepunch;

import java.util.Vector;

import se.obsanor.simplepunch.dao.SimplePunchDAO;

public class Settings {
	private Vector btHosts = new Vector();
	private boolean punchExit;
	
	public static String CURRENT_RECORD_VERSION = "01"; 
	
	
	public boolean isPunchExit() {
		return punchExit;
	}
	public void setPunchExit(boolean punchExit) {
		this.punchExit = punchExit;
	}

	public void addBTHost(BTHost b){
		btHosts.addElement(b);
	}
	
	public Vector getBTHosts(){
		return(btHosts);
	}
	
	public void addSetting(byte[] bytes) {
		// This function assumes the filtering is done elsewhere
		if(bytes [0] != SimplePunchDAO.SETTING_RMS_TYPE_ID) {
			throw new RuntimeException("Wrong recordtype: "+bytes[0]+", expected "+SimplePunchDAO.SETTING_RMS_TYPE_ID);
		}

		String record = new String(bytes);
		//Settings type in key
		char key = record.charAt(3);
		
		// The value covers 255 characters after the type, version and key character, so the record
		// is 259 long.
		String value = record.substring(4,259).trim(); 

		switch(key) {
		case 'p':
			this.punchExit = value.equals("true");
			break;
			
		case 'b':
			// This split mirrors getBytes: the url takes the first 100 characters of the field, and
			// the name the rest, each without its padding.
			BTHost bt = new BTHost(record.substring(4, 104).trim(), record.substring(104, 259).trim());
			btHosts.addElement(bt);
		}
	}
	

	public byte[][] getBytes() {
		// Slot 0 holds the punchExit record, followed by one record per host.
		byte[][] res = new byte[1+btHosts.size()][];
		String prefix = ""+SimplePunchDAO.SETTING_RMS_TYPE_ID+CURRENT_RECORD_VERSION;
		
		if(punchExit){
			res[0] = (prefix+'p'+Util.Trim("true", 255)).getBytes();
		} else {
			res[0] = (prefix+'p'+Util.Trim("false", 255)).getBytes();
		}
		
   		for (int i = 0; i < btHosts.size(); i++){
   			
   			BTHost bt = (BTHost)btHosts.elementAt(i);
   			// A 100-character url plus a 155-character name fills the 255-character value field.
   			res[i+1] = (prefix+"b"+Util.Trim(bt.getUrl(), 100)+Util.Trim(bt.getName(), 155)).getBytes();
   		}
		
		return(res);
	}
}
