/*
 * Holds an inclusive date range in which a null or empty bound counts as open, and tests a date
 * against it by string comparison. Both bounds and the date must therefore share a sortable form
 * such as yyyy-MM-dd.
 */
package pe;

public class DayInterval {
	public String fromDate,toDate;
	
	DayInterval(String fromDate, String toDate) {
		this.fromDate = fromDate;
		this.toDate = toDate;
	}
	
	public boolean inInterval(String date) {
		if ((fromDate==null || "".equals(fromDate)) && (toDate==null || "".equals(toDate))) return true;
		else if (fromDate==null || "".equals(fromDate)) {
			// The tested date must be non-null whenever a bound is set, because compareTo is
			// called on it.
			if (date.compareTo(toDate)<=0) return true;
		} else if (toDate==null || "".equals(toDate)) {
			if (date.compareTo(fromDate)>=0) return true;			
		} else {
			if (date.compareTo(fromDate)>=0 && date.compareTo(toDate)<=0) return true;
		}		
		return false;
	}
}
