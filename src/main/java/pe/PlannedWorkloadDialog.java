/*
 * Lets the user edit the planned workload report's settings and keeps them in the client's shared
 * properties, under keys that start with the report id. fillData calls the "getUsers" service to
 * build the unit tree, then fills the widgets from stored properties or from defaults. saveData
 * checks the widget values and writes them back under the same keys, which
 * PlannedWorkloadReport.loadDialogProperties reads. fillData writes into widgets that
 * createMainPanel creates, so the panel must be built first. The opening time is shown in the
 * translated local time format but stored as HH:mm.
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

public class PlannedWorkloadDialog extends StandardDialog 
					implements ActionListener {

  private String rootTaskId;
  private UnitJList assignedTo;
  private JButton addUserButton;
  private JButton deleteUserButton;
  private JTextField noUnitsTextField;
  JComboBox intervalComboBox;
  private JTextField openingTimeTextField;
  private JTextField hoursInWorkdayTextField;
  
  private String reportTitleId = "id_planned_workload_report";
  /**
   * simpleTime is the local display format taken from the "time_format" translation, while
   * simpleSqlTime is the fixed HH:mm form used for storage and the service.
   */
  private SimpleDateFormat simpleTime;
  private SimpleDateFormat simpleSqlTime;
  
  // Data
  private int noUnits;
  /**
   * Index into intervalComboBox: 0 means days and 1 means weeks, following the order of the
   * addItem calls in createMainPanel.
   */
  private int interval;
  private String units;
  private int maxLevels;
  /**
   * Always held in HH:mm form, never in the local display format.
   */
  private String openingTime;
  private int hoursInWorkday;
  
  private Unit rootUnit;

  public PlannedWorkloadDialog(ProjectClient projectClient, String rootTaskId) {
    super(projectClient);
    this.rootTaskId = rootTaskId;
        
    simpleTime = new SimpleDateFormat(translate("time_format"));
    simpleSqlTime = new SimpleDateFormat("HH:mm");
  }
  
  protected String getDialogTitle() { return translate("id_planned_workload_report"); }
  protected Dimension getDialogSize() { return new Dimension(380, 280); }
  protected boolean isDialogModal() { return true; }
  
  protected boolean fillData() {
    String response = projectClient.client.callService("getUsers");
    if (!projectClient.responseOk(response)) {
      errorLog(translate("id_err_service_failed"), response);
      return false;
    }
    // The unit tree built from the user list lets populateUnitJList turn the stored units string
    // back into list entries.
    rootUnit = new Unit(response);
    
    // Default definition
    interval = projectClient.string2Int(
        projectClient.properties.getProperty(reportTitleId+".interval", "0"));

    // The stored value is used directly as the combo index, so it must stay 0 or 1 to match the
    // two items.
    intervalComboBox.setSelectedIndex(interval);

    noUnits = projectClient.string2Int(
        projectClient.properties.getProperty(reportTitleId+".no_units", "10"));

    noUnitsTextField.setText(PEUtil.int2String(noUnits));

    units = projectClient.properties.getProperty(reportTitleId+".units", "");
    populateUnitJList(assignedTo, units, rootUnit);

    openingTime = projectClient.properties.getProperty(reportTitleId+".opening_time", "08:00");
    // To local time format
    String openingTimeLocal = PEUtil.convertDate(openingTime, simpleSqlTime, simpleTime);
    // For example, the default "08:00" is parsed as HH:mm and then reformatted with the local time
    // format for display.
    openingTimeTextField.setText(openingTimeLocal);

    hoursInWorkday = projectClient.string2Int(
        projectClient.properties.getProperty(reportTitleId+".hours_in_workday", "8"));
    hoursInWorkdayTextField.setText(PEUtil.int2String(hoursInWorkday));

    return true;
  }

  protected boolean saveData() {
    // Both integer fields are checked for format before any parsing, so string2Int further down
    // only ever sees numeric text.
    if (!PEUtil.isIntString(noUnitsTextField.getText())) {
      errorLog(translate("id_err_int_value"), null);
      return false;
    }
    if (!PEUtil.isIntString(hoursInWorkdayTextField.getText())) {
      errorLog(translate("id_err_int_value"), null);
      return false;
    }
    
    // Check opening time
    String openingTimeLocal = openingTimeTextField.getText();
    // The opening time must parse in the local format here; otherwise the conversion at the end
    // would have nothing valid to convert.
    if (!PEUtil.checkDate(openingTimeLocal, simpleTime)) {
      errorLog(translate("id_error"), "-32");
      return false;
    }

    units = assignedTo.getUnits();
    
    noUnits = PEUtil.string2Int(noUnitsTextField.getText());
    // Accepts 1 to 300 units, so 0 or 301 is rejected. Properties are written only after every
    // check passes, so a failed save leaves the stored settings unchanged.
    if ((noUnits < 1) || (noUnits > 300)) {
      errorLog(translate("id_err_int_value"), null);
      return false;
    }

    interval = intervalComboBox.getSelectedIndex();

    // Converts back to HH:mm so the stored value has the same form as the "08:00" default that
    // fillData expects.
    openingTime = PEUtil.convertDate(openingTimeLocal, simpleTime, simpleSqlTime);
    
    hoursInWorkday = PEUtil.string2Int(hoursInWorkdayTextField.getText());
    // A workday must be 1 to 24 hours.
    if ((hoursInWorkday < 1) || (hoursInWorkday > 24)) {
      errorLog(translate("id_err_int_value"), null);
      return false;
    }

    // Set properties
    projectClient.properties.setProperty(reportTitleId+".interval", 
      projectClient.int2String(interval));
    projectClient.properties.setProperty(reportTitleId+".no_units",
      projectClient.int2String(noUnits));
    projectClient.properties.setProperty(reportTitleId+".units",
      getUnitList(assignedTo));
    projectClient.properties.setProperty(reportTitleId+".opening_time",
      openingTime);
    projectClient.properties.setProperty(reportTitleId+".hours_in_workday", 
      projectClient.int2String(hoursInWorkday));

    return true;
  }

  protected boolean cancelDialog() {
    return true;
  }

  protected JPanel createMainPanel(Color bg) {
    // With a null layout, every widget needs the absolute bounds that the create helpers and
    // setBounds give it.
    JPanel container = new JPanel(null);
    container.setBackground(bg);

    // Add the different panels
    int h = 30;
    // Each row moves cy down by h = 30: the list and add button sit at y 10, the delete button at
    // 40, the unit count at 70, the opening time at 100 and the hours at 130.
    int cy = 10;

    // Assigned to
    assignedTo = createUnitList(container, "id_resources", 10, cy, 120, 190, h*2-10, true);
    addUserButton = createButton(this, "id_add_resource", "icons/add_user_small.png", bg);
    addUserButton.setBounds(330, cy, 20, 20);
    container.add(addUserButton);
    cy += h;
    deleteUserButton = createButton(this, "id_remove_resource", "icons/delete_user_small.png", bg);
    deleteUserButton.setBounds(330, cy, 20, 20);
    container.add(deleteUserButton);

    // Number of units and interval
    cy += h;
    noUnitsTextField = createTextField(container, "id_time_period", 10, cy, 120, 30);
    // An empty label key leaves the combo unlabeled beside the unit count field, which is 30 wide
    // at x 120.
    intervalComboBox = createComboBox(container, "", 165, cy, 0, 80);
    intervalComboBox.addItem(translate("id_days"));
    intervalComboBox.addItem(translate("id_weeks"));

    // Opening time
    cy += h;
    openingTimeTextField = createTextField(container, "id_opening_time", 10, cy, 120, 80);

    // Hours in workday
    cy += h;
    hoursInWorkdayTextField = createTextField(container, "id_hours_in_workday", 10, cy, 120, 30);

    return container;
  }    

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == addUserButton) {
      // The picked unit is appended only when the tree dialog returns a selection, so cancelling
      // adds nothing.
      UnitTree unitTree = new UnitTree(projectClient, this);
      unitTree.showDialog();
      Unit selectedUnit = unitTree.getSelectedUnit();
      if (selectedUnit != null) {
        assignedTo.addElement(selectedUnit);
      }
    }
    if (e.getSource() == deleteUserButton) {
      assignedTo.remove(assignedTo.getSelectedIndex());
    }
    // Every event is passed on as well, so the base dialog still handles its own buttons.
    super.actionPerformed(e);
  }

  protected void dialogIsOpened() {
    assignedTo.requestFocusInWindow();
  }

  /**
   * A null list gives "", the same value as the default for the units property.
   */
  private String getUnitList(UnitJList list) {
    if (list == null)
      return "";
    return list.getUnits();
  }
}
