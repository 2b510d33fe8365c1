/*
 * Shows a modal dialog that offers a fixed list of expression functions in one combo box. Each
 * OptionItem pairs a translated function name with a call template in parentheses, which gives the
 * function name followed by placeholder names for its arguments. getFunction returns the template
 * of the selected entry, for example "(addDate date days)". StandardDialog drives the dialog;
 * fillData, saveData and cancelDialog accept without doing any work.
 */
package pe;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class SelectFunctionDialog extends StandardDialog implements ActionListener {

   private static final int WIDTH = 300;
   private static final int HEIGHT = 110;

   // components
   private JComboBox functionCombo;

   public SelectFunctionDialog(ProjectClient projectClient, Dialog parent) {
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
    * The panel has a null layout, and the single combo is placed at x = 10, y = 10.
    */
   protected JPanel createMainPanel(Color backColor) {
      JPanel container = new JPanel(null);
      container.setBackground(backColor);
      int h = 30;
      int cy = 10;

      functionCombo = createComboBox(container, "id_function", 10, cy, 100, 100);
      // The translation key for each label is the function's own name. Names like "add" and
      // "concat" take any number of arguments, shown as "...". The others list a fixed number of
      // placeholders.
      functionCombo.addItem(new OptionItem(translate("add"),          "(add number1 number2 ...)"));
      functionCombo.addItem(new OptionItem(translate("addDate"),      "(addDate date days)"));
      functionCombo.addItem(new OptionItem(translate("addHours"),     "(addHours time hours)"));
      functionCombo.addItem(new OptionItem(translate("calc"),         "(calc table delimiter function column filter)"));
      functionCombo.addItem(new OptionItem(translate("cell"),         "(cell table delimiter colNo rowNo)"));
      functionCombo.addItem(new OptionItem(translate("concat"),       "(concat text1 text2 ...)"));
      functionCombo.addItem(new OptionItem(translate("convertDate"),  "(convertDate date fromDateFormat toDateFormat)"));
      functionCombo.addItem(new OptionItem(translate("dateNextMonth"),"(dateNextMonth date)"));
      functionCombo.addItem(new OptionItem(translate("div"),          "(div number1 number2)"));
      functionCombo.addItem(new OptionItem(translate("escape"),       "(escape text)"));
      functionCombo.addItem(new OptionItem(translate("find"),         "(find text textToFind)"));
      functionCombo.addItem(new OptionItem(translate("idFromLoginId"),"(idFromLoginId userLoginId)"));
      functionCombo.addItem(new OptionItem(translate("idFromName"),   "(idFromName userName)"));
      functionCombo.addItem(new OptionItem(translate("if"),           "(if expression true false)"));
      functionCombo.addItem(new OptionItem(translate("left"),         "(left text n)"));
      functionCombo.addItem(new OptionItem(translate("length"),       "(length text)"));
      functionCombo.addItem(new OptionItem(translate("loginIdFromId"),"(loginIdFromId userId)"));
      functionCombo.addItem(new OptionItem(translate("lowercase"),    "(lowercase text)"));
      functionCombo.addItem(new OptionItem(translate("mid"),          "(mid text start end)"));
      functionCombo.addItem(new OptionItem(translate("mult"),         "(mult number1 number2)"));
      functionCombo.addItem(new OptionItem(translate("nameFromId"),   "(nameFromId userId)"));
      functionCombo.addItem(new OptionItem(translate("random"),       "(random from to)"));
      functionCombo.addItem(new OptionItem(translate("replace"),      "(replace text fromText toText)"));
      functionCombo.addItem(new OptionItem(translate("right"),        "(right text n)"));
      functionCombo.addItem(new OptionItem(translate("round"),        "(round number)"));
      functionCombo.addItem(new OptionItem(translate("sub"),          "(sub number1 number2)"));
      functionCombo.addItem(new OptionItem(translate("substring"),    "(substring text startIndex endIndex)"));
      functionCombo.addItem(new OptionItem(translate("trim"),         "(trim text)"));
      functionCombo.addItem(new OptionItem(translate("unescape"),     "(unescape text)"));
      functionCombo.addItem(new OptionItem(translate("uppercase"),    "(uppercase text)"));

      return container;
   }

   /**
    * No component here is an action source of this class, so events go straight to StandardDialog.
    */
   public void actionPerformed(ActionEvent e) {
      super.actionPerformed(e);
   }

   /**
    * Nothing needs focus or setup when the dialog opens.
    */
   protected void dialogIsOpened() {
   }

   /**
    * Every entry added is an OptionItem, so the cast holds. The result is the raw template string,
    * such as "(left text n)", with its placeholders still unfilled.
    */
   public String getFunction() {
      OptionItem item = (OptionItem) functionCombo.getSelectedItem();
      return (String) item.getValue();
   }
}
