/*
 * Static helpers for the fixed-width text records and for display. Dates are formatted through a
 * default Calendar, so in local time, as eight- or fourteen-digit strings or as HH:MM, and
 * parseDate reverses the fourteen-digit form. A null date becomes spaces of the same width, which
 * parseDate turns back into null. millisToString formats durations, and Trim pads or cuts a string
 * to an exact field width.
 */
package se.obsanor.simplepunch;

import java.util.Calendar;
import java.util.Date;

public class Util{

    public static final String FREE_KEYWORD = "Lunch";

    // Short date = YYYYMMDD
    public static String getShortDate(Date dt){
        int y, m, d;
        String res = "";
        if (dt != null){
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dt);
            y = calendar.get(Calendar.YEAR);
            // Calendar months count from zero, so one is added; March gives 3, written as "03".
            m = calendar.get(Calendar.MONTH) + 1;
            d = calendar.get(Calendar.DATE);
            res += String.valueOf(y);
            res += (m < 10 ? "0"+String.valueOf(m) : String.valueOf(m));
            res += (d < 10 ? "0"+String.valueOf(d) : String.valueOf(d));
		} else {
			res = "        ";
		}
        return res;
    }

    public static String getLongDate(Date dt) {
        int y, m, d, h, n, s;
        String res = "";
        if (dt != null){
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dt);
            y = calendar.get(Calendar.YEAR);
            m = calendar.get(Calendar.MONTH) + 1;
            d = calendar.get(Calendar.DATE);
            h = calendar.get(Calendar.HOUR_OF_DAY);
            n = calendar.get(Calendar.MINUTE);
            s = calendar.get(Calendar.SECOND);
            res += String.valueOf(y);
            res += (m < 10 ? "0"+String.valueOf(m) : String.valueOf(m));
            res += (d < 10 ? "0"+String.valueOf(d) : String.valueOf(d));
            res += (h < 10 ? "0"+String.valueOf(h) : String.valueOf(h));
            res += (n < 10 ? "0"+String.valueOf(n) : String.valueOf(n));
            res += (s < 10 ? "0"+String.valueOf(s) : String.valueOf(s));
            // Each formatted date is also printed to standard output.
            System.out.println("Date "+dt.toString()+" => "+res);
        } else {
            res = "              ";
        }
        return res;
    }

    // Short time = HH:MM
    public static String getShortTime(Date dt){
        int h, m;
        String res = "";
        if (dt != null){
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dt);
            h = calendar.get(Calendar.HOUR_OF_DAY);
            res += (h < 10 ? "0"+String.valueOf(h) : String.valueOf(h));
            m = calendar.get(Calendar.MINUTE);
            res += ":";
            res += (m < 10 ? "0"+String.valueOf(m) : String.valueOf(m));
		} else {
			res = "-";
		}
        return res;
	}

	public static Date parseDate(String st) {
		Date dt = null;

		Calendar calendar = Calendar.getInstance();
		// Only a string of exactly fourteen characters after trimming is parsed; the fourteen
		// spaces written for a null date trim to empty, so null comes back. Non-digits make
		// parseInt throw NumberFormatException.
		if (st.trim().length() == 14) {
			calendar.set(Calendar.YEAR, Integer.parseInt(st.substring(0,4))); 
			calendar.set(Calendar.MONTH, (Integer.parseInt(st.substring(4,6)) - 1)); 
			calendar.set(Calendar.DATE, Integer.parseInt(st.substring(6,8))); 
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(st.substring(8,10))); 
			calendar.set(Calendar.MINUTE, Integer.parseInt(st.substring(10,12))); 
			calendar.set(Calendar.SECOND, Integer.parseInt(st.substring(12,14))); 
			// getInstance starts from the current time, so the milliseconds must be cleared or
			// each parse would carry whatever millisecond it ran at.
			calendar.set(Calendar.MILLISECOND, 0); 
			dt = calendar.getTime();
			System.out.println("Parsed date "+st+" as "+dt.toString());
		}
		return(dt);
	}	
	
	// Formats a duration as H:MM, leftover seconds are dropped
	public static String millisToString(long millis){
	    String res = "";
	    // Example: 5,430,000 ms gives h = 1, leaving 1,830,000 ms, so m = 30 and the result is
	    // "1:30".
	    int h = (int)(millis / (3600 * 1000));
	    millis = millis - (h * 3600 * 1000);
	    int m = (int)(millis / (60 * 1000));
	    res += String.valueOf(h);
	    res+= ":";
	    res += (m < 10 ? "0"+String.valueOf(m) : String.valueOf(m));
	    return(res);
	}
	
	
	public static String Trim(String str, int maxSize){

		if (str == null){
			str = "";
		}
		
		String res;
		// The result is exactly maxSize characters: Trim("abc", 5) gives "abc" plus two spaces,
		// Trim("abcdefgh", 5) gives "abcde", and null gives maxSize spaces.
		if(str.length() <= maxSize){
			res = str;
			for (int t = str.length(); t < maxSize; t++){
				res+=' ';
			}
		}
		else {
			res = str.substring(0, maxSize);
		}
		return res;
	}
}
