package com.draletia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Converts between "yyyy-MM-dd HH:mm:ss" strings and epoch milliseconds.
 */
public class DateUtil {
	/**
	 * Parses in the fixed offset GMT-7:00, with no daylight shift. For example, "2000-01-01
	 * 00:00:00" becomes 07:00 UTC. Unparseable input returns -1.
	 */
	public static Long convertStringDateToLong(String dateString) {
		Long convertedDate = -1L;
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT-7:00"));
			Date fromDate = sdf.parse(dateString);
			convertedDate = fromDate.getTime();
		} catch (ParseException e) {
			// Unparseable dates yield -1
		}
		
		return convertedDate;
	}
	
	/**
	 * Formats with the same pattern and offset as convertStringDateToLong. A null argument throws
	 * on unboxing.
	 */
	public static String convertLongToStringDate(Long longDate) {
		Date newDate = new Date();
	    newDate.setTime(longDate);
	    
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    sdf.setTimeZone(TimeZone.getTimeZone("GMT-7:00"));
	    
	    return sdf.format(newDate);
	}
	
	// Converts a given date string into a time span (based on now) such as "3 days ago"
	// The given date string should be in PST
	public static String timeAgoInWords(String fromString) {
		// Assertions are usually disabled at runtime. Then an empty string reaches the parser,
		// fails, and returns "".
		assert fromString != null && ! "".equals(fromString);
		
		// Get PST Calendar
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT-8:00"));
		// Epoch seconds do not depend on the Calendar's time zone.
		long nowSeconds = c.getTimeInMillis() / 1000;
		
		try {
			// Be careful to parse the string date as coming in PST
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT-8:00"));
			Date fromDate = sdf.parse(fromString);
			long fromSeconds = fromDate.getTime()/1000;
			// abs makes a future date read as past: 5 minutes ahead gives "5 minutes ago".
			long duration_in_seconds = Math.abs(nowSeconds - fromSeconds);
			// Integer division truncates before round, so 119 seconds gives 1 minute.
			long distance_in_minutes = Math.round(duration_in_seconds/ 60);
			
			// Compute distance
			if (0 <= distance_in_minutes && distance_in_minutes <= 1) {
				return distance_in_minutes == 0 ? "less than 1 minute ago" : "a minute ago";
			} else if (2 <= distance_in_minutes && distance_in_minutes <= 44) {
				return distance_in_minutes + " minutes ago";
			} else if (45 <= distance_in_minutes && distance_in_minutes <= 89) {
				return "about an hour ago";
			} else if (90 <= distance_in_minutes && distance_in_minutes <= 1439) {
				// 90 to 149 minutes round to 2 hours (90/60 = 1.5 → 2), so this text always says
				// "about 2 hours ago". From 150 minutes on, it shows the date instead.
				long hours = Math.round((float) distance_in_minutes / 60.0);
				return (hours <= 2 ? "about " + hours + " hours ago" : 
							new SimpleDateFormat("MMM dd 'at' h:mm a").format(fromDate));
			} else {
				// Formats in the device's default time zone, without a year.
				return new SimpleDateFormat("MMM dd 'at' h:mm a").format(fromDate);
			}

		} catch (ParseException pe) {
			// Unparseable dates yield an empty string
		}
		
		return "";
	}
}
