/*
 * Shows a modal dialog that offers task processor commands in one combo box. Each entry's template
 * is a command word followed by space-separated parameter placeholders, for example "load
 * filePath". getFunction returns the template of the selected entry.
 */
package pe;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class SelectTaskProcessorFunctionDialog extends StandardDialog implements ActionListener {

   private static final int WIDTH = 300;
   private static final int HEIGHT = 110;

   // components
   private JComboBox functionCombo;

   public SelectTaskProcessorFunctionDialog(ProjectClient projectClient, Dialog parent) {
      super(projectClient, parent);
   }

   protected String getDialogTitle() {
      return translate("id_add_function");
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
    * The panel has a null layout, with the single combo at x = 10, y = 10.
    */
   protected JPanel createMainPanel(Color backColor) {
      JPanel container = new JPanel(null);
      container.setBackground(backColor);
      int h = 30;
      int cy = 10;

      functionCombo = createComboBox(container, "id_function", 10, cy, 100, 100);
      functionCombo.addItem(new OptionItem(translate("command"), "command commandWithParams"));
      functionCombo.addItem(new OptionItem(translate("call"),    "call service param1 param2 ..."));
      functionCombo.addItem(new OptionItem(translate("sql"),     "sql driverClass connectionString sqlCommand"));
      functionCombo.addItem(new OptionItem(translate("get"),     "get url"));
      functionCombo.addItem(new OptionItem(translate("load"),    "load filePath"));
      functionCombo.addItem(new OptionItem(translate("save"),    "save filePath text"));
      // The "wait" template allows either a number of milliseconds or a file path as its argument.
      functionCombo.addItem(new OptionItem(translate("wait"),    "wait milliseconds/filePath"));
      functionCombo.addItem(new OptionItem(translate("remove"),  "remove filePath"));
      
      return container;
   }

   public void actionPerformed(ActionEvent e) {
      super.actionPerformed(e);
   }

   protected void dialogIsOpened() {
   }

   /**
    * Every entry is an OptionItem, so the cast holds. The result still contains its placeholder
    * words.
    */
   public String getFunction() {
      OptionItem item = (OptionItem) functionCombo.getSelectedItem();
      return (String) item.getValue();
   }
}
