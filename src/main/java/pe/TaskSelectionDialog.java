/*
 * Lists tasks from the server's task tree in a modal combo box, indented by depth, and preselects
 * the task whose id was passed to the constructor. The constructor only stores that id;
 * createMainPanel builds the combo box and fillData fills it, so fillData relies on
 * createMainPanel having run first. setAddNone and setHideCompleted take effect only if called
 * before fillData reads them. Callers then read the choice through getSelectedTaskId,
 * getSelectedTaskTitle or getSelectedOption, which all read the current item of the same combo
 * box.
 */
package pe;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

//----------------------------------------------------------------------
/**
* Dialog for selecting a task.
*/
public class TaskSelectionDialog extends StandardDialog implements ActionListener
{
  private static final int WIDTH = 390;
  private static final int HEIGHT = 120;
  // GUI items
  private String selectedTaskId;
  private SimpleJComboBox tasks;
  private boolean addNone = false;
  private boolean hideCompleted = false;

  //----------------------------------------------------------------------
  /**
  * Create the dialog. showDialog() shows the dialog.
  * @param  projectClient the parent frame
  */
  public TaskSelectionDialog(ProjectClient projectClient, String selectedTaskId)
  {
    super(projectClient);
    this.selectedTaskId = selectedTaskId;
  }
  //----------------------------------------------------------------------
  protected String getDialogTitle()
  {
    return translate("id_select_task");
  }
  //----------------------------------------------------------------------
  protected Dimension getDialogSize()
  {
    return new Dimension(WIDTH, HEIGHT);
  }
  //----------------------------------------------------------------------
  protected boolean isDialogModal()
  {
    return true;
  }
  //----------------------------------------------------------------------
  protected boolean fillData()
  {
    Unit unitTree = projectClient.unitTree;
    // A missing unit tree ends filling with false before any server call is made.
    if (unitTree == null) return false;

    if (addNone)
    {
      // Added before the tree so it is the top entry; its value is the empty string, so
      // getSelectedTaskId returns "" when it is chosen.
      tasks.addItem(new OptionItem(translate("id_none"), ""));
    }
    // retrieve all task information at once as one Task with children
    String response = projectClient.client.callService("getTaskTree");
    if (!projectClient.responseOk(response))
    {
      projectClient.errorLog(translate("id_err_service_failed"), response);
      return false;
    }
    // The whole tree comes back as one root Task, and fillTasks walks its children from there.
    Task t = new Task(response, false);
    fillTasks(tasks, t, "", hideCompleted);
    return true;
  }

  /**
   * Adds the task, then its children depth first, with two more spaces of indent per level. A
   * grandchild of the root is shown with four leading spaces, which the title getters trim away.
   */
  private void fillTasks(SimpleJComboBox listBox, Task t, String indent, boolean hideCompleted)
  {
    // status 2 is a completed task
    if (!t.isTask() || (hideCompleted && t.status == Task.STATUS_COMPLETED))
    {
      // Returning here also drops the whole subtree, so children of a hidden completed task are
      // never listed, and a root that is not a task leaves the list without any tasks.
      return;
    }
    OptionItem item = new OptionItem(indent + t.title, t.id);
    listBox.addItem(item);
    if (t.id.equals(selectedTaskId))
    {
      // Ids are compared with equals, so a null selected id matches no task and the first entry
      // stays selected.
      listBox.setSelectedItem(item);
    }
    for (int i = 0; i < t.getChildren().size(); i++)
    {
      Task childTask = t.getChildAt(i);
      fillTasks(listBox, childTask, indent+"  ", hideCompleted);
    }
  }

  //----------------------------------------------------------------------
  protected boolean saveData()
  {
    return true;
  }
  //----------------------------------------------------------------------
  /**
  * User pressed cancel
  */
  protected boolean cancelDialog()
  {
    return true;
  }
  //----------------------------------------------------------------------
  /**
  * Place all items in the dialog
  */
  protected JPanel createMainPanel(Color bg)
  {
    JPanel container = new JPanel(null);
    container.setBackground(bg);

    int h = 30;
    int cy = 10;
    // The field must be set here because fillData and the selection getters all use it.
    tasks = createSimpleComboBox(container, "id_task", 10, cy, 80, 280);

    return container;
  }

  //----------------------------------------------------------------------
  public void actionPerformed(ActionEvent e)
  {
    super.actionPerformed(e);

  }
  //---------------------------------------------------------------------
  /**
  * This event is used after the dialog is on the screen
  */
  protected void dialogIsOpened()
  {
    tasks.requestFocusInWindow();
  }
  //----------------------------------------------------------------------
  public String getSelectedTaskId()
  {
    // Expects a selected item; the value is the task id stored as the second argument of the
    // OptionItem.
    OptionItem o = (OptionItem) tasks.getSelectedItem();
    return (String) o.getValue();
  }

  //----------------------------------------------------------------------
  public String getSelectedTaskTitle()
  {
    OptionItem o = (OptionItem) tasks.getSelectedItem();
    return o.getVisibleText().trim();
  }

  //----------------------------------------------------------------------
  public OptionItem getSelectedOption()
  {
    OptionItem o = (OptionItem) tasks.getSelectedItem();
    // Returns a copy with the indent trimmed from the text, so callers never see the tree spacing.
    return new OptionItem(o.getVisibleText().trim(), o.getValue());
  }

  //----------------------------------------------------------------------
  public boolean isAddNone()
  {
    return addNone;
  }

  //----------------------------------------------------------------------
  public void setAddNone(boolean addNone)
  {
    this.addNone = addNone;
  }

  //----------------------------------------------------------------------
  public boolean isHideCompleted()
  {
    return hideCompleted;
  }

  //----------------------------------------------------------------------
  public void setHideCompleted(boolean hideCompleted)
  {
    this.hideCompleted = hideCompleted;
  }
  //----------------------------------------------------------------------
}
