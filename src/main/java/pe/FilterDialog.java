/*
 * A modal Swing dialog that edits one custom report definition: its name, the units it is visible
 * to, a description, a filter expression, the visible columns, two sort keys, chart grouping and a
 * stylesheet. createMainPanel and createToolBar build the widgets, and fillData then loads values
 * into them. fillData reads from currentReport when setReport supplied one; otherwise it reads
 * from projectClient.properties under keys prefixed with "id_custom_report". saveData writes the
 * form back to those properties, getReport copies it into currentReport, and saveReport sends a
 * new Report as XML to the "insertReport" service. fillData writes into widgets that
 * createMainPanel creates, so it can only run after the panel is built.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Acts as the ActionListener for every button and keyboard action registered in createMainPanel
 * and createToolBar, so all user actions arrive in actionPerformed.
 */
public class FilterDialog extends StandardDialog implements ActionListener {
  private JTextArea searchExpr;
  private JButton addTextExprButton;
  private JButton clearButton;
  private JComboBox addVisibleFieldsCombo;
  private SimpleJList visibleFieldsList;
  private JButton addVisibleFieldButton;
  private JButton clearVisibleFieldButton;
  private JTextField nameTextField;
  private JTextArea descriptionTextArea;
  private JButton deleteReportButton;
  private JButton saveButton;
  private JTextField stylesheetTextField;

  private JButton moveUpButton;
  private JButton moveDownButton;

  /**
   * Holds the units the report is visible to; getUnits turns them into the string stored in
   * properties or on the Report.
   */
  private UnitJList visibleTo;
  private JButton addVisibleToUserButton;
  private JButton deleteVisibleToUserButton;

  /**
   * Its items carry values "0" to "3", added in createMainPanel, and the selected value is stored
   * as group_count.
   */
  private JComboBox groupCountCombo;
  /**
   * Both of these field combos list task attribute names as option values, filled by addAllFields.
   */
  private JComboBox groupFieldCombo;
  private JComboBox yaxisFieldCombo;
    
  private JButton addFunctionButton;
  /**
   * Serves both as the translation key for the dialog title and as the prefix of every properties
   * key, for example "id_custom_report.sort_type".
   */
  private static final String reportTitleId = "id_custom_report";
    
  /**
   * The type combos begin with an "unsorted" entry whose value is empty. For the order combos the
   * selected index (0 or 1) is stored, not the option value.
   */
  private SimpleJComboBox sortTypeCombo;
  private SimpleJComboBox sortOrderCombo;
  private SimpleJComboBox secondSortTypeCombo;
  private SimpleJComboBox secondSortOrderCombo;

  /**
   * simpleDate uses the localized pattern from the "date_format" translation, and simpleSqlDate is
   * the fixed pattern that getLocalDate converts from.
   */
  private SimpleDateFormat simpleDate;
  private SimpleDateFormat simpleSqlDate;
    
  private String lastAttribute = "";
  /**
   * When null, fillData loads defaults from properties. getReport writes into this object without
   * checking it, so setReport must have supplied one first.
   */
  private Report currentReport = null;
  /**
   * Stays empty when no report id is known; saveReport then leaves the id unset on the Report it
   * sends.
   */
  private String reportId = "";

  public FilterDialog(ProjectClient projectClient, String rootTaskId) {
    super(projectClient);

    simpleDate = new SimpleDateFormat(translate("date_format"));
    simpleSqlDate = new SimpleDateFormat("yyyy-MM-dd");
  }

  /**
   * To be shown, the report must be set before fillData runs, because fillData picks currentReport
   * over the stored properties.
   */
  public void setReport(Report report) {
    currentReport = report;
  }

