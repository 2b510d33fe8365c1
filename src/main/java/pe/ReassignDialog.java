/*
 * Collects the parameters for reassigning tasks through a modal dialog built from the
 * StandardDialog hooks it overrides. createMainPanel lays out a list of target units with add and
 * remove buttons, a task-scope choice and an assignee filter. fillData fills the two combo boxes,
 * taking the assignee options from the getAssignedUnits service response. saveData performs no
 * reassignment; callers read the choices through getReassignTo, getTasks and getAssignedTo.
 */
package pe;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
  * Dialog for task reassignment.
  */ 
public class ReassignDialog extends StandardDialog implements ActionListener{
  private static final int WIDTH = 355;
  private static final int HEIGHT = 210;
  /**
   * The task whose assigned units fill the assignee filter.
   */
  private String rootTaskId;
  private UnitJList reassignTo; 
  private JButton addReassignUserButton;
  private JButton deleteReassignUserButton;
  private SimpleJComboBox tasks;
  private SimpleJComboBox assignedTo;

  public ReassignDialog(ProjectClient projectClient, String rootTaskId){
    super(projectClient);
    this.rootTaskId = rootTaskId;
  }

  protected String getDialogTitle(){
    return translate("id_reassign_task");
  }

  /**
   * Reports a height of 200, ten pixels below HEIGHT.
   */
  protected Dimension getDialogSize(){
    return new Dimension(WIDTH, HEIGHT - 10);
  }

  protected boolean isDialogModal(){
    return true;
  }

  /**
   * Returns false when no unit tree is loaded, before adding any items. The scope options carry
   * the codes "0" to "4", which getTasks returns.
   */
  protected boolean fillData(){
    Unit unitTree = projectClient.unitTree;
    if (unitTree == null){
      return false;
    }

    tasks.addItem(new OptionItem(translate("id_this_task"), "0"));
    tasks.addItem(new OptionItem(translate("id_direct_subtasks"), "1"));
    tasks.addItem(new OptionItem(translate("id_this_and_direct_subtasks"), "2"));
    tasks.addItem(new OptionItem(translate("id_all_subtasks"), "3"));
    tasks.addItem(new OptionItem(translate("id_this_and_all_subtasks"), "4"));

    // "Any resource" carries a null value and "unassigned" carries an empty string, so
    // getAssignedTo returns null, "" or a unit id respectively.
    assignedTo.addItem(new OptionItem(translate("id_any_resource"), null));
    assignedTo.addItem(new OptionItem(translate("id_unassigned"), ""));

    Vector<OptionItem> assignedUnits = assignedUnits(rootTaskId);

    for (int i=0; i<assignedUnits.size(); i++){
      OptionItem item = assignedUnits.elementAt(i);

      assignedTo.addItem(item);
    }

    return true;
  }

  protected boolean saveData(){
    return true;
  }

  protected boolean cancelDialog(){
    return true;
  }

  protected JPanel createMainPanel(Color bg){
    JPanel container = new JPanel(null);
    container.setBackground(bg);
    int h = 30;
    int cy = 10;

    // The list is 50 pixels tall (h*2-10), spanning two rows so the add and delete buttons at
    // x=290 sit beside it.
    reassignTo = createUnitList(container, "id_reassign_to", 10, cy, 80, 190, h*2-10, true);

    addReassignUserButton = createButton(this, "id_add_user_button", "icons/add_user_small.png", bg);
    addReassignUserButton.setBounds(290, cy, 20, 20);
    container.add(addReassignUserButton);

    cy += h;

    deleteReassignUserButton = createButton(this, "id_delete_user_button", "icons/delete_user_small.png", bg);
    deleteReassignUserButton.setBounds(290, cy, 20, 20);
    container.add(deleteReassignUserButton);

    cy += h;

    tasks = createSimpleComboBox(container, "id_tasks", 10, cy, 80, 190);

    cy += h;

    assignedTo = createSimpleComboBox(container, "id_assigned_to", 10, cy, 80, 190);

    KeyStroke delete = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true);
    // Delete pressed while the list has focus runs the same removal as the delete button.
    reassignTo.registerKeyboardAction(this, "DeleteReassignTo", delete, JComponent.WHEN_FOCUSED);

    return container;
  }

  /**
   * Add opens a unit chooser and appends the unit it returns, if any. Delete removes every
   * selected entry. Every event is then also passed to the base class.
   */
  public void actionPerformed(ActionEvent e){
    String actionCommand = e.getActionCommand();

    if (e.getSource() == addReassignUserButton){
      UnitTree unitTree = new UnitTree(projectClient, this);
      unitTree.showDialog();
      Unit selectedUnit = unitTree.getSelectedUnit();
      if (selectedUnit != null){
        reassignTo.addElement(selectedUnit);
      }
    }
    if (e.getSource() == deleteReassignUserButton || "DeleteReassignTo".equals(actionCommand)){
      DefaultListModel listModel = (DefaultListModel)reassignTo.getModel();
      Object o[] = reassignTo.getSelectedValues();
      for (int i=0; i<o.length; i++){
        listModel.removeElement(o[i]);
      }
    }
    super.actionPerformed(e);
  }

  protected void dialogIsOpened(){
    reassignTo.requestFocusInWindow();
  }
  
  public String getReassignTo(){
    return reassignTo.getUnits();
  }

  public String getAssignedTo(){
    OptionItem item = (OptionItem)assignedTo.getSelectedItem();
    return (String)item.getValue();
  }
  
  public String getTasks(){
    OptionItem o = (OptionItem)tasks.getSelectedItem();
    return (String)o.getValue();
  }

  /**
   * A failed call is logged, but parsing still goes ahead. A response that is not a JSON list
   * yields an empty vector, leaving only the two fixed options; otherwise each map's "name" and
   * "id" become an option's label and value.
   */
  private Vector<OptionItem> assignedUnits(String rootTaskId){
    // Get the assigned units. Each item contains both unit name and unit id. 
    String response = projectClient.client.callService("getAssignedUnits", rootTaskId);
    if (!projectClient.responseOk(response)){
      projectClient.errorLog(translate("id_err_service_failed"), response);
    }

    JSONReader reader = new JSONReader();
    Object o = reader.read(response);

    Vector<OptionItem> childUnits = new Vector<OptionItem>();
    
    if (o instanceof List){
      List list = (List)o;

      for (int i=0; i<list.size(); i++){
        HashMap item = (HashMap) list.get(i);
        
        childUnits.add(new OptionItem((String)item.get("name"), (String)item.get("id")));
      }
      return childUnits;
    }
    return childUnits;
  }
}
