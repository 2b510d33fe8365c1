/*
 * Modal Swing dialog that edits one User record across four tabs: general details, weekly working
 * hours with time-off dates, email notification flags, and how long completed tasks stay visible.
 * createMainPanel and addTools build the widgets, fillData copies the user's values into them, and
 * saveData validates the input and writes it back into the same User object. The widget fields
 * start out null until createMainPanel runs, so it must run before fillData, saveData or
 * dialogIsOpened. actionPerformed handles clearing the password and adding or removing time-off
 * intervals, then always hands the event to StandardDialog.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class UserDialog extends StandardDialog {

	private User user;
	/**
	 * When true, the dialog builds a password field and saveData stores its text; when false that
	 * field stays null and is never read.
	 */
	private boolean insertNew;
	private JTextField name, loginId, title;
	private JPasswordField password;
	private JTextArea description;
	private JComboBox userType;
	private JButton clearPasswordButton;
	/**
	 * Hours per weekday as text; their left-to-right order on screen depends on the translated
	 * first weekday.
	 */
	private JTextField workMon, workTue, workWed, workThu, workFri, workSat, workSun;
	/**
	 * Holds time-off or overtime entries as strings of the form from[:to]=minMax+hours, built in
	 * actionPerformed.
	 */
	private DateJList nonWorkingDays;
	private JButton addDateButton, deleteDateButton;
	private JTextField email, costPerHour;
	private JCheckBox notifyNewTask, notifyByChangedTask, notifyByStartedTask, notifyByCompletedTask,
				notifyWithAttachments, notifyNewMessage, notifyUpdatedMessage;
	/**
	 * Items are OptionItem objects whose value is a numeric string, parsed back to an int in
	 * saveData.
	 */
	private JComboBox completedVisibleDays;

	/**
	 * The window title combines the translated dialog name with the user's id.
	 */
	public UserDialog(ProjectClient projectClient, User user, boolean insertNew) {
		super(projectClient);
		this.user = user;
		this.insertNew = insertNew;
		setTitle(translate("id_user_dialog") + "  " + translate("id_user_id") + ": " + user.id);
	}

	protected String getDialogTitle() {
		return translate("id_user_dialog");
	}

	protected Dimension getDialogSize() {
		return new Dimension(480, 410);
	}

	protected boolean isDialogModal() {
		return true;
	}

	/**
	 * Returns true unconditionally, so loading never stops the dialog from opening.
	 */
	protected boolean fillData() {
		name.setText(user.name);
		loginId.setText(user.loginId);
		title.setText(user.jobTitle);
		description.setText(showInvalidChars(user.description));
		// The item order must match user.type, because the type is used as a combo index here and
		// read back as an index in saveData: 0 restricted, 1 normal, 2 administrator.
		String[] typeTexts = {
				translate("id_restricted"),
				translate("id_normal"),
				translate("id_administrator") };
		for (int i=0; i<typeTexts.length; i++) {
			userType.addItem(typeTexts[i]);
		}
		userType.setSelectedIndex(user.type);
		email.setText(user.email);
		workMon.setText(PEUtil.double2String(user.workMon));
		workTue.setText(PEUtil.double2String(user.workTue));
		workWed.setText(PEUtil.double2String(user.workWed));
		workThu.setText(PEUtil.double2String(user.workThu));
		workFri.setText(PEUtil.double2String(user.workFri));
		workSat.setText(PEUtil.double2String(user.workSat));
		workSun.setText(PEUtil.double2String(user.workSun));
		nonWorkingDays.addElements(user.nonWorkingDays);
		costPerHour.setText(PEUtil.double2String(user.costPerHour));
		setCheckBoxValue(notifyNewTask, user.notifyNewTask);
		setCheckBoxValue(notifyByChangedTask, user.notifyByChangedTask);
		setCheckBoxValue(notifyByStartedTask, user.notifyByStartedTask);
		setCheckBoxValue(notifyByCompletedTask, user.notifyByCompletedTask);
		setCheckBoxValue(notifyNewMessage, user.notifyNewMessage);
		setCheckBoxValue(notifyUpdatedMessage, user.notifyUpdatedMessage);
		setCheckBoxValue(notifyWithAttachments, user.notifyWithAttachments);
		selectComboItem(completedVisibleDays, user.completedVisibleDays);
		return true;
	}

	/**
	 * Returns false on the first invalid value and shows a translated error, leaving the dialog
	 * open. The eight numeric fields are checked before anything is written to user.
	 */
	protected boolean saveData() {
		if (!PEUtil.isPositiveFloatString(workMon.getText())) {
			errorLog(translate("id_err_float_value"), null);
			return false;
		}
		if (!PEUtil.isPositiveFloatString(workTue.getText())) {
			errorLog(translate("id_err_float_value"), null);
			return false;
		}
		if (!PEUtil.isPositiveFloatString(workWed.getText())) {
			errorLog(translate("id_err_float_value"), null);
			return false;
		}
		if (!PEUtil.isPositiveFloatString(workThu.getText())) {
			errorLog(translate("id_err_float_value"), null);
			return false;
		}
		if (!PEUtil.isPositiveFloatString(workFri.getText())) {
			errorLog(translate("id_err_float_value"), null);
			return false;
		}
		if (!PEUtil.isPositiveFloatString(workSat.getText())) {
			errorLog(translate("id_err_float_value"), null);
			return false;
		}
		if (!PEUtil.isPositiveFloatString(workSun.getText())) {
			errorLog(translate("id_err_float_value"), null);
			return false;
		}
		if (!PEUtil.isPositiveFloatString(costPerHour.getText())) {
			errorLog(translate("id_err_float_value"), null);
			return false;
		}
		// user.name is assigned before the blank check, so when a blank name is rejected,
		// user.name already holds that blank text while the other fields keep their old values.
		user.name = name.getText();
		if ("".equals(user.name.trim())) {
			errorLog(translate("id_err_blank_name"), null);
			return false;
		}
		// Only a new user gets a password from this dialog; for an existing user the password
		// field does not exist.
		if (insertNew) {
			user.setPassword(new String(password.getPassword()));
		}
		user.loginId = loginId.getText();
		user.jobTitle = title.getText();
		user.description = description.getText();
		user.type = userType.getSelectedIndex();
		user.workMon = PEUtil.string2Double(workMon.getText());
		user.workTue = PEUtil.string2Double(workTue.getText());
		user.workWed = PEUtil.string2Double(workWed.getText());
		user.workThu = PEUtil.string2Double(workThu.getText());
		user.workFri = PEUtil.string2Double(workFri.getText());
		user.workSat = PEUtil.string2Double(workSat.getText());
		user.workSun = PEUtil.string2Double(workSun.getText());
		user.nonWorkingDays = nonWorkingDays.getDates();
		user.email = email.getText();
		user.costPerHour = PEUtil.string2Double(costPerHour.getText());
		user.notifyNewTask = getCheckBoxValue(notifyNewTask);
		user.notifyByChangedTask = getCheckBoxValue(notifyByChangedTask);
		user.notifyByStartedTask = getCheckBoxValue(notifyByStartedTask);
		user.notifyByCompletedTask = getCheckBoxValue(notifyByCompletedTask);
		user.notifyNewMessage = getCheckBoxValue(notifyNewMessage);
		user.notifyUpdatedMessage = getCheckBoxValue(notifyUpdatedMessage);
		user.notifyWithAttachments = getCheckBoxValue(notifyWithAttachments);
		// For example the item labelled "10 days" has the value "10" and gives 10, while the
		// disabled item has the value "-1" and gives -1.
		OptionItem o = (OptionItem)completedVisibleDays.getSelectedItem();
		user.completedVisibleDays = PEUtil.string2Int((String)o.getValue());
		return true;
	}

	protected boolean cancelDialog() {
		return true;
	}

	/**
	 * Every tab uses a null layout with absolute bounds; h is the 30-pixel row step and t1 is the
	 * left margin on the email tab.
	 */
	protected JPanel createMainPanel(Color bg) {
		// workaround for weekdays, that starts with sunday
		String firstWeekday = translate("first_weekday");
		// Only the exact translation "monday" counts as a Monday-first week; any other text puts
		// Sunday first.
		boolean europeStandard = firstWeekday.equals("monday");
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBackground(bg);
		JPanel generalPanel = new JPanel(null);
		JPanel schedulePanel = new JPanel(null);
		JPanel emailPanel = new JPanel(null);
		JPanel preferencesPanel = new JPanel(null);
		JTabbedPane tp = new JTabbedPane();
		tp.add(translate("id_general"), generalPanel);
		tp.add(translate("id_work_schedule"), schedulePanel);
		tp.add(translate("id_email_notifications"), emailPanel);
		tp.add(translate("id_preferences"), preferencesPanel);
		mainPanel.add(tp, BorderLayout.CENTER);
		int cx, cy, h = 30, t1 = 10;

		// general panel
		cy = 10;
		name = createTextField(generalPanel, "id_name", 10, cy, 100, 170);
		cy += h;
		loginId = createTextField(generalPanel, "id_login_id", 10, cy, 100, 170);
		// For a new user the extra password row pushes every later row on the general tab down by
		// one step of 30 pixels.
		if (insertNew) {
			cy += h;
			password = createPasswordField(generalPanel, "id_password", 10, cy, 100, 170);
		}
		cy += h;
		userType = createComboBox(generalPanel, "id_user_type", 10, cy, 100, 170);
		cy += h;
		title = createTextField(generalPanel, "id_job_title", 10, cy, 100, 170);
		cy += h;
		costPerHour = createTextField(generalPanel, "id_cost_per_hour", 10, cy, 100, 170);
		cy += h + 10;
		// The description area is 4*30-10 = 110 pixels high.
		description = createTextArea(generalPanel, "id_description", 10, cy, 420, 4*h - 10);

		// schedule panel
		cy += 3*h + 10;
		// Each tab starts its own layout at y = 10, so the value carried over from the general tab
		// is discarded.
		cy = 10;
		createLabel(schedulePanel, "id_ideal_working_hours", 10, cy, 300);
		cy += h;
		cx = 10;
		// workaround for weekdays, that starts with sunday
		if (!europeStandard) {
			// Fields are spaced 65 pixels apart. With Sunday first, Sunday sits at x = 10, Monday
			// at 75, and so on up to Saturday at 400.
			workSun = createTextField(schedulePanel, "id_su", cx, cy, 25, 30);
			cx += 65;
		}
		workMon = createTextField(schedulePanel, "id_mo", cx, cy, 25, 30);
		cx += 65;
		workTue = createTextField(schedulePanel, "id_tu", cx, cy, 25, 30);
		cx += 65;
		workWed = createTextField(schedulePanel, "id_we", cx, cy, 25, 30);
		cx += 65;
		workThu = createTextField(schedulePanel, "id_th", cx, cy, 25, 30);
		cx += 65;
		workFri = createTextField(schedulePanel, "id_fr", cx, cy, 25, 30);
		cx += 65;
		workSat = createTextField(schedulePanel, "id_sa", cx, cy, 25, 30);
		cx += 65;
		if (europeStandard) {
			workSun = createTextField(schedulePanel, "id_su", cx, cy, 25, 30);
			cx += 65;
		}
		cy += h + 10;
		// The label takes 100 pixels, so the list spans x = 110 to 430 and is 7*30-10 = 200 pixels
		// high. The add and delete buttons sit just to its right at x = 440.
		nonWorkingDays = createDateJList(schedulePanel, "id_time_off_overtime", 10, cy, 100, 320, 7*h - 10, true);
		// Passing this as the listener routes the button's clicks to actionPerformed below.
		addDateButton =
				createButton(this, "id_add_date_button", "icons/calendar_small.png", bg);
		addDateButton.setBounds(440, cy, 20, 20);
		schedulePanel.add(addDateButton);
		cy += h;
		deleteDateButton = createButton(this, "id_delete_date_button", "icons/delete_small.png", bg);
		deleteDateButton.setBounds(440, cy, 20, 20);
		schedulePanel.add(deleteDateButton);
		cy += h;

		// email panel
		cy = 10;
		email = createTextField(emailPanel, "id_email", t1, cy, 100, 200);
		cy += h;
		notifyWithAttachments = createCheckBox(emailPanel, "id_notify_with_attachments", t1, cy, 270);
		cy += h;
		createLabel(emailPanel, "id_notify_when", t1, cy, 270);
		cy += h;
		notifyNewTask = createCheckBox(emailPanel, "id_notify_new_task", t1, cy, 270);
		cy += h;
		notifyByChangedTask = createCheckBox(emailPanel, "id_notify_by_changed_task", t1, cy, 270);
		cy += h;
		notifyByStartedTask = createCheckBox(emailPanel, "id_notify_by_started_task", t1, cy, 270);
		cy += h;
		notifyByCompletedTask = createCheckBox(emailPanel, "id_notify_by_completed_task", t1, cy, 270);
		cy += h;
		notifyNewMessage = createCheckBox(emailPanel, "id_notify_new_message", t1, cy, 270);
		cy += h;
		notifyUpdatedMessage = createCheckBox(emailPanel, "id_notify_updated_message", t1, cy, 270);

		// preferences panel
		cy = 10;
		completedVisibleDays = createComboBox(preferencesPanel, "id_completed_visible_days", 10, cy, 200, 120);
		// The combo shows translated text but keeps the numeric string as the item's value.
		completedVisibleDays.addItem(new OptionItem(translate("id_disabled"), "-1"));
		completedVisibleDays.addItem(new OptionItem("0 " + translate("id_days"), "0"));
		completedVisibleDays.addItem(new OptionItem("1 " + translate("id_days"), "1"));
		completedVisibleDays.addItem(new OptionItem("2 " + translate("id_days"), "2"));
		completedVisibleDays.addItem(new OptionItem("3 " + translate("id_days"), "3"));
		completedVisibleDays.addItem(new OptionItem("4 " + translate("id_days"), "4"));
		completedVisibleDays.addItem(new OptionItem("5 " + translate("id_days"), "5"));
		completedVisibleDays.addItem(new OptionItem("10 " + translate("id_days"), "10"));
		completedVisibleDays.addItem(new OptionItem("20 " + translate("id_days"), "20"));
		completedVisibleDays.addItem(new OptionItem("30 " + translate("id_days"), "30"));
		completedVisibleDays.addItem(new OptionItem("40 " + translate("id_days"), "40"));
		completedVisibleDays.addItem(new OptionItem("50 " + translate("id_days"), "50"));
		completedVisibleDays.addItem(new OptionItem("100 " + translate("id_days"), "100"));

		// The final true fires the stroke on key release. The list then sends the action command
		// "Delete" to this dialog, which removes the selection in the same branch as the delete
		// button.
		KeyStroke delete = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true);
		nonWorkingDays.registerKeyboardAction (this, "Delete", delete,
				JComponent.WHEN_FOCUSED);
		return mainPanel;
	}

	/**
	 * Puts the keyboard focus in the name field once the dialog is visible.
	 */
	protected void dialogIsOpened() {
		name.requestFocusInWindow();
	}

	/**
	 * The clear-password button is disabled when the logged-in user is editing their own account,
	 * matched by id.
	 */
	protected void addTools(JToolBar toolBar, Color bg) {
		clearPasswordButton =
				createButton(this, "id_clear_password", "icons/clearpassword.png", bg);
		toolBar.add(clearPasswordButton);
		if (projectClient.loginUserId.equals(user.id)) {
			clearPasswordButton.setEnabled(false);
		}
	}

	/**
	 * The checks are separate if statements rather than else-if chains, and super.actionPerformed
	 * runs for every event after any local handling.
	 */
	public void actionPerformed(ActionEvent e) {
		String actionCommand = e.getActionCommand();
		if (e.getSource() == clearPasswordButton) {
			// Sets an empty password on the edited User object, then reports success with the code
			// "-25".
			user.setPassword("");
			projectClient.infoLog(
					translate("id_success"), "-25", true, this);
		}
		if (e.getSource() == addDateButton) {
			DayIntervalDialog dayIntervalDialog = new DayIntervalDialog(projectClient);
			dayIntervalDialog.showDialog();
			if (dayIntervalDialog.closedOk()) {
				String localFromDate = dayIntervalDialog.localFromDate;
				String localToDate = dayIntervalDialog.localToDate;
				String hours = dayIntervalDialog.hours;
				String minMax = dayIntervalDialog.minMax;
				// A period with neither date is rejected. If only the from date is empty, the
				// interval string starts with ":".
				if ("".equals(localFromDate) && "".equals(localToDate)) {
					projectClient.errorLog(
							"", "-43", true, this); // date period is empty
				} else {
					// For a from date A, a to date B, minMax m and hours h the entry becomes
					// "A:B=mh"; with no to date it becomes "A=mh".
					String dateInterval = localFromDate;
					if (!"".equals(localToDate)) {
						dateInterval += ":" + localToDate;
					}
					dateInterval += "=" + minMax + hours;
					nonWorkingDays.addDateIntervalElement(dateInterval);
				}
			}
		}
		if (e.getSource() == deleteDateButton || "Delete".equals(actionCommand)) {
			// Each selected entry is removed from the list model by value.
			DefaultListModel listModel = (DefaultListModel)nonWorkingDays.getModel();
			Object o[] = nonWorkingDays.getSelectedValues();
			for (int i=0; i<o.length; i++) {
				listModel.removeElement(o[i]);
			}
		}
		super.actionPerformed(e);
	}

	/**
	 * Places a translated label at (x, y) and the date list at x + widthLabel, either wrapped in a
	 * scroll pane with a horizontal scroll bar shown as needed, or added directly. The returned
	 * list is the inner DateJList, not the scroll pane.
	 */
	private DateJList createDateJList(Container parent, String label,
			int x, int y, int widthLabel, int widthTextField, int height, boolean scrollbar) {
		JLabel nameLabel = new JLabel(translate(label), JLabel.LEFT);
		nameLabel.setBounds(x, y, widthLabel, 20);
		if (parent != null) {
			parent.add(nameLabel);
		}
		DateJList t = new DateJList(projectClient);
		if (scrollbar) {
			JScrollPane sp = new JScrollPane(t);
			sp.setHorizontalScrollBarPolicy(
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			sp.setBounds(x + widthLabel, y, widthTextField, height);
			parent.add(sp);
		} else {
			t.setBounds(x + widthLabel, y, widthTextField, height);
			if (parent != null) {
				parent.add(t);
			}
		}
		return t;
	}

	/**
	 * Converts the checkbox to the integer flag stored on User: 1 when selected, 0 when not
	 * selected or when the box is null.
	 */
	private int getCheckBoxValue(JCheckBox c) {
		if (c == null)
			return 0;
		if (c.isSelected())
			return 1;
		else
			return 0;
	}

	/**
	 * Only the value 1 ticks the box; any other value, such as 0 or -1, clears it. A null checkbox
	 * is ignored.
	 */
	private void setCheckBoxValue(JCheckBox c, int value) {
		if (c != null) {
			if (value == 1)
				c.setSelected(true);
			else
				c.setSelected(false);
		}
	}

}
