/*
 * Modal dialog that edits the Gantt chart's start date, period and filter. fillData fills the
 * fields from the client's properties under keys beginning "id_gantt_chart.". saveData checks the
 * date, converts it back to yyyy-MM-dd and writes all three values to those properties, and the
 * getters hand the saved values to the caller after an OK close. The button handlers set the date
 * from a calendar and build the filter text through field, value and function selection dialogs.
 */
package pe;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Gantt dialog
 */
public class GanttDialog extends StandardDialog implements ActionListener {

	private static final int WIDTH = 300;
	private static final int HEIGHT = 230;

	private JTextField fromDateTextField;
	private JButton addFromDateButton;
	private SimpleJComboBox timePeriodCombo;
	private JTextArea filterExpr;
	private JButton addTextExprButton;
	private JButton addFunctionButton;

	private String fromDate = "";
	/**
	 * Period in days; every entry in the period combo is a multiple of 14.
	 */
	private int noUnits = 21;
	private String filter = "";
    
    private String reportTitleId = "id_gantt_chart";

    /**
     * Stored form of dates; simpleLocalDate is the translated display form the user types.
     */
    private static SimpleDateFormat simpleDate
            = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat simpleLocalDate
		= new SimpleDateFormat(translate("date_format"));

	public GanttDialog(ProjectClient projectClient) {
		super(projectClient);
    }

	protected String getDialogTitle() {
		return translate("id_gantt_chart");
	}
	
	protected Dimension getDialogSize() {
		return new Dimension(WIDTH, HEIGHT);
	}

	protected boolean isDialogModal() {
		return true;
	}

	protected boolean fillData() {
		// Without a loaded unit tree the dialog does not fill its fields and returns false.
		Unit rootUnit = projectClient.unitTree; // to be sure that we have a tree...

		if (rootUnit == null) {
			return false;
		}

        // The stored from date replaces any value given through setFromDate; a missing property
        // gives an empty field.
        fromDate = projectClient.properties.getProperty(
                reportTitleId + ".from_date", "");
        String fromLocalDate = PEUtil.convertDate(fromDate, simpleDate,
                simpleLocalDate);
        fromDateTextField.setText(fromLocalDate);

        // The default "56" matches the eight-week entry below.
        noUnits = projectClient.string2Int(
                projectClient.properties.getProperty(
                reportTitleId + ".time_period", "56"));

		// Each entry shows weeks and stores days, n weeks as n × 7, so 2 weeks is "14" and 20
		// weeks is "140".
		timePeriodCombo.addItem(
                new OptionItem("2 " + translate("id_weeks"), "14"));
		timePeriodCombo.addItem(
                new OptionItem("4 " + translate("id_weeks"), "28"));
		timePeriodCombo.addItem(
                new OptionItem("6 " + translate("id_weeks"), "42"));
		timePeriodCombo.addItem(
                new OptionItem("8 " + translate("id_weeks"), "56"));
		timePeriodCombo.addItem(
                new OptionItem("10 " + translate("id_weeks"), "70"));
		timePeriodCombo.addItem(
                new OptionItem("12 " + translate("id_weeks"), "84"));
		timePeriodCombo.addItem(
                new OptionItem("14 " + translate("id_weeks"), "98"));
		timePeriodCombo.addItem(
                new OptionItem("16 " + translate("id_weeks"), "112"));
		timePeriodCombo.addItem(
                new OptionItem("18 " + translate("id_weeks"), "126"));
		timePeriodCombo.addItem(
                new OptionItem("20 " + translate("id_weeks"), "140"));

        // Selects the entry whose stored value equals the period as a string.
        timePeriodCombo.setSelectedValue(PEUtil.int2String(noUnits));

        filterExpr.setText(projectClient.properties.getProperty(
                reportTitleId + ".filter", ""));

		return true;
	}

	protected boolean saveData() {
		// A blank date, or one that does not parse in the local format, stops saving with error
		// code "-16".
		if (("".equals(fromDateTextField.getText().trim()))
			|| (!PEUtil.checkDate(fromDateTextField.getText(), simpleLocalDate))) {
			errorLog(translate("id_error"), "-16"); // incorrect date
			return false;
		}

		// Converted to yyyy-MM-dd so GANTTChart can parse it and compare it as a string.
		fromDate = PEUtil.convertDate(fromDateTextField.getText(),
            simpleLocalDate, simpleDate);
		noUnits = PEUtil.string2Int(
			(String)timePeriodCombo.getSelectedValue());
		filter = filterExpr.getText();

        // Writing the values back makes the next fillData start from them.
        projectClient.properties.setProperty(
                reportTitleId + ".from_date", fromDate);
        projectClient.properties.setProperty(
                reportTitleId + ".time_period",
                projectClient.int2String(noUnits));
        projectClient.properties.setProperty(
                reportTitleId + ".filter", filter);

		return true;
	}

