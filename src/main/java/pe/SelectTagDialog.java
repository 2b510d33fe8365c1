/*
 * Builds a modal dialog in which the user chooses a trigger action, a task specifier and a task
 * field. The action combo maps creation and delivery to "0" and "1", and the specifier names a
 * related task such as "parent" or "first_child". Two flags decide whether the action and
 * specifier combos are created. They must be set with showActionCombo and setShowTaskSpecifier
 * before createMainPanel builds the panel. getOnAction and getTaskSpecifier read combos that exist
 * only when the matching flag was true.
 */
package pe;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class SelectTagDialog extends StandardDialog implements ActionListener {

   private static final int WIDTH = 400;
   private static final int HEIGHT = 200;

   // components
   private UnitJList assignedTo;
   private JButton addUserButton, deleteUserButton;
   private JComboBox taskSpecifierCombo, operationCombo, fieldCombo; 

   /**
    * Default true; when set to false before the panel is built, operationCombo is never created.
    */
   private boolean showActionCombo = true;
   private boolean showTaskSpecifier = true;

   public SelectTagDialog(ProjectClient projectClient, Dialog parent) {
      super(projectClient, parent);
   }

   protected String getDialogTitle() {
      return translate("id_add_tag");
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
    * Rows are stacked 30 pixels apart only for the combos that are shown. With both flags false,
    * the field combo takes the first row at y = 10.
    */
   protected JPanel createMainPanel(Color backColor) {
      JPanel container = new JPanel(null);
      container.setBackground(backColor);
      int h = 30;
      int cy = 10;

      if (showActionCombo) {
         operationCombo = createComboBox(container, "id_on_action", 10, cy, 150, 80);
         operationCombo.addItem(new OptionItem(translate("id_creation"), "0"));
         operationCombo.addItem(new OptionItem(translate("id_delivery"), "1"));
         cy += h;
      }
 
      if (showTaskSpecifier) {
         taskSpecifierCombo = createComboBox(container, "id_task_specifier", 10, cy, 150, 190);
         // The specifier combo is editable, so a value that is not listed can be typed in.
         taskSpecifierCombo.setEditable(true);
         // The blank first entry lets the user leave the specifier empty.
         taskSpecifierCombo.addItem(new OptionItem("", ""));
         taskSpecifierCombo.addItem(new OptionItem(translate("id_this"), "this"));
         taskSpecifierCombo.addItem(new OptionItem(translate("id_parent"), "parent"));
         taskSpecifierCombo.addItem(new OptionItem(translate("id_sibling"), "sibling"));
         taskSpecifierCombo.addItem(new OptionItem(translate("id_first_child"), "first_child"));
         taskSpecifierCombo.addItem(new OptionItem(translate("id_last_child"), "last_child"));
         taskSpecifierCombo.addItem(new OptionItem(translate("id_parent_parent"), "parent.parent"));
         taskSpecifierCombo.addItem(new OptionItem(translate("id_parent_sibling"), "parent.sibling"));
         cy += h;
      }

      fieldCombo = createComboBox(container, "id_field", 10, cy, 150, 190);
      // The field list always uses the extended attribute set here.
      addAllFields(fieldCombo, true);

      return container;
   }

   public void actionPerformed(ActionEvent e) {
      super.actionPerformed(e);
   }

   protected void dialogIsOpened() {
   }

   /**
    * Copies either the extended or the basic attribute names into a Vector and sorts them in
    * natural String order. The sort uses the raw attribute names, not the translated labels. Each
    * entry shows the translation of Task.getAttributeId for the attribute and stores the attribute
    * name itself.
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
      Collections.sort(attributesVector);
      for (int i = 0; i < attributesVector.size(); i++) {
         String attribute = (String) attributesVector.elementAt(i);
         String attributeId =  Task.getAttributeId(attribute);
         combo.addItem(new OptionItem(translate(attributeId), attribute));
      }
   }

   public String getOnAction() {
      OptionItem item = (OptionItem) operationCombo.getSelectedItem();
      return (String) item.getValue();
   }

   public String getField() {
      OptionItem item = (OptionItem) fieldCombo.getSelectedItem();
      return (String) item.getValue();
   }

   /**
    * Typed text comes back from the editable combo as a plain String and is returned as is. A
    * chosen entry is an OptionItem, whose stored value is returned, such as "parent.sibling".
    */
   public String getTaskSpecifier() {
      Object selected = taskSpecifierCombo.getSelectedItem();
      if (!(selected instanceof OptionItem)) {
         return (String) selected;
      }
      OptionItem taskSpecifierItem = (OptionItem) selected;
      return (String) taskSpecifierItem.getValue();
   }

   /**
    * Only affects a panel that has not yet been built, because the flag is read in
    * createMainPanel.
    */
   public void showActionCombo(boolean show) {
      showActionCombo = show;
   }

   public boolean isShowTaskSpecifier() {
      return showTaskSpecifier;
   }

   public void setShowTaskSpecifier(boolean showTaskSpecifier) {
      this.showTaskSpecifier = showTaskSpecifier;
   }
}
