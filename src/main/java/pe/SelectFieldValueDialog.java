/*
 * Builds a modal dialog where the user picks a comparison operator and a value for one task field.
 * The widgets depend on the attribute type that Task.getAttributeType reports for the field.
 * createMainPanel calls addFieldValue, which creates only the operator and value components for
 * that type; the component fields for every other type stay null. actionPerformed handles the add
 * and delete unit buttons, the Delete key on the unit list and the calendar button, then passes
 * the event to StandardDialog. Callers read getComparisonOperator and getValue, which switch on
 * the same type, so each one only touches the widgets that were created.
 */
package pe;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class SelectFieldValueDialog extends StandardDialog implements ActionListener {

   private static final int WIDTH = 400;
   private static final int HEIGHT = 200;

   /**
    * Attribute name that selects the widget set; names starting with "custom" also pick up
    * server-defined options in the STRING case.
    */
   private String field;

   // components
   private UnitJList assignedTo;
   private JComboBox operatorCombo, unitAttributeCombo, unitOperatorCombo;
   private UnitJList unitValueList;
   private JButton addUserButton, deleteUserButton;
   private JComboBox status, statusOperatorCombo;
   private JComboBox priority, priorityOperatorCombo;
   private JComboBox taskType, taskTypeOperatorCombo;
   private JComboBox textAttributeCombo, textOperatorCombo;
   private JComboBox textValueCombo;
   private JButton calendarButton1;

   /**
    * Date format for what the user sees and types; getValue converts from this format to
    * simpleSqlDate, and getLocalDate converts back.
    */
   private SimpleDateFormat simpleDate;
   private SimpleDateFormat simpleSqlDate;

   public SelectFieldValueDialog(ProjectClient projectClient, Dialog parent, String field) {
      super(projectClient, parent);
      this.field = field;

      // The pattern comes from the translation table, so the shown date format follows the active
      // language.
      simpleDate = new SimpleDateFormat(translate("date_format"));
      simpleSqlDate = new SimpleDateFormat("yyyy-MM-dd");
   }

   protected String getDialogTitle() {
      return translate("id_add_expression");
   }

   protected Dimension getDialogSize() {
      return new Dimension(WIDTH, HEIGHT);
   }

   protected boolean isDialogModal() {
      return true;
   }

   protected boolean fillData() {
      return true;
   }

   protected boolean saveData() {
      return true;
   }

   protected boolean cancelDialog() {
      return true;
   }

   /**
    * The panel has a null layout, so each component is placed by absolute bounds; the first row
    * starts at y = 10.
    */
   protected JPanel createMainPanel(Color backColor) {
      JPanel container = new JPanel(null);
      container.setBackground(backColor);
      int h = 30;
      int cy = 10;

      addFieldValue(backColor, container, cy);

      return container;
   }

   /**
    * The checks are separate ifs, not else-ifs, so one event is tested against every source and
    * command before it reaches the superclass.
    */
   public void actionPerformed(ActionEvent e) {
      String actionCommand = e.getActionCommand();
      Object src = e.getSource();

      if (src == addUserButton) {
         // Opens a unit tree in filter mode; a unit it returns is added to the value list, and a
         // null result is ignored.
         UnitTree unitTree = new UnitTree(projectClient, this);
         unitTree.setFilterMode(true);
         unitTree.showDialog();
         Unit selectedUnit = unitTree.getSelectedUnit();
         if (selectedUnit != null) {
            unitValueList.addElement(selectedUnit);
         }
      }

      // The same removal runs for the delete button and for the "Delete" command that the Delete
      // key sends from the focused unit list.
      if (src == deleteUserButton || "Delete".equals(actionCommand)) {
         unitValueList.remove(unitValueList.getSelectedIndex());
      }

      if (src == calendarButton1) {
         // The calendar's date is read as yyyy-MM-dd and shown in the local format through
         // getLocalDate; a null result leaves the value combo unchanged.
         CalendarDialog calendarDialog = new CalendarDialog(projectClient, this);
         calendarDialog.showDialog();
         String date = calendarDialog.getSelectedDate();
         if (date != null && src == calendarButton1) {
            textValueCombo.setSelectedItem(getLocalDate(date));
         }
      }

      // Every event is then handed to StandardDialog for whatever handling it does.
      super.actionPerformed(e);
   }

   /**
    * Only the text, date and time types create textValueCombo, so the null check skips focusing
    * for the other types.
    */
   protected void dialogIsOpened() {
      if (textValueCombo != null) {
         textValueCombo.requestFocusInWindow();
      }
   }

   /**
    * Fills the panel for the field's attribute type. Each case adds its operator combo at cy,
    * moves down one row of h = 30 and adds the value widget there. A type with no matching case
    * adds nothing.
    */
   private void addFieldValue(Color backColor, JPanel filterPanel, int cy) {
      int h = 30;
      int t = 10;
      int l = 150;

      int attributeType = Task.getAttributeType(field);
      switch (attributeType) {
         case Task.STRING:
         case Task.DATE:
         case Task.TIME:
         case Task.DATE_TIME:
         // Besides the six relational operators, "contains" and "does not contain" are stored as
         // "=*" and "!*"; getComparisonOperator returns these values, not the labels.
         textOperatorCombo = createComboBox(filterPanel, "id_comparison_operator", t, cy, l, 80);
         textOperatorCombo.addItem(new OptionItem("=", "="));
         textOperatorCombo.addItem(new OptionItem("!=", "!="));
         textOperatorCombo.addItem(new OptionItem(">", ">"));
         textOperatorCombo.addItem(new OptionItem("<", "<"));
         textOperatorCombo.addItem(new OptionItem(">=", ">="));
         textOperatorCombo.addItem(new OptionItem("<=", "<="));
         textOperatorCombo.addItem(new OptionItem(translate("id_contain"), "=*"));
         textOperatorCombo.addItem(new OptionItem(translate("id_not_contain"), "!*"));
         cy += h;
         textValueCombo = createComboBox(filterPanel, "id_value", t, cy, l, 190);
         // The combo is editable so the user can type free text or a date as well as choose an
         // offered entry.
         textValueCombo.setEditable(true);
         // The blank first entry gives the combo an empty starting choice.
         textValueCombo.addItem("");
         if (attributeType == Task.DATE) {
            // The date types get the keywords as plain strings, not OptionItems, because getValue
            // casts the selected item of a date field straight to String.
            textValueCombo.addItem("current_date");
            textValueCombo.addItem("change_flag_date");
         } else if (attributeType == Task.DATE_TIME) {
            textValueCombo.addItem("current_date");
            textValueCombo.addItem("change_flag_date");
         } else if (attributeType == Task.STRING) {
            String customOptions = "";
            // For a field such as "custom3", substring(6) drops the six-letter "custom" prefix and
            // sends "3" to the getCustomOptions service.
            if (field.startsWith("custom")) {
               String customNo = field.substring(6);
               String response = projectClient.client.callService("getCustomOptions", customNo);
               // If the service fails, the error is logged and customOptions stays empty, so the
               // built-in keyword entries below are offered instead.
               if (!projectClient.responseOk(response)) {
                  projectClient.errorLog(translate("id_err_service_failed"), response);
               } else {
                  customOptions = response;
               }
            }

            if (!"".equals(customOptions)) {
               // A comma-separated response such as "low,high" becomes two entries, each using the
               // same text as label and value.
               Vector customOptionsVector = PEUtil.splitString(customOptions, ',');

               for (int i = 0; i < customOptionsVector.size(); i++) {
                  String customOption = (String) customOptionsVector.elementAt(i);
                  textValueCombo.addItem(new OptionItem(customOption, customOption));
               }
            } else {
               textValueCombo.addItem(new OptionItem(translate("id_current_date"), "current_date"));
               textValueCombo.addItem(new OptionItem(translate("id_change_flag_date"), "change_flag_date"));
               textValueCombo.addItem(new OptionItem(translate("id_children_count"), "children_count"));
               textValueCombo.addItem(new OptionItem(translate("id_children_completed_count"),
                                                     "children_completed_count"));
               textValueCombo.addItem(new OptionItem(translate("id_children_started_count"),
                                                     "children_started_count"));
               textValueCombo.addItem(new OptionItem(translate("id_children_uncompleted_count"),
                                                     "children_uncompleted_count"));
            }
         }
         // A calendar button is added for every type in this group, including STRING and TIME. It
         // sits on the value row at x = 10 + 150 + 200 = 360.
         calendarButton1 = createButton(this, "id_calendar_button", "icons/calendar_small.png", backColor);
         calendarButton1.setBounds(t + l + 200, cy, 20, 20);
         filterPanel.add(calendarButton1);
         break;
         case Task.UNIT:
         unitOperatorCombo = createComboBox(filterPanel, "id_comparison_operator", t, cy, l, 80);
         // "is" and "is not" are stored as "=#" and "!#", beside the plain "=" and "!=".
         unitOperatorCombo.addItem(new OptionItem(translate("id_is"), "=#"));
         unitOperatorCombo.addItem(new OptionItem(translate("id_is_not"), "!#"));
         unitOperatorCombo.addItem(new OptionItem("=", "="));
         unitOperatorCombo.addItem(new OptionItem("!=", "!="));
         cy += h;
         // The list is h * 2 - 10 = 50 pixels high, spanning two rows. The add button is placed on
         // the first row and the delete button 30 pixels lower.
         unitValueList = createUnitList(filterPanel, "id_value", t, cy, l, 190, h * 2 - 10, true);
         addUserButton = createButton(this, "id_add_user_button", "icons/add_user_small.png", backColor);
         addUserButton.setBounds(t + l + 200, cy, 20, 20);
         filterPanel.add(addUserButton);
         cy += h;
         deleteUserButton = createButton(this, "id_delete_user_button", "icons/delete_user_small.png", backColor);
         deleteUserButton.setBounds(t + l + 200, cy, 20, 20);
         filterPanel.add(deleteUserButton);
         // The true argument fires the stroke when Delete is released; while the list has focus,
         // it calls actionPerformed with the command "Delete".
         KeyStroke delete = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true);
         unitValueList.registerKeyboardAction(this, "Delete", delete, JComponent.WHEN_FOCUSED);
         break;
         case Task.STATUS:
         statusOperatorCombo = createComboBox(filterPanel, "id_comparison_operator", t, cy, l, 80);
         statusOperatorCombo.addItem(new OptionItem("=", "="));
         statusOperatorCombo.addItem(new OptionItem("!=", "!="));
         statusOperatorCombo.addItem(new OptionItem(">", ">"));
         statusOperatorCombo.addItem(new OptionItem("<", "<"));
         statusOperatorCombo.addItem(new OptionItem(">=", ">="));
         statusOperatorCombo.addItem(new OptionItem("<=", "<="));
         cy += h;
         status = createComboBox(filterPanel, "id_value", t, cy, l, 190);
         // Icons and texts are matched by index in the renderer. getValue stores the selected
         // index, so this order fixes the stored codes: not started 0, started 1, completed 2.
         ImageIcon[] statusIcons = new ImageIcon[3];
         statusIcons[0] = new ImageIcon("icons/red.gif");
         statusIcons[1] = new ImageIcon("icons/yellow.gif");
         statusIcons[2] = new ImageIcon("icons/green.gif");
         String[] statusTexts = new String[3];
         statusTexts[0] = translate("id_not_started");
         statusTexts[1] = translate("id_started");
         statusTexts[2] = translate("id_completed");

         for (int i = 0; i < statusTexts.length; i++) {
            status.addItem(statusTexts[i]);
         }
         IconListCellRenderer statusListRenderer = new IconListCellRenderer(statusTexts, statusIcons);
         status.setRenderer(statusListRenderer);
         break;
         case Task.TASK_TYPE:
         taskTypeOperatorCombo = createComboBox(filterPanel, "id_comparison_operator", t, cy, l, 80);
         taskTypeOperatorCombo.addItem(new OptionItem("=", "="));
         taskTypeOperatorCombo.addItem(new OptionItem("!=", "!="));
         taskTypeOperatorCombo.addItem(new OptionItem(">", ">"));
         taskTypeOperatorCombo.addItem(new OptionItem("<", "<"));
         taskTypeOperatorCombo.addItem(new OptionItem(">=", ">="));
         taskTypeOperatorCombo.addItem(new OptionItem("<=", "<="));
         cy += h;
         taskType = createComboBox(filterPanel, "id_value", t, cy, l, 190);
         // fillJComboBox fills the combo using the "getTaskTypes", "task_types" and "type_descr"
         // names. getValue then casts the selected item to OptionItem.
         fillJComboBox("getTaskTypes", taskType, "task_types", "type_descr");
         break;
         case Task.PRIORITY:
         priorityOperatorCombo = createComboBox(filterPanel, "id_comparison_operator", t, cy, l, 80);
         priorityOperatorCombo.addItem(new OptionItem("=", "="));
         priorityOperatorCombo.addItem(new OptionItem("!=", "!="));
         priorityOperatorCombo.addItem(new OptionItem(">", ">"));
         priorityOperatorCombo.addItem(new OptionItem("<", "<"));
         priorityOperatorCombo.addItem(new OptionItem(">=", ">="));
         priorityOperatorCombo.addItem(new OptionItem("<=", "<="));
         cy += h;
         priority = createComboBox(filterPanel, "id_value", t, cy, l, 190);
         fillJComboBox("getPriorities", priority, "priorities", "priority");
         break;
      }
   }

   /**
    * Derives the type again from field and returns the stored value of the matching operator
    * combo; for example, "contains" gives "=*". An unmatched type returns null.
    */
   public String getComparisonOperator() {
      int attributeType = Task.getAttributeType(field);
      switch (attributeType) {
         case Task.STRING:
         case Task.DATE:
         case Task.TIME:
         case Task.DATE_TIME:
         return (String) ((OptionItem) textOperatorCombo.getSelectedItem()).getValue();
         case Task.UNIT:
         return (String) ((OptionItem) unitOperatorCombo.getSelectedItem()).getValue();
         case Task.STATUS:
         return (String) ((OptionItem) statusOperatorCombo.getSelectedItem()).getValue();
         case Task.TASK_TYPE:
         return (String) ((OptionItem) taskTypeOperatorCombo.getSelectedItem()).getValue();
         case Task.PRIORITY:
         return (String) ((OptionItem) priorityOperatorCombo.getSelectedItem()).getValue();
      }
      return null;
   }

   public String getValue() {
      int attributeType = Task.getAttributeType(field);
      switch (attributeType) {
         case Task.STRING:
         // A STRING selection may be an OptionItem, when an offered entry is chosen, or a plain
         // String, when text is typed or the blank entry is kept; only the first is unwrapped.
         Object o = textValueCombo.getSelectedItem();
         if (o instanceof OptionItem) {
            return (String) ((OptionItem) textValueCombo.getSelectedItem()).getValue();
         } else {
            return (String) textValueCombo.getSelectedItem();
         }
         case Task.UNIT:
         // The unit case returns the list's own string form of its units, as built by getUnits.
         return unitValueList.getUnits();
         case Task.STATUS:
         // Returns the status index as text; for example, "started" gives "1".
         return PEUtil.int2String(status.getSelectedIndex());
         case Task.TASK_TYPE:
         return (String) ((OptionItem) taskType.getSelectedItem()).getValue();
         case Task.PRIORITY:
         return (String) ((OptionItem) priority.getSelectedItem()).getValue();
         case Task.DATE:
         case Task.TIME:
         case Task.DATE_TIME:
         // Text that passes checkDate in the local format is converted to yyyy-MM-dd. Any other
         // text is returned as it was typed or chosen.
         String text = (String) textValueCombo.getSelectedItem();
         if (PEUtil.checkDate(text, simpleDate)) {
            text = PEUtil.convertDate(text, simpleDate, simpleSqlDate);
         }
         return text;
      }
      return null;
   }

   /**
    * A null date maps to an empty string instead of being passed to convertDate.
    */
   private String getLocalDate(String date) {
      if (date != null) {
         return PEUtil.convertDate(date, simpleSqlDate, simpleDate);
      }
      return "";
   }
}
