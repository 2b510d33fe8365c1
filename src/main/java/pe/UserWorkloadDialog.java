/*
 * Lets the user pick resources, a start date, a period length and whether tasks are shown for the
 * workload report. fillData loads the last choices from projectClient.properties, under keys
 * prefixed with reportTitleId, into the controls built by createMainPanel. saveData validates the
 * date, copies the controls into the fields and writes them back to the same keys. The date is
 * shown in the translated local format but stored as yyyy-MM-dd, so the two SimpleDateFormat
 * fields convert in each direction. The getters return the values that saveData stored.
 */
package pe;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Dialog to set up and produce the user workload report.
 * 
 */
public class UserWorkloadDialog extends StandardDialog implements ActionListener {

    private static final int WIDTH = 380;

    private static final int HEIGHT = 230;

    private UnitJList assignedTo;

    private JButton addUserButton;

    private JButton deleteUserButton;

    private JTextField fromDateTextField;

    private JButton addFromDateButton;

    private SimpleJComboBox timePeriodCombo;

    private SimpleJComboBox showTasksCombo;

    /**
     * saveData fills this with the string from the unit list's getUnits, the same value it stores
     * under the .units key.
     */
    private String userId = "";

    private String fromDate = "";

    /**
     * Length of the report period in days; the default of 21 matches the three-week option.
     */
    private int noUnits = 21;

    private String showTasks = "";

    private String reportTitleId = "id_workload_list";

    /**
     * Global storage format. The local format below comes from the translated date_format pattern.
     */
    private static SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");

    private SimpleDateFormat simpleLocalDate;

    public UserWorkloadDialog(ProjectClient projectClient) {
        super(projectClient);
        this.simpleLocalDate = new SimpleDateFormat(translate("date_format"));
    }

    protected String getDialogTitle() {
        return translate("id_workload_list");
    }

    protected Dimension getDialogSize() {
        return new Dimension(WIDTH, HEIGHT);
    }

    protected boolean isDialogModal() {
        return true;
    }

    protected boolean fillData() {
        Unit rootUnit = projectClient.unitTree;
        if (rootUnit == null)
            return false;
        String units = projectClient.properties.getProperty(reportTitleId + ".units", "");
        populateUnitJList(this.assignedTo, units, rootUnit);
        fromDate = projectClient.properties.getProperty(reportTitleId + ".from_date", "");
        String fromLocalDate = PEUtil.convertDate(fromDate, simpleDate, simpleLocalDate);
        fromDateTextField.setText(fromLocalDate);
        // If time_period is missing from the properties, it falls back to "21", which selects 3
        // weeks.
        noUnits = projectClient.string2Int(projectClient.properties.getProperty(reportTitleId + ".time_period",
                "21"));
        // Each option's value is the week count times 7, in days; for example, 8 weeks gives "56".
        // setSelectedValue below matches the loaded day count against these values.
        timePeriodCombo.addItem(new OptionItem("1 " + translate("id_weeks"), "7"));
        timePeriodCombo.addItem(new OptionItem("2 " + translate("id_weeks"), "14"));
        timePeriodCombo.addItem(new OptionItem("3 " + translate("id_weeks"), "21"));
        timePeriodCombo.addItem(new OptionItem("4 " + translate("id_weeks"), "28"));
        timePeriodCombo.addItem(new OptionItem("5 " + translate("id_weeks"), "35"));
        timePeriodCombo.addItem(new OptionItem("6 " + translate("id_weeks"), "42"));
        timePeriodCombo.addItem(new OptionItem("8 " + translate("id_weeks"), "56"));
        timePeriodCombo.addItem(new OptionItem("10 " + translate("id_weeks"), "70"));
        timePeriodCombo.setSelectedValue(PEUtil.int2String(noUnits));
        // If show_tasks is missing, it defaults to "1", which selects the Yes option.
        showTasks = projectClient.properties.getProperty(reportTitleId + ".show_tasks", "1");
        showTasksCombo.addItem(new OptionItem(translate("id_yes"), "1"));
        showTasksCombo.addItem(new OptionItem(translate("id_no"), "0"));
        showTasksCombo.setSelectedValue(showTasks);
        return true;
    }

    protected boolean saveData() {
        // Check from date.
        if ("".equals(this.fromDateTextField.getText().trim())
                || !PEUtil.checkDate(this.fromDateTextField.getText(), simpleLocalDate)) {
            // An empty or unparseable date stops the save before any field or property is changed.
            errorLog(translate("id_error"), "-16");
            return false;
        }
        // Get dialog data, convert to global format.
        this.userId = this.assignedTo.getUnits();
        // The text field holds the local format, so it is converted to yyyy-MM-dd before storing.
        // This reverses the conversion in fillData.
        this.fromDate = PEUtil.convertDate(this.fromDateTextField.getText(), this.simpleLocalDate, this.simpleDate);
        // The combo value is the day-count string, for example "14" for 2 weeks.
        this.noUnits = PEUtil.string2Int((String) timePeriodCombo.getSelectedValue());
        // The value is "1" or "0", the values of the two options.
        this.showTasks = (String) showTasksCombo.getSelectedValue();
        // Save current data to properties.
        projectClient.properties.setProperty(reportTitleId + ".units", getUnitList(this.assignedTo));
        projectClient.properties.setProperty(reportTitleId + ".from_date", this.fromDate);
        projectClient.properties.setProperty(reportTitleId + ".time_period", projectClient.int2String(this.noUnits));
        projectClient.properties.setProperty(reportTitleId + ".show_tasks", this.showTasks);
        return true;
    }