  /**
   * Copies the current widget state into the report passed to setReport and returns that same
   * object, not a copy.
   */
  public Report getReport() {
    StringBuffer visible = new StringBuffer();

    DefaultListModel listModel = (DefaultListModel)visibleFieldsList.getModel();
    // Puts a separator before every item except the first, so items a, b, c give "a;b;c" and an
    // empty list gives "".
    for (int i = 0; i < listModel.size(); i++) {
      OptionItem item = (OptionItem)listModel.elementAt(i);
      if (i > 0) {
        visible.append(';');
      }
      visible.append(item.getValue());
    }
    String visibleColumns = visible.toString();

    OptionItem sortTypeOption = (OptionItem)sortTypeCombo.getSelectedItem();
    OptionItem secondSortTypeOption = (OptionItem)secondSortTypeCombo.getSelectedItem();

    OptionItem groupCountOption = (OptionItem)groupCountCombo.getSelectedItem();
    OptionItem groupFieldOption = (OptionItem)groupFieldCombo.getSelectedItem();
    OptionItem yaxisFieldOption = (OptionItem)yaxisFieldCombo.getSelectedItem();

    currentReport.setId(reportId);
    currentReport.setSearchExpr(searchExpr.getText());
    currentReport.setVisibleColumns(visibleColumns);
    currentReport.setSortType((String)sortTypeOption.getValue());
    // Stores the selected index as text, so high-to-low, added first in fillData, becomes "0".
    // fillData relies on this when it restores the index.
    currentReport.setSortUp(projectClient.int2String(sortOrderCombo.getSelectedIndex()));
    currentReport.setSecondSortType((String)secondSortTypeOption.getValue());
    currentReport.setSecondSortUp(projectClient.int2String(secondSortOrderCombo.getSelectedIndex()));
    currentReport.setName(nameTextField.getText());
    currentReport.setDescription(descriptionTextArea.getText());
    currentReport.setStylesheet(stylesheetTextField.getText());
    currentReport.setVisibleTo(visibleTo.getUnits());
    currentReport.setGroupCount((String)groupCountOption.getValue());
    currentReport.setGroupField((String)groupFieldOption.getValue());
    currentReport.setYaxisField((String)yaxisFieldOption.getValue());
 
    return currentReport;
  }

  protected String getDialogTitle() {
    return translate(reportTitleId);
  }

  protected Dimension getDialogSize() {
    return new Dimension(490, 450);
  }

  protected boolean isDialogModal() {
    return true;
  }