	protected boolean cancelDialog() {
		return true; // nothing to undo
	}

	protected JPanel createMainPanel(Color bg) {
		// Null layout, so every component is placed at absolute pixel positions.
		JPanel container = new JPanel(null);
		container.setBackground(bg);

		int WIDTH1 = 120;
		int WIDTH2 = 110;
		int h = 30;
		int cy = 10; // start position

		// from date
		fromDateTextField = createTextField(container,
			"id_from_date_id", 10, cy, WIDTH1, WIDTH2);
		// add date button
		addFromDateButton = createButton(this, "id_add_date_button", "icons/calendar_small.png", bg);
		// The buttons sit right of the fields at x = 10 + 120 + 110 + 10 = 250 and are 20 pixels
		// square.
		addFromDateButton.setBounds(10 + WIDTH1 + WIDTH2 + 10, cy, 20, 20);
		container.add(addFromDateButton);
        cy += h;

        timePeriodCombo = createSimpleComboBox(container,
			"id_time_period", 10, cy, WIDTH1, WIDTH2);
		cy += h;

        // filter expression
		filterExpr = createTextArea(container,
			"id_filter_expr", 10, cy, 230, h * 3 - 10);
        filterExpr.setToolTipText(translate("id_filter_expr_tooltip"));

        // add action button
		addTextExprButton = createButton(this, "id_add_expr_button",
			"icons/new_small.png", bg);
		// The text area starts at cy = 70 and is 80 pixels high; this button goes 20 below its top
		// at y = 90, and the function button at y = 120 after cy rises to 100.
		addTextExprButton.setBounds(10 + WIDTH1 + WIDTH2 + 10, cy + 20, 20, 20);
		container.add(addTextExprButton);
        cy += h;

        // add function button
		addFunctionButton = createButton(this, "id_add_function",
			"icons/function_small.png", bg);
		addFunctionButton.setBounds(10 + WIDTH1 + WIDTH2 + 10, cy + 20, 20, 20);
		container.add(addFunctionButton);

		return container;
	}

	public void actionPerformed(ActionEvent e) {
		// A null date means nothing was picked; a chosen yyyy-MM-dd date is shown in the local
		// format.
		if (e.getSource() == addFromDateButton) {
			CalendarDialog calendarDialog = new CalendarDialog(projectClient,
                    this);
			calendarDialog.showDialog();
			String date = calendarDialog.getSelectedDate();
			if (date != null) {
				String localDate = PEUtil.convertDate(date, simpleDate, simpleLocalDate);
				fromDateTextField.setText(localDate);
			}
		}

		// The field dialog is told whether the filter is still empty; a field choice leads to a
		// value dialog, and only when both close with OK does PEUtil.addExpression extend the
		// expression.
		if (e.getSource() == addTextExprButton) {
			SelectFieldDialog dialog = new SelectFieldDialog(projectClient,
                    this,
                    "".equals(filterExpr.getText()));
			dialog.showDialog();
			if (dialog.closedOk()) {
				String logicalOperator = dialog.getLogicalOperator();
				String taskSpecifier = dialog.getTaskSpecifier();
				String field = dialog.getField();

				SelectFieldValueDialog fieldValueDialog
					= new SelectFieldValueDialog(projectClient, this, field);
				fieldValueDialog.showDialog();
				if (fieldValueDialog.closedOk()) {
					String comparisonOperator = fieldValueDialog.getComparisonOperator();
					String value = fieldValueDialog.getValue();

					String newExpression = PEUtil.addExpression(
						filterExpr.getText(),
                        logicalOperator,
                        taskSpecifier,
                        field,
                        comparisonOperator,
                        value);

					filterExpr.setText(newExpression);
				}
			}
		}

        // The chosen function is inserted at the text area's caret position.
        if (e.getSource() == addFunctionButton) {
            SelectFunctionDialog dialog
                    = new SelectFunctionDialog(projectClient, this);
            dialog.showDialog();
            if (dialog.closedOk()) {
                String function = dialog.getFunction();

                String newExpression
                        = PEUtil.addToCaretPosition(filterExpr, function);
                filterExpr.setText(newExpression);
            }
        }

        // Handed on for the dialog's standard buttons.
        super.actionPerformed(e);
	}

	public int getNoUnits() {
		return noUnits;
	}

	public void setNoUnits(int noUnits) {
		this.noUnits = noUnits;
	}
	
	public String getFromDate() {
		return fromDate;
	}
	
	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}

	public String getFilter() {
		return filter;
	}
	
	public void setFilter(String filter) {
		this.filter = filter;
	}

}