    protected boolean cancelDialog() {
        return true;
    }

    protected JPanel createMainPanel(Color bg) {
        JPanel container = new JPanel(null);
        container.setBackground(bg);
        // Rows sit 30 pixels apart, starting at y=10. The unit list spans two rows (height 2*30-10
        // = 50), with the add and delete buttons beside it at y=10 and y=40. The date field
        // follows at y=70 and the two combos at y=100 and y=130.
        int h = 30;
        int cy = 10;
        // Controls.
        this.assignedTo = createUnitList(container, "id_resources", 10, cy, 120, 190, h * 2 - 10, true);
        addUserButton = createButton(this, "id_add_resource", "icons/add_user_small.png", bg);
        addUserButton.setBounds(330, cy, 20, 20);
        container.add(addUserButton);
        cy += h;
        deleteUserButton = createButton(this, "id_remove_resource", "icons/delete_user_small.png", bg);
        deleteUserButton.setBounds(330, cy, 20, 20);
        container.add(deleteUserButton);
        cy += h;
        fromDateTextField = createTextField(container, "id_from_date_id", 10, cy, 120, 80);
        addFromDateButton = createButton(this, "id_add_date_button", "icons/calendar_small.png", bg);
        addFromDateButton.setBounds(220, cy, 20, 20);
        container.add(addFromDateButton);
        cy += h;
        timePeriodCombo = createSimpleComboBox(container, "id_time_period", 10, cy, 120, 110);
        cy += h;
        showTasksCombo = createSimpleComboBox(container, "id_show_tasks", 10, cy, 120, 110);
        // Register Delete key.
        KeyStroke delete = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true);
        // The Delete key fires on release while the list has focus. It sends the "Delete" command,
        // which actionPerformed handles in the same way as the delete button.
        assignedTo.registerKeyboardAction(this, "Delete", delete, JComponent.WHEN_FOCUSED);
        return container;
    }

    public void actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();
        // The branches are independent checks on the event source or command.
        // super.actionPerformed at the end still runs for every event, so StandardDialog also
        // receives each one.
        if (e.getSource() == addUserButton) {
            UnitTree unitTree = new UnitTree(projectClient, this);
            unitTree.showDialog();
            Unit selectedUnit = unitTree.getSelectedUnit();
            // A null selection leaves the list unchanged.
            if (selectedUnit != null)
                assignedTo.addElement(selectedUnit);
        }
        if ((e.getSource() == deleteUserButton) || ("Delete".equals(actionCommand))) {
            DefaultListModel listModel = (DefaultListModel) assignedTo.getModel();
            // All selected entries are removed. The model is cast to DefaultListModel, so the list
            // must use that model type.
            Object[] o = assignedTo.getSelectedValues();
            for (int i = 0; i < o.length; i++)
                listModel.removeElement(o[i]);
        }
        if (e.getSource() == addFromDateButton) {
            CalendarDialog calendarDialog = new CalendarDialog(projectClient, this);
            calendarDialog.showDialog();
            String date = calendarDialog.getSelectedDate();
            if (date != null) {
                // The calendar's date is read as yyyy-MM-dd and shown in the local format;
                // saveData converts it back.
                String localDate = PEUtil.convertDate(date, simpleDate, simpleLocalDate);

                fromDateTextField.setText(localDate);
            }
        }
        super.actionPerformed(e);
    }

    /**
     * Get user id.
     * 
     * @return User id.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Set user id.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Get list of units.
     * 
     * @return String with units, "" if there is no list.
     */
    private String getUnitList(UnitJList list) {
        // A null list yields an empty string instead of failing.
        if (list == null)
            return "";
        return list.getUnits();
    }

    /**
     * Get no units.
     * 
     * @return No. units.
     */
    public int getNoUnits() {
        return noUnits;
    }

    /**
     * Set no units.
     * 
     * @param noUnits
     */
    public void setNoUnits(int noUnits) {
        this.noUnits = noUnits;
    }

    /**
     * Get from date.
     * 
     * @return From date.
     */

    public String getFromDate() {
        return fromDate;
    }

    /**
     * Set from date.
     * 
     * @param fromDate
     */
    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    /**
     * Get show tasks.
     * 
     * @return Show tasks (1=yes 0=no).
     */
    public String getShowTasks() {
        return showTasks;
    }

    /**
     * Set show tasks.
     * 
     * @param showTasks
     */
    public void setShowTasks(String showTasks) {
        this.showTasks = showTasks;
    }
}