  /**
   * Fetches the user list first, and on failure returns false before any widget is filled.
   */
  protected boolean fillData() {
    String sortType;
    int sortUp;
    String secondSortType;
    int secondSortUp;
    String visibleColumns = "";
    String visibleToString;
    String groupCount;
    String groupField;
    String yaxisField;
                
    String response = projectClient.client.callService("getUsers");
    if (!projectClient.responseOk(response)) {
      errorLog(translate("id_err_service_failed"), response);
      return false;
    }
        
    // Parses the service response into a unit tree, which populateUnitJList uses to turn the
    // stored visibility string into list entries.
    Unit rootUnit = new Unit(response);

    if (currentReport == null) {
      reportId = projectClient.properties.getProperty(reportTitleId + ".id", "");
      searchExpr.setText(projectClient.properties.getProperty(reportTitleId + ".search_expr", ""));
      visibleColumns = projectClient.properties.getProperty(reportTitleId + ".visible_columns", "");
      sortType = projectClient.properties.getProperty(reportTitleId + ".sort_type", "");
      // A missing key gives "0", so the high-to-low entry is selected.
      sortUp = PEUtil.string2Int(projectClient.properties.getProperty(reportTitleId + ".sort_up", "0"));
      secondSortType = projectClient.properties.getProperty(reportTitleId + ".second_sort_type", "");
      secondSortUp = PEUtil.string2Int(projectClient.properties.getProperty(reportTitleId + ".second_sort_up", "0"));
      nameTextField.setText(projectClient.properties.getProperty(reportTitleId + ".name", ""));
      descriptionTextArea.setText(projectClient.properties.getProperty(reportTitleId + ".description", ""));
      stylesheetTextField.setText(projectClient.properties.getProperty(reportTitleId + ".stylesheet", "autogenerated.xsl"));
      visibleToString = projectClient.properties.getProperty(reportTitleId + ".visibleTo", "");
      populateUnitJList(visibleTo, visibleToString, rootUnit);

      groupCount = projectClient.properties.getProperty(reportTitleId + ".group_count", "0");
      groupField = projectClient.properties.getProperty(reportTitleId + ".group_field", "");
      yaxisField = projectClient.properties.getProperty(reportTitleId + ".yaxis_field", "");
    } else {
      reportId = currentReport.getId();
      searchExpr.setText(currentReport.getSearchExpr());
      visibleColumns = currentReport.getVisibleColumns();
      sortType = currentReport.getSortType();
      sortUp = PEUtil.string2Int(currentReport.getSortUp());
      secondSortType = currentReport.getSecondSortType();
      secondSortUp = PEUtil.string2Int(currentReport.getSecondSortUp());
      nameTextField.setText(currentReport.getName());
      descriptionTextArea.setText(currentReport.getDescription());
      stylesheetTextField.setText(currentReport.getStylesheet());
      populateUnitJList(visibleTo, currentReport.getVisibleTo(), rootUnit);

      groupCount = currentReport.getGroupCount();
      groupField = currentReport.getGroupField();
      yaxisField = currentReport.getYaxisField();
    }

    // Only fields that have an attribute id and a non-null translation become list items. Other
    // names are dropped, so they are missing from the list the next time it is saved.
    Vector fields = PEUtil.splitString(visibleColumns, ';');
    for (int i = 0; i < fields.size(); i++) {
      String field = (String)fields.elementAt(i);
                        
      String attributeId = Task.getAttributeId(field);
      if (attributeId != null) {
        String name = translate(attributeId);
        if (name != null) {
          OptionItem item = new OptionItem(name, field);
          visibleFieldsList.addItem(item);
        }
      }
    }
       
    // The empty value of this entry matches an empty stored sortType, so an unsorted report
    // reselects it.
    sortTypeCombo.addItem(new OptionItem(translate("id_unsorted"), ""));
    addAllFields(sortTypeCombo, true);        
    sortTypeCombo.setSelectedValue(sortType);

    sortOrderCombo.addItem(new OptionItem(translate("id_high_to_low"), "0"));
    sortOrderCombo.addItem(new OptionItem(translate("id_low_to_high"), "1"));
    // The stored index must be 0 or 1 to match the two items just added; JComboBox throws
    // IllegalArgumentException for an index outside -1 to 1 here.
    sortOrderCombo.setSelectedIndex(sortUp);

    secondSortTypeCombo.addItem(new OptionItem(translate("id_unsorted"), ""));
    addAllFields(secondSortTypeCombo, true);
    secondSortTypeCombo.setSelectedValue(secondSortType);

    secondSortOrderCombo.addItem(new OptionItem(translate("id_high_to_low"), "0"));
    secondSortOrderCombo.addItem(new OptionItem(translate("id_low_to_high"), "1"));
    secondSortOrderCombo.setSelectedIndex(secondSortUp);

    // Scans for the item whose value equals the stored string. If none matches, the combo keeps
    // its initial selection, and if several match, the last one wins.
    for (int i = 0; i < groupCountCombo.getItemCount(); i++) {
      OptionItem field = (OptionItem)groupCountCombo.getItemAt(i);
      if (field.getValue().equals(groupCount)) {
        groupCountCombo.setSelectedIndex(i);
      }
    }

    for (int i = 0; i < groupFieldCombo.getItemCount(); i++) {
      OptionItem field = (OptionItem)groupFieldCombo.getItemAt(i);
      if (field.getValue().equals(groupField)) {
        groupFieldCombo.setSelectedIndex(i);
      }
    }

    for (int i = 0; i < yaxisFieldCombo.getItemCount(); i++) {
      OptionItem field = (OptionItem)yaxisFieldCombo.getItemAt(i);
      if (field.getValue().equals(yaxisField)) {
        yaxisFieldCombo.setSelectedIndex(i);
      }
    }

    return true;
  }

