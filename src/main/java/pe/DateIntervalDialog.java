/*
 * Modal dialog that asks for a from date and a to date, typed in the local date format or picked
 * from a calendar, and keeps them in yyyy-MM-dd storage form. A caller can seed the stored dates
 * through the setters, and createMainPanel shows them converted to the local format. On
 * confirmation, saveData checks the two fields, converts them and exposes both forms through the
 * getters. When a check fails, it logs a translated error and returns false.
 */
package pe;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DateIntervalDialog extends StandardDialog implements ActionListener {
	private final static int WIDTH = 330;
	private final static int HEIGHT = 150;
	
	/**
	 * One static instance is shared by every dialog. Its zero-padded year-month-day strings sort
	 * in date order as plain strings, and the ordering check in saveData relies on that.
	 */
	private static SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");	// Date format used for stored dates
	
	private SimpleDateFormat simpleLocalDate;	// Date format to be used in the presentation

	private JTextField fromDateTextField;
	private JTextField toDateTextField;
	private JButton addFromDateButton;
	private JButton addToDateButton;
	
	/**
	 * Storage-format dates. They are set by the setters or by a successful saveData, and
	 * createMainPanel reads them to prefill the fields.
	 */
	private String fromDate = "";	
	private String toDate = "";
	
	/**
	 * Raw field text as typed, captured at the start of saveData even when a later check rejects
	 * it.
	 */
	private String localFromDate = "";	
	private String localToDate = "";
	
	/**
	 * When true, saveData rejects the form only if both fields are empty. When false, it rejects
	 * the form if either field is empty.
	 */
	private boolean allowOneBlankDate = true;
	
	public DateIntervalDialog(ProjectClient projectClient) {
		super(projectClient);
		
        this.simpleLocalDate = new SimpleDateFormat( translate( "date_format" ) );  // Date format to be used in the presentation

	}	

	protected String getDialogTitle() {
		return translate("id_date_interval_dialog");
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
		// Read before any check, so the local getters report the last attempt even if it fails.
		localFromDate = fromDateTextField.getText();
		localToDate = toDateTextField.getText();
				
		if (allowOneBlankDate) {
			if ("".equals(localFromDate) && "".equals(localToDate)) {
				errorLog(translate("id_err_use_form"),null);				
				return false;
			}
		} else {
			if ("".equals(localFromDate) || "".equals(localToDate)) {
				errorLog(translate("id_err_use_form"),null);				
				return false;				
			}
		}
		
		// Both texts go to PEUtil.isValidDate with the local format. When one blank is allowed, a
		// blank field also reaches this call, so this check decides whether the blank passes.
		if (!PEUtil.isValidDate(localFromDate,simpleLocalDate) || !PEUtil.isValidDate(localToDate,simpleLocalDate)) {
			errorLog(translate("id_err_use_form"),null);
			return false;
		}
		
		// Converted from the local format to the storage format so the order check below can
		// compare plain strings.
		fromDate = PEUtil.convertDate(localFromDate,simpleLocalDate,simpleDate);

		toDate = PEUtil.convertDate(localToDate,simpleLocalDate,simpleDate);
		
		// Order is compared only when both fields were typed in, because a one-sided interval has
		// nothing to compare. With zero-padded fields, a to date in month 09 sorts before a from
		// date in month 10 of the same year, so that pair fails here.
		if (!"".equals(localFromDate) && !"".equals(localToDate) && toDate.compareTo(fromDate)<0) {
			errorLog(translate("id_from_before_to"),null);
			return false;
		}		
				
		return true;
	}	

	protected boolean cancelDialog() {
		return true;
	}

	protected JPanel createMainPanel(Color bg) {
		// Null layout places each component at absolute coordinates. Rows start at y 10 and are 30
		// pixels apart, and the calendar buttons sit at x 230.
		JPanel container = new JPanel(null);
		container.setBackground(bg);
		int h = 30;
		int cy = 10;		
		int t0 = 10;
		
		fromDateTextField = createTextField(container, "id_from_date_id",t0,cy,130,80);		
		// The stored value is shown in the local format, so a value passed to setFromDate appears
		// here only if it was set before this panel is built.
		String fromLocalDate = PEUtil.convertDate(fromDate,simpleDate,simpleLocalDate);
		fromDateTextField.setText(fromLocalDate);
		addFromDateButton = createButton(this, "id_add_date_button", "icons/calendar_small.png", bg);
		addFromDateButton.setBounds(230,cy,20,20);
		container.add(addFromDateButton);		
		
		cy += h;
		
		toDateTextField= createTextField(container, "id_to_date_id",t0,cy,130,80);		
		String toLocalDate = PEUtil.convertDate(toDate,simpleDate,simpleLocalDate);
		toDateTextField.setText(toLocalDate);
		addToDateButton = createButton(this, "id_add_date_button", "icons/calendar_small.png", bg);
		addToDateButton.setBounds(230,cy,20,20);
		container.add(addToDateButton);		
				
		return container;
	}
	
	public void actionPerformed(ActionEvent e) {
		// Each calendar button opens a fresh CalendarDialog. After showDialog returns, a null
		// selection leaves the field unchanged. Otherwise the chosen date is read as storage
		// format and written to the field in the local format, where it still has to pass
		// saveData.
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
		// Every event, including clicks on the two calendar buttons, is also passed on to
		// StandardDialog.
		super.actionPerformed(e);
	}
	
	protected void dialogIsOpened() {
		// Puts the caret in the first date field when the dialog appears.
		fromDateTextField.requestFocusInWindow();
	}
	
	/**
	 * Storage-format value as of the last successful saveData or setFromDate call.
	 */
	public String getFromDate() {
		return fromDate;
	}
	
	public String getLocalFromDate() {
		return localFromDate;
	}
	
	public String getLocalToDate() {
		return localToDate;
	}	

	public String getToDate() {
		return toDate;
	}	

	/**
	 * Expects the yyyy-MM-dd storage format, because createMainPanel converts from it for display.
	 */
	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}

	public void setToDate(String toDate) {
		this.toDate = toDate;
	}

	public boolean isAllowOneBlankDate() {
		return allowOneBlankDate;
	}

	public void setAllowOneBlankDate(boolean allowOneBlankDate) {
		this.allowOneBlankDate = allowOneBlankDate;
	}

}
