/*
 * A modal dialog that edits the resource-levelling settings and stores them in
 * projectClient.properties. fillData fills the combo boxes and selects each stored value, or a
 * default when none is stored. saveData checks the opening time and the hours, converts the time
 * to "HH:mm" and writes all eight values back. The getters return what the last successful
 * saveData kept. fillData relies on the components that createMainPanel creates.
 */
package pe;

import java.awt.Color;
import java.awt.Dimension;
import java.text.SimpleDateFormat;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Settings for levelResources, kept in projectClient.properties under "id_level_resources.".
 * Time period in days, opening time "HH:mm", priority fields are task attribute names ("" for
 * none), orders "0" high to low and "1" low to high, complete option "0" levels only tasks not
 * started and "1" all tasks not completed.
 */
public class LevelResourcesDialog extends StandardDialog {
	/**
	 * Attribute names offered in both priority combos; the same OptionItem objects are added to
	 * both.
	 */
	private static final String[] prioFields = { "priority", "due_date", "est_started_date",
		"est_completed_date", "work_left", "created_date" };

	private SimpleJComboBox timePeriodCombo;
	private JTextField openingTimeTextField;
	private JTextField hoursInWorkdayTextField;
	private SimpleJComboBox firstPrioFieldCombo, firstPrioOrderCombo;
	private SimpleJComboBox secondPrioFieldCombo, secondPrioOrderCombo;
	private SimpleJComboBox completeOptionCombo;

	private String reportTitleId = "id_level_resources";
	/**
	 * Built from the translated "time_format" and used for what the user sees and types;
	 * simpleSqlTime is the stored form.
	 */
	private SimpleDateFormat simpleTime;
	private SimpleDateFormat simpleSqlTime = new SimpleDateFormat("HH:mm");

	/**
	 * These hold values only after saveData succeeds; until then they are 0 or null.
	 */
	private int timePeriod;
	private String openingTime;
	private int hoursInWorkday;
	private String firstPrioField, firstPrioOrder, secondPrioField, secondPrioOrder, completeOption;

	public LevelResourcesDialog(ProjectClient projectClient) {
		super(projectClient);
		simpleTime = new SimpleDateFormat(translate("time_format"));
	}

	protected String getDialogTitle() { return translate("id_level_resources"); }
	protected Dimension getDialogSize() { return new Dimension(380, 270); }
	protected boolean isDialogModal() { return true; }

	/**
	 * For example, property("time_period", "28") looks up "id_level_resources.time_period" and
	 * falls back to "28".
	 */
	private String property(String key, String otherwise) {
		return projectClient.properties.getProperty(reportTitleId + "." + key, otherwise);
	}

	protected boolean fillData() {
		// Twelve choices, 1 to 12 weeks, whose values are days: 1 week is "7" and 4 weeks is "28",
		// the default.
		for (int weeks = 1; weeks <= 12; weeks++) {
			timePeriodCombo.addItem(new OptionItem(weeks + " " + translate("id_weeks"), int2String(weeks * 7)));
		}
		timePeriodCombo.setSelectedValue(property("time_period", "28"));
		// The stored "08:00" is shown in the local time format; a stored value that does not parse
		// leaves the field empty, because convertDate returns "".
		openingTimeTextField.setText(PEUtil.convertDate(property("opening_time", "08:00"), simpleSqlTime, simpleTime));
		hoursInWorkdayTextField.setText(property("hours_in_workday", "8"));

		// Only the second priority may be "" (unsorted), so this item goes into the second combo
		// alone, ahead of the attribute items.
		secondPrioFieldCombo.addItem(new OptionItem(translate("id_unsorted"), ""));
		for (int i = 0; i < prioFields.length; i++) {
			OptionItem o = new OptionItem(translate(Task.getAttributeId(prioFields[i])), prioFields[i]);
			firstPrioFieldCombo.addItem(o);
			secondPrioFieldCombo.addItem(o);
		}
		SimpleJComboBox[] orders = { firstPrioOrderCombo, secondPrioOrderCombo };
		for (int i = 0; i < orders.length; i++) {
			orders[i].addItem(new OptionItem(translate("id_high_to_low"), "0"));
			orders[i].addItem(new OptionItem(translate("id_low_to_high"), "1"));
		}
		firstPrioFieldCombo.setSelectedValue(property("first_prio_field", "priority"));
		firstPrioOrderCombo.setSelectedValue(property("first_prio_order", "0"));
		secondPrioFieldCombo.setSelectedValue(property("second_prio_field", "due_date"));
		secondPrioOrderCombo.setSelectedValue(property("second_prio_order", "1"));

		completeOptionCombo.addItem(new OptionItem(translate("id_not_started_tasks"), "0"));
		completeOptionCombo.addItem(new OptionItem(translate("id_not_completed_tasks"), "1"));
		completeOptionCombo.setSelectedValue(property("complete_option", "0"));
		return true;
	}