  /**
   * Stores the form under prefixed properties keys, so the next dialog opened without a report
   * starts from these values. A name that is blank after trimming is rejected with code "-57" and
   * nothing is stored.
   */
  protected boolean saveData() {
    String visibleColumns = visibleFieldsList.getItems(';');

    if ("".equals(nameTextField.getText().trim())) {
      errorLog(translate("id_err_service_failed"), "-57");
      return false;
    }
    
    OptionItem sortTypeOption = (OptionItem)sortTypeCombo.getSelectedItem();
    OptionItem secondSortTypeOption = (OptionItem)secondSortTypeCombo.getSelectedItem();

    OptionItem groupCountOption = (OptionItem)groupCountCombo.getSelectedItem();
    OptionItem groupFieldOption = (OptionItem)groupFieldCombo.getSelectedItem();
    OptionItem yaxisFieldOption = (OptionItem)yaxisFieldCombo.getSelectedItem();

    projectClient.properties.setProperty(reportTitleId + ".id", reportId);
    projectClient.properties.setProperty(reportTitleId + ".search_expr", searchExpr.getText());
    projectClient.properties.setProperty(reportTitleId + ".visible_columns", visibleColumns);        
    projectClient.properties.setProperty(reportTitleId + ".sort_type", (String)sortTypeOption.getValue());
    projectClient.properties.setProperty(reportTitleId + ".sort_up", projectClient.int2String(sortOrderCombo.getSelectedIndex()));
    projectClient.properties.setProperty(reportTitleId + ".second_sort_type", (String)secondSortTypeOption.getValue());
    projectClient.properties.setProperty(reportTitleId + ".second_sort_up", projectClient.int2String(secondSortOrderCombo.getSelectedIndex()));
    projectClient.properties.setProperty(reportTitleId + ".name", nameTextField.getText());
    projectClient.properties.setProperty(reportTitleId + ".description", descriptionTextArea.getText());
    projectClient.properties.setProperty(reportTitleId + ".stylesheet", stylesheetTextField.getText());
    projectClient.properties.setProperty(reportTitleId + ".visibleTo", visibleTo.getUnits());

    projectClient.properties.setProperty(reportTitleId + ".group_count", (String)groupCountOption.getValue());
    projectClient.properties.setProperty(reportTitleId + ".group_field", (String)groupFieldOption.getValue());
    projectClient.properties.setProperty(reportTitleId + ".yaxis_field", (String)yaxisFieldOption.getValue());

    return true;
  }

  /**
   * Appends "1" for a selected checkbox and "0" otherwise, one character per call.
   */
  private void appendCBValue(JCheckBox cb, StringBuffer visible) {
    if (cb.isSelected()) {
      visible.append("1");
    } else {
      visible.append("0");
    }
  }   

  protected boolean cancelDialog() {
    return true;
  }

  /**
   * Builds six tabs (report, filter, show, sort, chart, advanced) on panels with null layout and
   * absolute bounds. cy is the running row y, reset to 10 for each tab, and h = 30 is the row
   * step.
   */
  protected JPanel createMainPanel(Color bg) {
    JPanel container = new JPanel(new BorderLayout());
    container.setBackground(Color.WHITE);

    int h = 30;
    int cy = 10;
    int t0 = 10; // left
    int t1 = 150; // right
    int t2 = 240;
    Color backColor = getBackground();
        
    JTabbedPane tp = new JTabbedPane();

    JPanel reportPanel = new JPanel(null);
    tp.add(translate("id_report"), reportPanel);
    nameTextField = createTextField(reportPanel, "id_report_name", t0, cy, 120 , 300);
    cy += h;
    // The list is h * 2 - 10 = 50 pixels high, so it spans two rows: the add button sits on the
    // first row and the remove button on the next.
    visibleTo = createUnitList(reportPanel, "id_visible_to", t0, cy, 120, 190, h * 2 - 10, true);
    addVisibleToUserButton = createButton(this, "id_add_resource", "icons/add_user_small.png", bg);
    addVisibleToUserButton.setBounds(t0 + 320, cy, 20, 20);
    reportPanel.add(addVisibleToUserButton);
    cy += h;
    deleteVisibleToUserButton = createButton(this, "id_remove_resource", "icons/delete_user_small.png", bg);
    deleteVisibleToUserButton.setBounds(t0 + 320, cy, 20, 20);
    reportPanel.add(deleteVisibleToUserButton);
    // The third argument true fires on key release. Delete on the focused list sends the
    // "DeleteVisibleTo" command to actionPerformed.
    KeyStroke deleteVisibleTo = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true);
    visibleTo.registerKeyboardAction(this, "DeleteVisibleTo", deleteVisibleTo, JComponent.WHEN_FOCUSED);
    cy += h;
    descriptionTextArea = createTextArea(reportPanel, "id_report_description", t0, cy, 420, h * 5 - 10);
        
