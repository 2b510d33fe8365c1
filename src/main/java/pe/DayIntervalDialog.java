/*
 * Modal dialog that collects a date interval plus an hours-per-day figure marked as a maximum or a
 * minimum. Dates can be typed in the local format or picked from a calendar. saveData checks all
 * inputs and leaves the results in public fields, with the dates converted to yyyy-MM-dd. Unlike
 * DateIntervalDialog, the date fields start empty rather than prefilled, and the hours field
 * starts at 0.
 */
package pe;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DayIntervalDialog extends StandardDialog implements ActionListener {
	private final static int WIDTH = 330;
	private final static int HEIGHT = 180;
	
	private static SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");	// Date format used for stored dates
	
	private SimpleDateFormat simpleLocalDate;	// Date format to be used in the presentation

	private JTextField fromDateTextField;
	private JTextField toDateTextField;
	private JButton addFromDateButton;
	private JButton addToDateButton;
	private JTextField hoursField;
	private JComboBox minMaxField;	
	
	/**
	 * Public results of the last saveData: storage-format dates, raw local text, the hour count as
	 * text, and the '<' or '>' marker.
	 */
	public String fromDate = "";	
	public String toDate = "";
	public String localFromDate = "";	
	public String localToDate = "";
	public String hours = "";
	/**
	 * '<' marks a maximum and '>' a minimum, the same markers DateJList.addElement reads after
	 * '='.
	 */
	public String minMax = "<";
	
	public DayIntervalDialog(ProjectClient projectClient) {
		super(projectClient);
		
        this.simpleLocalDate = new SimpleDateFormat( translate( "date_format" ) );  // Date format to be used in the presentation

	}	

	protected String getDialogTitle() {
		return translate("id_time_off_dialog");
	}
	
	protected Dimension getDialogSize() {
		return new Dimension(WIDTH,HEIGHT);
	}

	protected boolean isDialogModal() {
		return true;
	}
	
	protected boolean fillData() {
		return true;
	}
	
	protected boolean saveData() {
		// Every input is captured before any check, so the public fields hold the last attempt
		// even when it is rejected.
		localFromDate = fromDateTextField.getText();
		localToDate = toDateTextField.getText();
		hours = hoursField.getText();
		// The combo holds only the two OptionItems added in createMainPanel, so the value is '<'
		// or '>'.
		OptionItem o = (OptionItem)minMaxField.getSelectedItem();
		minMax = (String) o.getValue();
			
		// Only a form with both dates empty is rejected here; a single empty date goes on to
		// isValidDate.
		if ("".equals(localFromDate) && "".equals(localToDate)) {
			errorLog(translate("id_err_use_form"),null);				
			return false;
		}
		
		if (!isValidDate(localFromDate) || !isValidDate(localToDate)) {
			errorLog(translate("id_err_use_form"),null);
			return false;
		}
		
		// PEUtil.isPositiveIntString alone decides whether the hour text, including the default
		// "0", is accepted.
		if (!PEUtil.isPositiveIntString(hours)) {
			errorLog(translate("id_err_int_value"),null);
			return false;
		}

		// Dates are converted only after every check has passed, so fromDate and toDate keep their
		// earlier values when saveData returns false.
		fromDate = PEUtil.convertDate(localFromDate,simpleLocalDate,simpleDate);

		toDate = PEUtil.convertDate(localToDate,simpleLocalDate,simpleDate);
		
		return true;
	}	

	protected boolean cancelDialog() {
		return true;
	}

	protected JPanel createMainPanel(Color bg) {
		JPanel container = new JPanel(null);
		container.setBackground(bg);
		int h = 30;
		int cy = 10;		
		int t0 = 10;		
		// Unlike DateIntervalDialog, nothing is written into the date fields here, so the public
		// date fields are never shown on opening.
		fromDateTextField = createTextField(container, "id_from_date_id",t0,cy,130,80);						
		addFromDateButton = createButton(this, "id_add_date_button", "icons/calendar_small.png", bg);
		addFromDateButton.setBounds(230,cy,20,20);
		container.add(addFromDateButton);		
		
		cy += h;
		
		toDateTextField= createTextField(container, "id_to_date_id",t0,cy,130,80);				
		addToDateButton = createButton(this, "id_add_date_button", "icons/calendar_small.png", bg);
		addToDateButton.setBounds(230,cy,20,20);
		container.add(addToDateButton);		
		
		cy += h;

		// The min/max combo and the hours field share one row: the combo carries the label, and
		// the hours field sits at x 230 with an empty label.
		minMaxField = createComboBox(container,"id_working_hours_per_day",t0,cy,130,80);
		minMaxField.addItem(new OptionItem(translate("id_max"),"<"));
		minMaxField.addItem(new OptionItem(translate("id_min"),">"));
		hoursField = createTextField(container,"",230,cy,0,80);
		// Starts at "0" so the hours field is not blank on the first save.
		hoursField.setText("0");
						
		return container;
	}
	
	public void actionPerformed(ActionEvent e) {
		// The calendar buttons work as in DateIntervalDialog: a null selection leaves the field
		// alone, and otherwise the storage-format result is shown in the local format.
		if (e.getSource() == addFromDateButton) {			
			CalendarDialog calendarDialog = new CalendarDialog(projectClient,this);
			calendarDialog.showDialog();
			String date = calendarDialog.getSelectedDate();
			if (date != null) {				
				String localDate = PEUtil.convertDate(date,simpleDate,simpleLocalDate);
				fromDateTextField.setText(localDate);
			}			
		}
		if (e.getSource() == addToDateButton) {			
			CalendarDialog calendarDialog = new CalendarDialog(projectClient,this);
			calendarDialog.showDialog();
			String date = calendarDialog.getSelectedDate();
			if (date != null) {				
				String localDate = PEUtil.convertDate(date,simpleDate,simpleLocalDate);
				toDateTextField.setText(localDate);
			}			
		}
		// Every event is also passed on to StandardDialog.
		super.actionPerformed(e);
	}
	
	protected void dialogIsOpened() {
		fromDateTextField.requestFocusInWindow();
	}
	
    /**
     * A blank date passes and counts as an open bound. The range is inclusive: 2000-01-01 and
     * 2100-01-01 both pass, and anything outside them fails. The date must parse strictly and in
     * full in the local format.
     */
    protected boolean isValidDate(String date) {
    	// saveData calls this for both date fields, so an override changes what both fields
    	// accept.
    	return PEUtil.isValidDate(date, simpleLocalDate);
    }	
	
}
