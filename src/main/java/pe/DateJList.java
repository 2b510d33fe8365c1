/*
 * A list of date-interval entries, each keeping a stored string and showing a translated,
 * locale-formatted label. Stored strings use yyyy-MM-dd dates with ':' between from and to. An
 * entry may end with '=' followed by '<' or '>' and an hour count, and entries are joined with
 * '#'. addElements and getDates turn a whole '#'-joined string into list items and back.
 * addDateIntervalElement takes an entry typed in the local format, converts it, and then goes
 * through addElement.
 */
package pe;

import java.text.SimpleDateFormat;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;

class DateJList extends JList{
	/**
	 * Holds OptionItem objects, each pairing display text with the raw stored string as its value.
	 */
	private DefaultListModel listModel;
	private static SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");	// Date format used for stored dates
	private SimpleDateFormat simpleLocalDate;
	private ProjectClient projectClient;
	
	DateJList(ProjectClient projectClient) {
		this.projectClient = projectClient;
		listModel = new DefaultListModel();
		this.setModel(listModel);
		simpleLocalDate = new SimpleDateFormat( projectClient.translate( "date_format" ) );  // Date format to be used in the presentation
	}	
	
	/**
	 * Builds the label for one stored entry. For example, "A:B=<8" (A and B in storage format)
	 * splits into the interval "A:B", the marker '<' and hours "8". It is shown as the translated
	 * max label, 8, the hours-per-day label, then A and B in the local format joined by the
	 * translated 'to'.
	 */
	public void addElement(String date) {
		// An empty entry adds nothing.
		if ("".equals(date)) return;
		String dateIntervalStr = date;
		String hours = null;
		String minMax = "<";
		Vector<String> dateIntervalAndHours = PEUtil.splitString(date,'=');
		// Hours are taken only when the entry splits into exactly two parts on '='. The first
		// character after '=' is the min/max marker, and the rest is the hour count.
		if (dateIntervalAndHours.size()==2) {
			dateIntervalStr = dateIntervalAndHours.elementAt(0);
			String minMaxAndHours = dateIntervalAndHours.elementAt(1);
			minMax = minMaxAndHours.substring(0, 1);
			hours = minMaxAndHours.substring(1);
		}		
		Vector<String> dateInterval = PEUtil.splitString(dateIntervalStr,':');		
		if (dateInterval.size()>1) {
			String fromDate = dateInterval.elementAt(0);
			String toDate = dateInterval.elementAt(1);					
			String localFromDate = "...";
			String localToDate = "...";				
			// An empty side keeps "..." to show an open bound, so ":B" reads as "... to B".
			if (!"".equals(fromDate)) {
				localFromDate = PEUtil.convertDate(fromDate,simpleDate,simpleLocalDate);
			}				
			if (!"".equals(toDate)) {
				localToDate = PEUtil.convertDate(toDate,simpleDate,simpleLocalDate);									
			}			
			String displayDateIntervalStr = "";
			if (hours!=null) {
				// '<' shows the maximum label, and any other marker shows the minimum label.
				if (minMax.equals("<")) {
					displayDateIntervalStr += projectClient.translate("id_max");
				} else displayDateIntervalStr += projectClient.translate("id_min"); 
				displayDateIntervalStr += " "+hours+" "+projectClient.translate("id_working_hours_per_day_from")+" ";
			}
			displayDateIntervalStr += localFromDate+" "+projectClient.translate("id_to")+" "+localToDate;				

			// The original string, not the label, is kept as the value, so getDates returns
			// exactly what was added.
			OptionItem o = new OptionItem(displayDateIntervalStr,date);
			listModel.addElement(o);			
		} else {
			// With no second part after splitting on ':', the whole interval is one from date,
			// shown with an open end.
			String displayDateIntervalStr = "";
			if (hours!=null) {
				if (minMax.equals("<")) {
					displayDateIntervalStr += projectClient.translate("id_max");
				} else displayDateIntervalStr += projectClient.translate("id_min"); 
				displayDateIntervalStr += " "+hours+" "+projectClient.translate("id_working_hours_per_day_from")+" ";
			}
			displayDateIntervalStr += PEUtil.convertDate(dateIntervalStr,simpleDate,simpleLocalDate)+" "+projectClient.translate("id_to")+" ...";			
			OptionItem o = new OptionItem(displayDateIntervalStr,date);
			listModel.addElement(o);
		}
	}

	/**
	 * Takes a local-format entry such as "a:b=<8", converts each date to storage format, and
	 * rebuilds "A:B=<8". The text after '=' is copied unchanged, so it must already start with the
	 * '<' or '>' marker that addElement reads.
	 */
	public void addDateIntervalElement(String date) {
		// Convert the date to the stored date format
		if (!"".equals(date)) {
			String dateIntervalStr = date;
			String hours = null;			
			Vector<String> dateIntervalAndHours = PEUtil.splitString(date,'=');
			if (dateIntervalAndHours.size()==2) {
				dateIntervalStr = dateIntervalAndHours.elementAt(0);
				hours = dateIntervalAndHours.elementAt(1);
			}
			Vector<String> dateInterval = PEUtil.splitString(dateIntervalStr,':');
			StringBuffer b = new StringBuffer();
			if (dateInterval.size()>1) {
				String fromDate = dateInterval.elementAt(0);
				String toDate = dateInterval.elementAt(1);												
				String convertedFromDate = PEUtil.convertDate(fromDate,simpleLocalDate,simpleDate);
				b.append(convertedFromDate);
				b.append(':');
				String convertedToDate = PEUtil.convertDate(toDate,simpleLocalDate,simpleDate);
				b.append(convertedToDate);
				if (hours!=null) {
					b.append('=');
					b.append(hours);					
				}
			} else {
				String convertedDate = PEUtil.convertDate(date,simpleLocalDate,simpleDate);
				b.append(convertedDate);
				// A lone date becomes "A:", a from date with an open end.
				b.append(':');				
				if (hours!=null) {
					b.append('=');
					b.append(hours);					
				}
			}
			this.addElement(b.toString());		
		}
	}
	
	
	/**
	 * Inverse of getDates: splits on '#' and adds each part through addElement.
	 */
	public void addElements(String s) {
		Vector<String> dates = PEUtil.splitString(s,'#');
		for (int i=0; i<dates.size(); i++) {
			String date = dates.elementAt(i);
			addElement(date);
		}		
	}
	
	/**
	 * Out-of-range indexes, such as -1, are ignored.
	 */
	public void remove(int index) {
		if (index>=0 &&  index<listModel.getSize()) listModel.remove(index);
	}
	
	/**
	 * Joins the stored values with '#' placed only between items; an empty list gives "".
	 */
	public String getDates() {
		StringBuffer b = new StringBuffer();
		for (int i=0; i<listModel.getSize(); i++) {
			if (i>0) b.append('#');
			OptionItem o = (OptionItem)listModel.elementAt(i);
			String date = (String) o.getValue();
			b.append(date);
		}
		return b.toString();
	}	
}