    JPanel filterPanel = new JPanel(null);
    tp.add(translate("id_filter"), filterPanel);
    cy = 10;
    // The area is 420 wide starting at x 10, so it ends at 430; the buttons at t2 + 200 = 440 sit
    // just to its right, and the height is 8 * 30 - 10 = 230.
    searchExpr = createTextArea(filterPanel, "id_filter_expr",  t0, cy, 420, h * 8 - 10);
    searchExpr.setToolTipText(translate("id_filter_expr_tooltip"));
    addTextExprButton = createButton(this, "id_add_expr_button", "icons/new_small.png", backColor);
    addTextExprButton.setBounds(t2 + 200, cy + 20, 20, 20);
    filterPanel.add(addTextExprButton);
    cy += h;
    clearButton = createButton(this, "id_clear_expr_button", "icons/delete_small.png", backColor);
    clearButton.setBounds(t2 + 200, cy + 20, 20, 20);
    filterPanel.add(clearButton);
    cy += h;
    addFunctionButton = createButton(this, "id_add_function", "icons/function_small.png", backColor);
    addFunctionButton.setBounds(t2 + 200, cy + 20, 20, 20);
    filterPanel.add(addFunctionButton);

    JPanel showPanel = new JPanel(null);
    showPanel.setBackground(backColor);
    cy = 10;
    // An empty label of width 0 leaves only the 200-wide combo, so the add button goes at t0 + 210
    // = 220.
    addVisibleFieldsCombo = createComboBox(showPanel, "", t0, cy, 0, 200);
    addAllFields(addVisibleFieldsCombo, true);
    addVisibleFieldButton = createButton(this, "id_visible_field_button", "icons/new_small.png", backColor);
    addVisibleFieldButton.setBounds(t0 + 210, cy, 20, 20);
    showPanel.add(addVisibleFieldButton);
    cy += h;
    // createList puts its label at cy and the scroll pane 20 below it, so the side buttons use cy
    // + 20 to line up with the pane.
    visibleFieldsList = createList(showPanel, "id_show", t0, cy, 200, 270);
    visibleFieldsList.setToolTipText(translate("id_visible_fields"));
    clearVisibleFieldButton = createButton(this, "id_clear_visible_field_button", "icons/delete_small.png", backColor);
    clearVisibleFieldButton.setBounds(t0 + 210, cy + 20, 20, 20);
    showPanel.add(clearVisibleFieldButton);
    cy += h;
    moveUpButton = createButton(this, "id_move_up_button", "icons/up_small.png", backColor);
    moveUpButton.setBounds(t0 + 210, cy + 20, 20, 20);
    showPanel.add(moveUpButton);
    cy += h;
    moveDownButton = createButton(this, "id_move_down_button", "icons/down_small.png", backColor);
    moveDownButton.setBounds(t0 + 210, cy + 20, 20, 20);
    showPanel.add(moveDownButton);
    tp.add(translate("id_show"), showPanel);        