	protected boolean saveData() {
		String openingTimeLocal = openingTimeTextField.getText();
		// checkDate needs the whole text to parse, so an entry with trailing characters after a
		// valid time fails here and nothing is saved.
		if (!PEUtil.checkDate(openingTimeLocal, simpleTime)) {
			errorLog(translate("id_error"), "-32");
			return false;
		}
		// Text that is not a number becomes 0 through string2Int and so fails the 1 to 24 range
		// check below.
		hoursInWorkday = string2Int(hoursInWorkdayTextField.getText().trim());
		if ((hoursInWorkday < 1) || (hoursInWorkday > 24)) {
			errorLog(translate("id_err_int_value"), null);
			return false;
		}
		// The fields are set only after both checks pass, so a failed save leaves the values of
		// the last successful save in place.
		openingTime = PEUtil.convertDate(openingTimeLocal, simpleTime, simpleSqlTime);
		timePeriod = string2Int((String) timePeriodCombo.getSelectedValue());
		firstPrioField = (String) firstPrioFieldCombo.getSelectedValue();
		firstPrioOrder = (String) firstPrioOrderCombo.getSelectedValue();
		secondPrioField = (String) secondPrioFieldCombo.getSelectedValue();
		secondPrioOrder = (String) secondPrioOrderCombo.getSelectedValue();
		completeOption = (String) completeOptionCombo.getSelectedValue();

		// Each value goes under the same "id_level_resources." prefix that property() reads, so
		// the next fillData shows it.
		projectClient.properties.setProperty(reportTitleId + ".time_period", int2String(timePeriod));
		projectClient.properties.setProperty(reportTitleId + ".opening_time", openingTime);
		projectClient.properties.setProperty(reportTitleId + ".hours_in_workday", int2String(hoursInWorkday));
		projectClient.properties.setProperty(reportTitleId + ".first_prio_field", firstPrioField);
		projectClient.properties.setProperty(reportTitleId + ".first_prio_order", firstPrioOrder);
		projectClient.properties.setProperty(reportTitleId + ".second_prio_field", secondPrioField);
		projectClient.properties.setProperty(reportTitleId + ".second_prio_order", secondPrioOrder);
		projectClient.properties.setProperty(reportTitleId + ".complete_option", completeOption);
		return true;
	}

	protected JPanel createMainPanel(Color bg) {
		// With a null layout each row is placed at an absolute y, 30 pixels apart from 10, so the
		// six rows sit at 10, 40, 70, 100, 130 and 160.
		JPanel container = new JPanel(null);
		container.setBackground(bg);
		int h = 30;
		int cy = 10;

		timePeriodCombo = createSimpleComboBox(container, "id_time_period", 10, cy, 140, 110);
		cy += h;
		openingTimeTextField = createTextField(container, "id_opening_time", 10, cy, 140, 80);
		cy += h;
		hoursInWorkdayTextField = createTextField(container, "id_hours_in_workday", 10, cy, 140, 30);
		cy += h;
		firstPrioFieldCombo = createSimpleComboBox(container, "id_first_priority", 10, cy, 140, 110);
		// Each order combo shares its field combo's row at x 260, with no label width.
		firstPrioOrderCombo = createSimpleComboBox(container, "", 260, cy, 0, 100);
		cy += h;
		secondPrioFieldCombo = createSimpleComboBox(container, "id_second_priority", 10, cy, 140, 110);
		secondPrioOrderCombo = createSimpleComboBox(container, "", 260, cy, 0, 100);
		cy += h;
		completeOptionCombo = createSimpleComboBox(container, "id_complete_option", 10, cy, 140, 210);
		return container;
	}

	protected void dialogIsOpened() {
		timePeriodCombo.requestFocusInWindow();
	}

	public int getTimePeriod() { return timePeriod; }
	public String getOpeningTime() { return openingTime; }
	public int getHoursInWorkday() { return hoursInWorkday; }
	public String getFirstPrioField() { return firstPrioField; }
	public String getFirstPrioOrder() { return firstPrioOrder; }
	public String getSecondPrioField() { return secondPrioField; }
	public String getSecondPrioOrder() { return secondPrioOrder; }
	public String getCompleteOption() { return completeOption; }
}
