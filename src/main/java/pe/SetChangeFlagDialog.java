package pe;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A <code>SetChangeFlagDialog</code> is a dialog window for setting the change flag date.
 */
@SuppressWarnings("serial")
public class SetChangeFlagDialog extends StandardDialog implements ActionListener {

	private static final int WIDTH = 240;
	private static final int HEIGHT = 120;

	/**
	 * fromDate is stored in this universal yyyy-MM-dd form. simpleLocalDate is the user-facing
	 * pattern from the date_format translation.
	 */
	private static SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat simpleLocalDate;

	private JTextField fromDateTextField;

	private JButton addFromDateButton;

	private String fromDate = "";
	private String localFromDate = "";

	public SetChangeFlagDialog(ProjectClient projectClient) {
		super(projectClient);
		simpleLocalDate = new SimpleDateFormat(translate("date_format"));
	}

	@Override
	protected String getDialogTitle() {
		return translate("id_set_change_flag_date");
	}

	@Override
	protected Dimension getDialogSize() {
		return new Dimension(WIDTH, HEIGHT);
	}

	@Override
	protected boolean isDialogModal() {
		return true;
	}

	@Override
	protected boolean fillData() {
		return true;
	}

	@Override
	protected boolean saveData() {

		/* check from date */
		localFromDate = fromDateTextField.getText();
		// A blank entry skips validation and is still passed to convertDate, and the dialog then
		// saves.
		if (!"".equals(localFromDate.trim())) {
			if (!isValidDate(localFromDate)) {
				errorLog(translate("id_err_use_form"), null);
				return false;
			}
		}

		/* convert to universal date format */
		fromDate = PEUtil.convertDate(localFromDate, simpleLocalDate, simpleDate);

		return true;
	}

	@Override
	protected boolean cancelDialog() {
		return true;
	}

	@Override
	protected JPanel createMainPanel(Color bg) {
		JPanel container = new JPanel(null);
		container.setBackground(bg);

		int h = 30;
		int cy = 10;

		fromDateTextField = createTextField(container, "id_date", 10, cy, 100, 80);

		addFromDateButton = createButton(this, "id_add_date_button", "icons/calendar_small.png", bg);
		addFromDateButton.setBounds(200, cy, 20, 20);
		container.add(addFromDateButton);

		// setDate must be called before the panel is built for the date to show in the field.
		if (fromDate != null && !"".equals(fromDate)) {
			localFromDate = PEUtil.convertDate(fromDate, simpleDate, simpleLocalDate);
			fromDateTextField.setText(localFromDate);
		}

		return container;
	}

	/**
	 * An event occurred.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		/* pick date using a calendar */
		if (e.getSource() == addFromDateButton) {
			CalendarDialog calendarDialog = new CalendarDialog(projectClient, this);
			calendarDialog.showDialog();
			String date = calendarDialog.getSelectedDate();
			if (date != null) {
				// The calendar returns the universal format, which is converted for display.
				String localDate = PEUtil.convertDate(date, simpleDate, simpleLocalDate);
				fromDateTextField.setText(localDate);
			}
		}

		super.actionPerformed(e);
	}

	@Override
	protected void dialogIsOpened() {
		fromDateTextField.requestFocusInWindow();
	}

	/**
	 * @param date user entered date string.
	 * @return true if date is a valid date.
	 */
	protected boolean isValidDate(String date) {
		// Parsed strictly and in full; 2000-01-01 and 2100-01-01 both pass.
		return PEUtil.isValidDate(date, simpleLocalDate);
	}

	/**
	 * @return the date in universal format.
	 */
	public String getDate() {
		return fromDate;
	}

	/**
	 * Set the default date.
	 * @param fromDate the default date to display in dialog.
	 */
	public void setDate(String fromDate) {
		this.fromDate = fromDate;
	}
}