    JPanel sortPanel = new JPanel(null);
    tp.add(translate("id_sort"), sortPanel);
    cy = 10;
    // Each sort row pairs a field combo with a 90-wide label at x 10 and an unlabeled order combo
    // at x 250; fillData fills both.
    sortTypeCombo = createSimpleComboBox(sortPanel, "id_first", 10, cy, 90, 140);
    sortOrderCombo = createSimpleComboBox(sortPanel, "", 250, cy, 0, 100);
    cy += h;
    secondSortTypeCombo = createSimpleComboBox(sortPanel, "id_second", 10, cy, 90, 140);
    secondSortOrderCombo = createSimpleComboBox(sortPanel, "", 250, cy, 0, 100);
        
    JPanel chartPanel = new JPanel(null);
    chartPanel.setBackground(backColor);
    cy = 10;
    // These four option values are what group_count stores, and fillData matches them as strings.
    groupCountCombo = createComboBox(chartPanel, "", t0, cy, 0, 200);
    groupCountCombo.addItem(new OptionItem(translate("id_count_grouped_by"), "0"));
    groupCountCombo.addItem(new OptionItem(translate("id_summary_of"), "1"));
    groupCountCombo.addItem(new OptionItem(translate("id_accumulated_count_grouped_by"), "2"));
    groupCountCombo.addItem(new OptionItem(translate("id_accumulated_summary_of"), "3"));
    groupFieldCombo = createComboBox(chartPanel, "", t0 + 210, cy, 0, 140);
    addAllFields(groupFieldCombo, true);
    cy += h;
    yaxisFieldCombo = createComboBox(chartPanel, "id_xaxis", t0, cy, 210, 140);
    addAllFields(yaxisFieldCombo, true);
    tp.add(translate("id_chart"), chartPanel);
                
    JPanel advancedPanel = new JPanel(null);
    tp.add(translate("id_advanced"), advancedPanel);
    cy = 10;
    stylesheetTextField = createTextField(advancedPanel, "id_stylesheet_filename", t0, cy, 120, 300);
        
    container.add(tp, BorderLayout.CENTER);

    // Ctrl+S released anywhere in the dialog sends "Save", which actionPerformed treats the same
    // as the save button.
    KeyStroke save = KeyStroke.getKeyStroke('S', KeyEvent.CTRL_MASK, true);
    rootPane.registerKeyboardAction(this, "Save", save, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    // Delete released on the focused visible-fields list sends "DeleteField", handled like the
    // clear button.
    KeyStroke deleteField = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true);
    visibleFieldsList.registerKeyboardAction(this, "DeleteField", deleteField, JComponent.WHEN_FOCUSED);

    return container;
  }

  /**
   * Uses separate if blocks, not else-if, so each test sees every event; matches are by source or
   * by the command strings set in createMainPanel. Each event then goes on to StandardDialog's
   * handler at the end.
   */
  public void actionPerformed(ActionEvent e) {
    String actionCommand = e.getActionCommand();
    Object src = e.getSource();

    if (src == clearButton) {
      searchExpr.setText("");
    }
    if (src == addVisibleFieldButton) {
      OptionItem selectedOption = (OptionItem)addVisibleFieldsCombo.getSelectedItem();
      visibleFieldsList.addItem(selectedOption);
    }
    if (src == clearVisibleFieldButton || "DeleteField".equals(actionCommand)) {
      visibleFieldsList.removeSelectedItems();
    }
    if (src == moveUpButton) {
      visibleFieldsList.moveSelectedItemUp();
    }
    if (src == moveDownButton) {
      visibleFieldsList.moveSelectedItemDown();
    }
    // taskUpdated runs even when deletion fails, because the result of deleteReport is ignored.
    if (src == deleteReportButton) {
      deleteReport();
      projectClient.taskUpdated();
    }
    // Saves to the server through saveReport, not to properties through saveData, and calls
    // taskUpdated whatever the outcome.
    if (src == saveButton || "Save".equals(actionCommand)) {
      saveReport();
      projectClient.taskUpdated();
    }
    if (e.getSource() == addVisibleToUserButton) {
      // Reads the selection as soon as showDialog returns; a null selection leaves the list
      // unchanged.
      UnitTree unitTree = new UnitTree(projectClient, this);
      unitTree.showDialog();
            
      Unit selectedUnit = unitTree.getSelectedUnit();
      if (selectedUnit != null) {
        visibleTo.addElement(selectedUnit);
      }
    }
    // Collects all selected values before removing any, so removals don't shift which entries get
    // removed.
    if (e.getSource() == deleteVisibleToUserButton || "DeleteVisibleTo".equals(actionCommand)) {
      DefaultListModel listModel = (DefaultListModel)visibleTo.getModel();
      Object[] o = visibleTo.getSelectedValues();
      for (int i = 0; i < o.length; i++) {
        listModel.removeElement(o[i]);
      }
    }

    // Two chained dialogs: a field pick, then a comparison and value for that field. The
    // expression changes only when both close with OK, and PEUtil.addExpression joins the parts
    // onto the current text.
    if (src == addTextExprButton) {
      SelectFieldDialog dialog = new SelectFieldDialog(projectClient, this, "".equals(searchExpr.getText()));
      dialog.showDialog();
      if (dialog.closedOk()) {
        String logicalOperator = dialog.getLogicalOperator();
        String taskSpecifier = dialog.getTaskSpecifier();
        String field = dialog.getField();

        SelectFieldValueDialog fieldValueDialog = new SelectFieldValueDialog(projectClient, this, field);
        fieldValueDialog.showDialog();
        if (fieldValueDialog.closedOk()) {
          String comparisonOperator = fieldValueDialog.getComparisonOperator();
          String value = fieldValueDialog.getValue();

          String newExpression = PEUtil.addExpression(searchExpr.getText(),  logicalOperator, taskSpecifier, 
                                                      field, comparisonOperator, value);
          searchExpr.setText(newExpression);
        }
      }
    }
    // Inserts the chosen function at the caret of the filter text area and replaces the whole text
    // with the result.
    if (src == addFunctionButton) {
      SelectFunctionDialog dialog = new SelectFunctionDialog(projectClient, this);
      dialog.showDialog();
      if (dialog.closedOk()) {
        String function = dialog.getFunction();
        String newExpression = PEUtil.addToCaretPosition(searchExpr, function);
        searchExpr.setText(newExpression);
      }
    }
    super.actionPerformed(e);
  }

  protected void dialogIsOpened() {
  }
    
  /**
   * Converts a date in the fixed pattern to the localized pattern; null gives "".
   */
  private String getLocalDate(String date) {
    if (date != null) {
      return PEUtil.convertDate(date, simpleSqlDate, simpleDate);
    } else {
      return "";
    }
  }

  public String getSearchExpr() {
    return searchExpr.getText();
  }

  /**
   * Places a 20-pixel label at (x, y) and the list's scroll pane directly below it at y + 20.
   * Horizontal scrolling is turned off, so long items are cut off.
   */
  protected SimpleJList createList(Container parent, String label, 
                                   int x, int y, int width, int height) {
    JLabel nameLabel = new JLabel(translate(label), SwingConstants.LEFT);
    nameLabel.setBounds(x, y, width, 20);
    if (parent != null) {
      parent.add(nameLabel);
    }

    SimpleJList t = new SimpleJList();
    t.setModel(new DefaultListModel());
    JScrollPane sp = new JScrollPane(t);
    sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    sp.setBounds(x, y + 20, width, height);
    parent.add(sp);

    return t;
  }

  /**
   * Assigns the inherited ok and cancel buttons along with save and delete, all using this dialog
   * as listener. addTools then appends the base dialog's own tools after them.
   */
  protected JToolBar createToolBar(Color bg) {
    JToolBar toolBar = new JToolBar();
    toolBar.setBackground(bg);
    toolBar.setFloatable(false);

    okButton = createButton(this, "id_ok", "icons/ok.png", bg);
    cancelButton = createButton(this, "id_cancel", "icons/cancel.png", bg);
    saveButton = createButton(this, "id_save", "icons/save.png", bg);
    deleteReportButton = createButton(this, "id_delete_report_button", "icons/delete.png", bg);

    toolBar.add(okButton);
    toolBar.add(cancelButton);
    toolBar.add(saveButton);
    toolBar.add(deleteReportButton);

    addTools(toolBar, bg);

    return toolBar;
  }

  /**
   * Builds a fresh Report from the widgets instead of reusing currentReport. The name check here
   * is not trimmed, unlike saveData, so a name of only spaces passes.
   */
  protected boolean saveReport() {
    if ("".equals(nameTextField.getText())) {
      errorLog(translate("id_err_service_failed"), "-57");
      return false;
    }

    Report report = new Report();

    String visibleColumns = visibleFieldsList.getItems(';');
        
    OptionItem sortTypeOption = (OptionItem)sortTypeCombo.getSelectedItem();
    OptionItem secondSortTypeOption = (OptionItem)secondSortTypeCombo.getSelectedItem();

    OptionItem groupCountOption = (OptionItem)groupCountCombo.getSelectedItem();
    OptionItem groupFieldOption = (OptionItem)groupFieldCombo.getSelectedItem();
    OptionItem yaxisFieldOption = (OptionItem)yaxisFieldCombo.getSelectedItem();

    // An empty reportId leaves the id unset, so the Report is sent without an id.
    if (!"".equals(reportId)) {
      report.setId(reportId);
    }
    report.setVisibleColumns(visibleColumns);
    report.setSortType((String)sortTypeOption.getValue());
    report.setSortUp(PEUtil.int2String(sortOrderCombo.getSelectedIndex()));
    report.setSecondSortType((String)secondSortTypeOption.getValue());
    report.setSecondSortUp(PEUtil.int2String(secondSortOrderCombo.getSelectedIndex()));
    report.setSearchExpr(searchExpr.getText());
    report.setName(nameTextField.getText());
    report.setStylesheet(stylesheetTextField.getText());
    report.setDescription(descriptionTextArea.getText());
    report.setVisibleTo(visibleTo.getUnits());

    report.setGroupCount((String)groupCountOption.getValue());
    report.setGroupField((String)groupFieldOption.getValue());
    report.setYaxisField((String)yaxisFieldOption.getValue());

    // Sends the report as XML; failure is logged with the service response and returns false
    // without an info message.
    String response = projectClient.client.callService("insertReport", report.toXML().toString());

    if (!projectClient.responseOk(response)) {
      errorLog(translate("id_err_service_failed"), response);
      return false;
    }

    projectClient.infoLog(translate("id_report_saved"), null, isModal(), this);
    
    return true;
  }

  /**
   * Sends the current reportId as the only argument. Success shows an info message, and failure
   * logs the response and returns false.
   */
  protected boolean deleteReport() {
    String response = projectClient.client.callService("deleteReport", reportId);

    if (!projectClient.responseOk(response)) {
      errorLog(translate("id_err_service_failed"), response);
      return false;
    }

    projectClient.infoLog(translate("id_report_deleted"), null, isModal(), this);

    return true;
  }

  /**
   * Fills the combo with every task attribute when extended is true, or only the basic ones
   * otherwise; every call in this dialog passes true.
   */
  private void addAllFields(JComboBox combo, boolean extended) {
    Vector attributesVector;

    if (extended) {
      String[] attributes = Task.getTaskAttributes();
      attributesVector = new Vector(attributes.length);
      for (int i = 0; i < attributes.length; i++) {
        attributesVector.add(attributes[i]);
      }
    } else {
      String[] attributes = Task.getBasicAttributes();
      attributesVector = new Vector(attributes.length);
      for (int i = 0; i < attributes.length; i++) {
        attributesVector.add(attributes[i]);
      }
    }

    // Sorts by raw attribute name in natural String order, not by translated label, so the labels
    // shown need not be alphabetical.
    Collections.sort(attributesVector);

    for (int i = 0; i < attributesVector.size(); i++) {
      String attribute = (String)attributesVector.elementAt(i);
      String attributeId = Task.getAttributeId(attribute);
      // Each item shows the translated label and carries the raw attribute name as its value,
      // which is what gets stored and matched.
      combo.addItem(new OptionItem(translate(attributeId), attribute));
    }
  }
}
