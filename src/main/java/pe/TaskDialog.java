/*
 * Shows a single task or task template in a non-modal Swing dialog and lets the user view, create
 * or edit it. Each server exchange goes through projectClient.client.callService. showDialog loads
 * the Task into currentTask, builds the tabs in initDialog, fills combos and popups in
 * fillChoices, enables buttons in disableFunctions, and copies the task into the widgets in
 * updateForm; this order matters because each step fills widgets created by the step before.
 * Saving runs saveTask, which validates the inputs, then form2Task rebuilds a Task from the
 * widgets and sends it as XML through insertTask or updateTask. Many widgets exist only when their
 * field is listed in the task's visibleFields, so nearly every getter and setter here tolerates a
 * null widget.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as the listener for its own buttons, for item changes and for mouse clicks. Every button
 * from createButton registers this dialog, so actionPerformed works out what happened by comparing
 * the event source with each widget field in turn.
 */
public class TaskDialog extends JDialog implements ActionListener, ItemListener, MouseListener {
	/**
	 * Fixed pixel size applied in initDialog. The panels place every widget at absolute
	 * coordinates, so the dialog is also made non-resizable.
	 */
	private final static int WIDTH=860;
   private final static int HEIGHT=600;
   /**
    * Field keys offered in the template tab's add-visible-field combo. addVisibleFields sorts a
    * copy, so the order here does not reach the screen; each customN key maps to index N of the
    * custom array.
    */
   private static String[] visibleAttributes= {"title","goal_descr","assigned_by","assigned_to",
   "status","priority","started_date","completed_date","due_date","result_descr","work_left", "work_done","task_type", "consult","est_started_date", "est_completed_date", "created_by", "updated_by",
   "custom0", "custom1", "custom2", "custom3", "custom4", "custom5", "custom6", "custom7", "custom8", "custom9", "custom10",
   "custom11", "custom12", "custom13", "custom14", "custom15", "custom16", "custom17", "custom18", "custom19", "custom20",
   "custom21", "custom22", "custom23", "custom24", "custom25", "custom26", "custom27", "custom28", "custom29"};
   /**
    * Owner window and gateway to the server, the unit tree, translations and error reporting for
    * every call in this dialog.
    */
   ProjectClient projectClient;

   /**
    * Date and time formats come in pairs: one localized from the translation table for what the
    * user sees and types, and one fixed SQL-style pattern for what is stored. The getters convert
    * display to SQL and the setters convert SQL to display.
    */
   private SimpleDateFormat simpleDate;
   private SimpleDateFormat simpleSqlDate;
   private SimpleDateFormat simpleTime;
   private SimpleDateFormat simpleSqlTime;
   private SimpleDateFormat simpleDateTime;
   private SimpleDateFormat simpleSqlDateTime;
   /**
    * Taken from projectClient in fillChoices and used to turn unit ids into names; if it is null
    * there, the dialog is not shown.
    */
   private Unit unitTree;
   /**
    * Static, so every TaskDialog instance shares the last directory a file chooser ended in.
    */
   private static String lastPath=null;
   /**
    * In add mode this holds the parent id, which is passed to insertTask and used to build the
    * sibling menu; otherwise it holds the id of the task to load.
    */
   private String currentTaskId;
   /**
    * Set when the constructor gets an object type other than -1. saveTask clears it after a
    * successful insert, so a second save updates the new task instead of inserting it again.
    */
   private boolean bAddNewTask;
   /**
    * When not null, the dialog shows a history snapshot stored under this SQL datetime, and
    * disableFunctions turns saving off.
    */
   private String updatedDate;
   /**
    * Parsed result of getTaskHistoryList. The instance paths in historyListInstances index into
    * this container for the history menu and the getHistoryTask helpers.
    */
   private XMLContainer taskHistoryListContainer;
   private Vector historyListInstances;
   /**
    * Only assigned in add mode; showDialog copies it into the new Task's objectType.
    */
   private int objectTypeNewTask;
   private JTabbedPane tabbedPane;
   private JButton addSiblingTaskButton;

   JButton historyButton;
   JButton saveButton;
   JButton saveArrowButton;
   JButton cancelButton;
	JButton parentButton;
   JButton startTaskTimerButton;
   JButton resetTaskTimerButton;
   JButton calendarButton1;
   JButton calendarButton2;
   JButton calendarButton3;
   JButton calendarButton4;
   JButton calendarButton5;
   JButton calendarButton6;
   JButton everyMonthCalendarButton;
   JTextField taskId;
   JTextField title;
   JTextArea goalDescr;
   UnitJList assignedBy;
   UnitJList createdBy;
   UnitJList assignedTo;
   JCheckBox serialCheckBox;
   JCheckBox autoStart;
   JComboBox status;
   JComboBox priority;
   JTextField startedDate;
   JTextField completedDate;
   JTextField estStartedDate;
   JTextField estCompletedDate;
   int parentTask;
   int siblingTask;
   JTextField deliveryDate;
   JTextField deliveryTime;
   JTextField expirationDate;
   JTextArea resultDescr;
   JTextField workLeft;
   JButton workLeftButton;
   JTextField workDone;
   JButton workDoneButton;
   JComboBox taskType;
   UnitJList consult;
   UnitJList visibleTo;
   JRadioButton offRadioButton; 
   JRadioButton afterRadioButton; 
   JRadioButton intervalRadioButton;
   JRadioButton ifRadioButton; 
   JTextField repeat;
   JTextField repeatEvery;
   
   JButton addUserButton;
   JButton deleteUserButton;
   JButton addUserButtonVisibleTo;
   JButton deleteUserButtonVisibleTo;
   JButton addUserButtonConsult;
   JButton deleteUserButtonConsult;

   SimpleJList attachments;
   JButton addAttachButton;
   JButton addLargeAttachButton;
   JButton deleteAttachButton;
   JButton saveAttachButton;
   JButton viewAttachButton;
   JComboBox repeatInterval;
   JComboBox repeatAfter;

   JButton insertDelButton;
   JButton insertResultDelButton;
   JTextField taskTypeName;   
   JTextField autoStartIf;
   JTextField autoCompleteIf;
   JComboBox addSubTaskTypeCombo;   
   JButton addSubTaskTypeButton;
   SimpleJList subTaskTypeList;
   JButton removeSubTaskTypeButton;
   JButton moveSubTaskTypeUpButton;
   JButton moveSubTaskTypeDownButton;
   JRadioButton taskTypeRadio;
   JRadioButton newTaskTypeRadio;

   JComboBox timerAction;
   JTextField timerNo;
   JComboBox timerInterval;
   JComboBox timerAfter;
   
   SimpleJList webLinks;
   JButton addWebLinksButton;
   JButton addLargeWebLinksButton;
   JButton addFileLinksButton;
   JButton deleteWebLinksButton;
   JButton viewWebLinksButton;
   JComboBox addVisibleFieldCombo;
   JButton addVisibleFieldButton;
   SimpleJList visibleFieldList;
   JButton removeVisibleFieldButton;
   JButton moveVisibleFieldUpButton;
   JButton moveVisibleFieldDownButton;
   JButton addAutoStartExprButton;
   JButton addAutoCompleteExprButton;   
   JButton addGoalTagButton;
   JButton addTitleTagButton;
   JButton addResultTagButton;
   JTextField validExpression;
   JButton addValidExpressionButton;
   JTextField invalidMessage;
   JTextField repeatExpression;
   JButton addRepeatExpressionButton;
   SimpleJList changesList;
   JCheckBox deleteRepeatedTask;

   JTextArea onSave;
   JTextArea onDelivery;
   JButton addOnSaveTagButton;
   JButton addOnDeliveryTagButton;
   JButton addOnSaveFunctionButton;
   JButton addOnDeliveryFunctionButton;
   JButton addFunctionButton;
   JButton addTaskProcessorFunctionButton;

   JPopupMenu savePopup;
   JPopupMenu historyPopup;
   JPopupMenu siblingTaskPopup;

   JButton addMessageButton;
   
	SimpleJList predecessorList;
   JButton predecessorAddButton;
   JButton predecessorRemoveButton;
   
   JButton addScreenshotButton;

   /**
    * Copied from the loaded task in task2Form and written unchanged into every Task built by
    * form2Task, so the server gets back the same updatedDate and baseline it sent.
    */
   String rememberUpdatedDate="";
   String rememberBaseline="";  
   
   JButton customFieldButton;
   /**
    * Indexed by the number after "custom" in a field key. A slot stays null when that field is not
    * shown or when its metadata lacks a name or a mandatory flag.
    */
   CustomField custom[] =new CustomField[Task.NO_CUSTOM_FIELDS];
   
   /**
    * Each Items vector runs in parallel with its Values vector: the menu item at index i stands
    * for the KeyValue at index i, and actionPerformed uses that index to find the value.
    */
   JMenuItem noActionItem;
   Vector transitionActionItems;
   Vector transitionActionValues;

   Vector childTaskActionItems;
   Vector childTaskActionValues;
   Vector historyActionItems;
   Vector historyActionValues;
   Vector siblingTaskActionItems;
   Vector siblingTaskActionValues;

   /**
   * This is the current Task.
   */
   Task currentTask=null;
   /**
    * Id of a template. When it is set before showDialog on a new task, that template is fetched
    * and copied as the starting task.
    */
   public String initialTaskType=null;
   /**
    * Set through assignPersonalTask(); showDialog then adds the same-as-assigned-by placeholder to
    * the assigned-to list.
    */
   private boolean assignPersonalTask=false;

	/**
	 * objectTypeNewTask of -1 opens an existing task, or a history snapshot when updatedDate is
	 * given; any other value creates a new object of that type under the parent id passed in
	 * currentTaskId. Only state and formats are set up here; the GUI waits for showDialog.
	 */
	public TaskDialog(ProjectClient projectClient, String currentTaskId, int objectTypeNewTask, String updatedDate) {
		// The false makes the dialog non-modal, so the owner window stays usable while it is open.
		super(projectClient, "", false);
		this.projectClient=projectClient;
		this.currentTaskId = currentTaskId;
		this.updatedDate = updatedDate;
   	if (objectTypeNewTask == -1) {
			bAddNewTask = false;
      } else {
			bAddNewTask = true;
      	this.objectTypeNewTask = objectTypeNewTask;
		}
      simpleDate = new SimpleDateFormat(translate("date_format"));
      simpleSqlDate = new SimpleDateFormat("yyyy-MM-dd");
      simpleTime = new SimpleDateFormat(translate("time_format"));
      simpleSqlTime = new SimpleDateFormat("HH:mm");
      simpleDateTime = new SimpleDateFormat(translate("datetime_format"));
      simpleSqlDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

   /**
    * Loads or creates currentTask, builds and fills the GUI, sets the title and shows the dialog.
    * Each failure path resets the wait cursor and disposes the dialog without showing it.
    */
   public void showDialog() {
   	projectClient.setWaitCursor();
      if (bAddNewTask) {
         currentTask=new Task();
         // The copy drops the template's visibility flag and type name, so the new object does not
         // start out as a named task type of its own.
         if (getInitialTaskType() != null) {
            Task templateTask=this.getTask(null, getInitialTaskType());
            if (templateTask != null) {
            currentTask=templateTask.copyTask();
            currentTask.isVisibleTemplate=0;
            currentTask.taskTypeName="";
            }
         }
         // New objects start out assigned by the logged-in user.
         currentTask.assignedBy=projectClient.loginUserId;
		currentTask.objectType=objectTypeNewTask;
      } else {
		// A null result means the service failed; getTask has already reported the error.
		currentTask=getTask(updatedDate, currentTaskId);
		if (currentTask == null) {
               projectClient.setNormalCursor();
				dispose();
				setVisible(false);
				return;
			}
		}
		// Must come before disableFunctions and updateForm, which use the widgets that createGUI
		// builds and the combos that fillChoices fills.
		if (!initDialog()) {
			projectClient.setNormalCursor();
			dispose();
			setVisible(false);
			return;
		}
   	disableFunctions();

		if (!updateForm()) {
			projectClient.setNormalCursor();
			dispose();
			setVisible(false);
			return;
		}

      // Selecting this radio deselects taskTypeRadio in their shared ButtonGroup. That fires
      // taskTypeRadio's item listener, which runs activateVisibleTemplate.
      if (bAddNewTask && getInitialTaskType() == null && currentTask.isTemplate()) {
         newTaskTypeRadio.setSelected(true);
      }

      String newTitle;
      if (bAddNewTask) {
         if (currentTask.isTask()) {
            // A new object's title shows the id already held by currentTask, taken from the copied
            // template or from the new Task.
            newTitle=translate("id_new_task")+"   "+translate("id_id")+": "+currentTask.id;
         } else {
            newTitle=translate("id_new_template")+"   "+translate("id_id")+": "+currentTask.id;
         }
      } else if (updatedDate != null) {
		   // Converts the snapshot's SQL datetime into the localized datetime format for the
		   // title.
		   String localDateString=PEUtil.convertDate(updatedDate, simpleSqlDateTime, simpleDateTime);
         newTitle=translate("id_history_task")+"   "+translate("id_id")+": "+currentTask.id+"   "+translate("id_last_updated")+": "+localDateString;
      } else {
         // For a normal edit the title reads kind, id and, if the task was delivered, the
         // recipient. For example, id 42 delivered to a unit named Sales gives "Task  ID: 42
         // Delivered to: Sales" in translated words.
         String deliveredToText="";
         if (!currentTask.deliveredTo.equals("")) {
            Unit deliveredToUnit=unitTree.findUnit(currentTask.deliveredTo);
            String deliveredToName="";
            // An id that is no longer in the unit tree still shows the delivered-to label, with an
            // empty name.
            if (deliveredToUnit != null) deliveredToName=deliveredToUnit.name;
            deliveredToText="  "+translate("id_delivered_to")+": "+deliveredToName;
         }

         String taskOrTemplate;
         if (currentTask.objectType==Task.OBJECT_TYPE_TASK || currentTask.objectType==Task.OBJECT_TYPE_FOLDER) {
            taskOrTemplate=translate("id_task");
         } else {
            taskOrTemplate=translate("id_task_template");
         }
         newTitle=taskOrTemplate;
         newTitle=newTitle+"  "+translate("id_id")+": "+currentTask.id;
         newTitle=newTitle+deliveredToText;
         // Only in normal edit mode does the main window's tree open the node of this task.
         projectClient.expandTreeNode(currentTask.id);
      }
      setTitle(newTitle);

      if (assignPersonalTask) {
         // The placeholder User carries the special ASSIGNED_TO_SAME_AS_ASSIGNED_BY id, which
         // getUnitList later saves like any other unit id.
         User u=new User(Task.ASSIGNED_TO_SAME_AS_ASSIGNED_BY, translate("id_same_as_assigned_by"));
         assignedTo.addElement(u);
      }

      projectClient.setNormalCursor();
		setVisible(true);
	}

   /**
    * Enables the toolbar buttons for the dialog's mode: a new object can be saved but has no
    * parent or history yet; a history snapshot can only browse history; a normal edit can save, go
    * to its parent if one exists and open history if any was found.
    */
   private void disableFunctions() {
      if (bAddNewTask) {
         saveButton.setEnabled(true);
         saveArrowButton.setEnabled(true);
         parentButton.setEnabled(false);
         historyButton.setEnabled(false);
      } else if (updatedDate != null) {
         saveButton.setEnabled(false);
         saveArrowButton.setEnabled(false);
         parentButton.setEnabled(false);
         historyButton.setEnabled(true);
      } else {
         saveButton.setEnabled(true);
         saveArrowButton.setEnabled(true);
         parentButton.setEnabled(getParentTaskId() != null);
         historyButton.setEnabled(historyListInstances != null && historyListInstances.size() > 0);
      }

      // The status codes 0, 1 and 2 decide which date fields can be edited: none for not started,
      // the start date once started, and both once completed. itemStateChanged applies the same
      // rules when the status changes. The null checks cover date fields that are not shown.
      if (currentTask != null) {
         switch (currentTask.status) {
            case 0:
               if (startedDate != null && calendarButton1 != null) {
                  startedDate.setEditable(false);
                  calendarButton1.setEnabled(false);
               }
               if (completedDate != null && calendarButton2 != null) {
                  completedDate.setEditable(false);
                  calendarButton2.setEnabled(false);
               }
               break;
            case 1:
               if (startedDate != null && calendarButton1 != null) {
                  startedDate.setEditable(true);
                  calendarButton1.setEnabled(true);
               }
               if (completedDate != null && calendarButton2 != null) {
                  completedDate.setEditable(false);
                  calendarButton2.setEnabled(false);
               }
               break;
            case 2:
               if (startedDate != null && calendarButton1 != null) {
                  startedDate.setEditable(true);
                  calendarButton1.setEnabled(true);
               }
               if (completedDate != null && calendarButton2 != null) {
                  completedDate.setEditable(true);
                  calendarButton2.setEnabled(true);
               }
               break;
         }
      }

      activateVisibleTemplate();
      // The server keeps one timed task per user. Start is offered unless this task is the timed
      // one, and reset is offered whenever any task is timed, meaning the returned id is not
      // empty.
      String taskTimerId=projectClient.client.callService("getCurrentTaskId");
      if (!projectClient.responseOk(taskTimerId)) {
         errorLog(translate("id_err_service_failed"),taskTimerId);
      }
      startTaskTimerButton.setEnabled(!taskTimerId.equals(currentTask.id));
      resetTaskTimerButton.setEnabled(!taskTimerId.equals(""));
   }

	/**
	 * Centres the dialog over the main window but keeps it at least 10 pixels from the top and
	 * left edges. For example, a main window at x=0 and 800 pixels wide gives (800-860)/2 = -30,
	 * which becomes 10.
	 */
	private boolean initDialog() {
		setSize(WIDTH, HEIGHT);
		Rectangle r=projectClient.getBounds();
		int x=r.x+(r.width-getSize().width)/2;
		int y=r.y+(r.height-getSize().height)/2;
		if (x<10) x=10;
		if (y<10) y=10;
		setLocation(x,y);
		setResizable(false);
		addWindowListener(new WindowEventHandler());
		createGUI();
      // fillChoices fails only when no unit tree is loaded; that aborts showDialog.
      if (!fillChoices()) return false;
		return true;
	}


  /**
   * Turns the selected repeat radio into the stored mode 0..3 in the order off, after completion,
   * interval and if. With no radio selected the mode is 0.
   */
  private int getRepeatMode() {
    if (offRadioButton.isSelected()) return 0;
    if (afterRadioButton.isSelected()) return 1;
    if (intervalRadioButton.isSelected()) return 2;
    if (ifRadioButton.isSelected()) return 3;
    return 0;
  }
  /**
   * The inverse of getRepeatMode; any value outside 0..3 selects off.
   */
  private void setRepeatMode(int repeatMode) {
    switch (repeatMode){
    case 0: offRadioButton.setSelected(true); break;
    case 1: afterRadioButton.setSelected(true); break;
    case 2: intervalRadioButton.setSelected(true); break;
    case 3: ifRadioButton.setSelected(true); break;
    default: offRadioButton.setSelected(true);
    }
  }
   /**
    * Sends the edited task through updateTask under the current id. A "-49" response shows
    * currentTask's invalidMessage; any other failure shows the generic service error.
    */
   private boolean saveData() {

      Task t=form2Task(currentTask.id);
      XMLString xml=t.toXML(false);

      String response=projectClient.client.callService("updateTask",xml.getCurrentXML());

      if (!projectClient.responseOk(response)) {
         if ("-49".equals(response)) {
            errorLog(currentTask.invalidMessage, null);
         } else {
            errorLog(translate("id_err_service_failed"), response);
         }
         return false;
      }
      return true;
   }

   /**
    * Inserts the form's task under the parent id held in currentTaskId. On success it records an
    * undo step that calls deleteTask with the new task's id.
    */
   private boolean insertData() {
      Task t=form2Task(currentTask.id);
      XMLString xml=t.toXML(false);
      String response=projectClient.client.callService("insertTask", currentTaskId, xml.toString());
      if (!projectClient.responseOk(response)) {
         if ("-49".equals(response)) {
            errorLog(currentTask.invalidMessage, null);
         } else {
            errorLog(translate("id_err_service_failed"),response);
         }
         return false;
      }
      projectClient.addUndoOperation(projectClient.translate("id_undo_insert"), "deleteTask", t.id, null);
      return true;
   }

   /**
    * Builds a Task from the widgets. A field whose widget was not created keeps the value from
    * currentTask, so hiding a field never erases its stored value. A custom field is read only
    * while it is visible; otherwise the stored value is kept.
    */
   private Task form2Task(String taskId) {

      Task t;
      if (taskId == null) {
         t=new Task();
      } else {
         t=new Task(taskId);
      }
      t.title = getTextField(title,currentTask.title);
      t.goalDescr = getTextArea(goalDescr,currentTask.goalDescr);
      t.assignedBy = getUnitList(assignedBy,currentTask.assignedBy);
      t.assignedTo = getUnitList(assignedTo,currentTask.assignedTo);
      t.status = getComboIndex(status, currentTask.status);
      t.priority = getComboValue(priority, currentTask.priority);
      t.startedDate = getDateField(startedDate,currentTask.startedDate);
      t.completedDate = getDateField(completedDate,currentTask.completedDate);
      t.dueDate = getDateField(expirationDate,currentTask.dueDate);
      t.resultDescr = getTextArea(resultDescr,currentTask.resultDescr);
      // Work values go through their string form so the text field and the stored value share one
      // parser. When the field is missing, the stored double is formatted and read back.
      t.workLeft = PEUtil.string2Double(getTextField(workLeft,PEUtil.double2String(currentTask.workLeft)));
      t.workDone = PEUtil.string2Double(getTextField(workDone,PEUtil.double2String(currentTask.workDone)));
      t.consult = getUnitList(consult,currentTask.consult);
      t.estStartedDate = getDateField(estStartedDate, currentTask.estStartedDate);
      t.estCompletedDate = getDateField(estCompletedDate, currentTask.estCompletedDate);
      t.custom0 = getTextField(custom[0],currentTask.custom0);
      t.custom1 = getTextField(custom[1],currentTask.custom1);
      t.custom2 = getTextField(custom[2],currentTask.custom2);
      t.custom3 = getTextField(custom[3],currentTask.custom3);
      t.custom4 = getTextField(custom[4],currentTask.custom4);
      t.custom5 = getTextField(custom[5],currentTask.custom5);
      t.custom6 = getTextField(custom[6],currentTask.custom6);
      t.custom7 = getTextField(custom[7],currentTask.custom7);
      t.custom8 = getTextField(custom[8],currentTask.custom8);
      t.custom9 = getTextField(custom[9],currentTask.custom9);
      t.custom10 = getTextField(custom[10],currentTask.custom10);
      t.custom11 = getTextField(custom[11],currentTask.custom11);
      t.custom12 = getTextField(custom[12],currentTask.custom12);
      t.custom13 = getTextField(custom[13],currentTask.custom13);
      t.custom14 = getTextField(custom[14],currentTask.custom14);
      t.custom15 = getTextField(custom[15],currentTask.custom15);
      t.custom16 = getTextField(custom[16],currentTask.custom16);
      t.custom17 = getTextField(custom[17],currentTask.custom17);
      t.custom18 = getTextField(custom[18],currentTask.custom18);
      t.custom19 = getTextField(custom[19],currentTask.custom19);
      t.custom20 = getTextField(custom[20],currentTask.custom20);
      t.custom21 = getTextField(custom[21],currentTask.custom21);
      t.custom22 = getTextField(custom[22],currentTask.custom22);
      t.custom23 = getTextField(custom[23],currentTask.custom23);
      t.custom24 = getTextField(custom[24],currentTask.custom24);
      t.custom25 = getTextField(custom[25],currentTask.custom25);
      t.custom26 = getTextField(custom[26],currentTask.custom26);
      t.custom27 = getTextField(custom[27],currentTask.custom27);
      t.custom28 = getTextField(custom[28],currentTask.custom28);
      t.custom29 = getTextField(custom[29],currentTask.custom29);
      t.isVisibleTemplate=isVisibleTemplate();
      // A visible template sets its own id as its task type, which makes it a type that other
      // tasks can pick. Only then are the sub-task types, custom metadata, visible fields and
      // validation rule saved; otherwise the type comes from the combo and the type name is
      // cleared.
      if (isVisibleTemplate()==1) {
         t.taskType=t.id;
         t.taskTypeName=getTextField(taskTypeName,currentTask.taskTypeName);
         // Semicolon-joined values, the same separator that fillChoices and createTaskPanels split
         // visibleFields by.
         t.defaultSubtask=subTaskTypeList.getItems(';');
         t.customMeta=PEUtil.createCustomMeta(custom);
         t.visibleFields=visibleFieldList.getItems(';');
         t.validExpression=getTextField(validExpression);
         t.invalidMessage=getTextField(invalidMessage);
      } else {
         t.taskType=getComboValue(taskType, currentTask.taskType);
         t.taskTypeName="";
      }
      t.serial = getCheckBoxValue(serialCheckBox,currentTask.serial);
      t.predecessors=predecessorList.getItems(';');
      t.deliveryDate = getDateField(deliveryDate,currentTask.deliveryDate);
      t.deliveryTime = getTimeField(deliveryTime,currentTask.deliveryTime);
      // The repeat, timer and auto-start widgets live on the delivery, repeat and advanced tabs,
      // which createGUI always builds, so these use the getters without a stored fallback.
      t.repeatMode = getRepeatMode();
      t.repeat = PEUtil.string2Int(getTextField(repeat));
      t.repeatEvery = PEUtil.string2Int(getTextField(repeatEvery));
      t.repeatInterval = getComboIndex(repeatInterval);
      t.repeatAfter = getComboIndex(repeatAfter);
      t.repeatExpression=getTextField(repeatExpression);
      t.deleteRepeatedTask=getCheckBoxValue(deleteRepeatedTask);
      t.visibleTo = getUnitList(visibleTo,currentTask.visibleTo);
      t.autoStart = getCheckBoxValue(autoStart);
      t.autoStartIf = getTextField(autoStartIf);
      t.autoCompleteIf = getTextField(autoCompleteIf);
      t.timerAction = getComboIndex(timerAction);
      t.timerNo = PEUtil.string2Int(getTextField(timerNo));
      t.timerInterval=getComboIndex(timerInterval);
      t.timerAfter = getComboIndex(timerAfter);
      // Attachments and links are saved together in one '|'-separated string.
      // addLinksAndAttachments splits them again by prefix, which is why both add paths refuse
      // text containing '|'.
      t.attachment = mergeLinksAndAttachments(attachments, webLinks);
      // onSave and onDelivery sit on the events tab, which createGUI adds only for template object
      // types. For other objects getTextArea receives null and gives an empty string.
      t.onSave = getTextArea(onSave);
      t.onDelivery = getTextArea(onDelivery);
      t.updatedDate = rememberUpdatedDate;
      t.baseline = rememberBaseline;
      // These are never edited as plain fields. The work detail strings may have been replaced by
      // the timesheet dialogs, which write straight into currentTask.
      if (currentTask != null) {
         t.objectType = currentTask.objectType;
         t.deliveredTo = currentTask.deliveredTo;
         t.deliveredToDate = currentTask.deliveredToDate;
         t.workDoneDetails = currentTask.workDoneDetails;
         t.workLeftDetails = currentTask.workLeftDetails;
      }
      return t;
   }

   /**
    * The inverse of form2Task: pushes each Task value into its widget. Every setter skips a null
    * widget or a null value, so fields that are not shown are left out. Always returns true.
    */
   private boolean task2Form(Task t) {
      setTextField(title, t.title);
      setTextArea(goalDescr, t.goalDescr);
      populateUnitJList(assignedBy,t.assignedBy,unitTree);
      populateUnitJList(createdBy,t.createdBy,unitTree);
      populateUnitJList(assignedTo,t.assignedTo,unitTree);
      setComboIndex(status, t.status);
      setComboValue(priority, t.priority);
      setDateField(startedDate, t.startedDate);
      setDateField(completedDate, t.completedDate);
      setDateField(expirationDate, t.dueDate);
      setTextArea(resultDescr, t.resultDescr);
      setTextField(workLeft, PEUtil.double2String(t.workLeft));
      setTextField(workDone, PEUtil.double2String(t.workDone));
      populateUnitJList(consult,t.consult,unitTree);
      setDateField(estStartedDate, t.estStartedDate);
      setDateField(estCompletedDate, t.estCompletedDate);
      setTextField(custom[0], t.custom0);
      setTextField(custom[1], t.custom1);
      setTextField(custom[2], t.custom2);
      setTextField(custom[3], t.custom3);
      setTextField(custom[4], t.custom4);
      setTextField(custom[5], t.custom5);
      setTextField(custom[6], t.custom6);
      setTextField(custom[7], t.custom7);
      setTextField(custom[8], t.custom8);
      setTextField(custom[9], t.custom9);
      setTextField(custom[10], t.custom10);
      setTextField(custom[11], t.custom11);
      setTextField(custom[12], t.custom12);
      setTextField(custom[13], t.custom13);
      setTextField(custom[14], t.custom14);
      setTextField(custom[15], t.custom15);
      setTextField(custom[16], t.custom16);
      setTextField(custom[17], t.custom17);
      setTextField(custom[18], t.custom18);
      setTextField(custom[19], t.custom19);
      setTextField(custom[20], t.custom20);
      setTextField(custom[21], t.custom21);
      setTextField(custom[22], t.custom22);
      setTextField(custom[23], t.custom23);
      setTextField(custom[24], t.custom24);
      setTextField(custom[25], t.custom25);
      setTextField(custom[26], t.custom26);
      setTextField(custom[27], t.custom27);
      setTextField(custom[28], t.custom28);
      setTextField(custom[29], t.custom29);
      setComboValue(taskType, t.taskType);
      setTextField(taskTypeName, t.taskTypeName);
      // Selecting a radio here fires taskTypeRadio's item listener, which runs
      // activateVisibleTemplate and sets which template widgets and tabs are enabled.
      setVisibleTemplate(t.isVisibleTemplate);
      setTextField(validExpression, t.validExpression);
      setTextField(invalidMessage, t.invalidMessage);
      setCheckBoxValue(serialCheckBox,t.serial);
      // Turns the stored semicolon list of predecessor ids into title and id items by looking each
      // id up in the full task tree.
      populateTasks(predecessorList, t.predecessors,';');

      setDateField(deliveryDate, t.deliveryDate);
      setTimeField(deliveryTime, t.deliveryTime);

      setRepeatMode(t.repeatMode);
      setTextField(repeat, PEUtil.int2String(t.repeat));
      setTextField(repeatEvery, PEUtil.int2String(t.repeatEvery));
      setComboIndex(repeatInterval, t.repeatInterval);
      setComboIndex(repeatAfter, t.repeatAfter);
      setTextField(repeatExpression, t.repeatExpression);
      setCheckBoxValue(deleteRepeatedTask, t.deleteRepeatedTask);

      populateUnitJList(visibleTo, t.visibleTo, unitTree);
      setCheckBoxValue(autoStart, t.autoStart);
      setTextField(autoStartIf, t.autoStartIf);
      setTextField(autoCompleteIf, t.autoCompleteIf);
      setComboIndex(timerAction, t.timerAction);
      setTextField(timerNo, PEUtil.int2String(t.timerNo));
      setComboIndex(timerInterval, t.timerInterval);
      setComboIndex(timerAfter, t.timerAfter);
      if (attachments != null && webLinks != null) {
         addLinksAndAttachments(attachments, webLinks, t.attachment, '|');
      }
      setTextArea(onSave, t.onSave);
      setTextArea(onDelivery, t.onDelivery);
      // Kept aside so form2Task can send these values back unchanged.
      rememberUpdatedDate=t.updatedDate;
      rememberBaseline = t.baseline;
      return true;
   }

   
	 /**
	  * A null updatedDate fetches the live task with getTask; otherwise getHistoryTask fetches the
	  * snapshot for that id and SQL datetime. On failure it reports the error and returns null.
	  */
	 private Task getTask(String updatedDate, String taskId) {
      String response;
      if (updatedDate == null) {
		   response=projectClient.client.callService("getTask", taskId);
      } else {
		   response=projectClient.client.callService("getHistoryTask", taskId, updatedDate);
      }
		if (!projectClient.responseOk(response)) {
			errorLog(translate("id_err_service_failed"),response);
         return null;
      }   
		return new Task(response, false);
   }   



   /**
    * Always returns true, so the failure branch in showDialog depends only on initDialog.
    */
   private boolean updateForm() {
      task2Form(currentTask);
      return true;
   }

	/**
	 * Fills every combo, list and popup menu that needs server data or translated labels. It
	 * returns false only when the unit tree is missing.
	 */
	private boolean fillChoices() {
		unitTree=projectClient.unitTree;
		if (unitTree==null) return false;
      if (priority != null) {
         fillJComboBox(priority, projectClient.priorityVector);
      }
		String parentId;
   	// In add mode the given id is already the parent. For an existing task the parent is asked for
   	// from the server, and may be null.
   	if (bAddNewTask) {
			parentId=currentTaskId;
      } else {
      	parentId=getParentTaskId();
      }

      // Reads the task_types table's id and type_descr into OptionItems. The same vector later
      // fills the sub-task type combo, so the server is not asked twice.
      Vector taskTypesVector=fillJComboBox("getTaskTypes", taskType, "task_types", "type_descr");
      // This local refers to the same vector that createHistoryPopupMenu stores in the field;
      // fillChangeList reads it below.
      Vector historyActionValues=createHistoryPopupMenu(parentId);
      createNewTaskPopupMenu(parentId);
      creatSavePopupMenu();      

      // The sub-task widgets exist only on the template tab, which createGUI builds for the
      // template object types alone.
      if (currentTask.objectType == Task.OBJECT_TYPE_TEMPLATE_TASK || currentTask.objectType == Task.OBJECT_TYPE_TEMPLATE_FOLDER) {
         fillJComboBox(addSubTaskTypeCombo, taskTypesVector);
		   fillJList("getSubTaskTypes", currentTask.taskType, subTaskTypeList, "task_types", "type_descr");    
      }

      if (status != null) {
         // The combo's three entries match the stored status codes by index (0 not started, 1
         // started, 2 completed), and the renderer draws the matching coloured icon.
         ImageIcon[] statusIcons=new ImageIcon[3];
         statusIcons[0]=new ImageIcon("icons/red.gif");
         statusIcons[1]=new ImageIcon("icons/yellow.gif");
         statusIcons[2]=new ImageIcon("icons/green.gif");
         String[] statusTexts=new String[3];
         statusTexts[0]=translate("id_not_started");
         statusTexts[1]=translate("id_started");
         statusTexts[2]=translate("id_completed");
         for (int i=0; i<statusTexts.length; i++) {
            status.addItem(statusTexts[i]);
         }
         IconListCellRenderer statusListRenderer=new IconListCellRenderer(statusTexts, statusIcons);
         status.setRenderer(statusListRenderer);
      }

      if (repeatInterval != null) {
         // Saved as the selected index, so the order days, weeks, months, years must stay fixed.
         String[] texts=new String[4];
         texts[0]=translate("id_days");
         texts[1]=translate("id_weeks");
         texts[2]=translate("id_months");
         texts[3]=translate("id_years");
         for (int i=0; i<texts.length; i++) {
            repeatInterval.addItem(texts[i]);
         }
      }

      if (repeatAfter != null) {
         // Stored by index as well: 0 creation, 1 delivery, 2 start, 3 completion.
         repeatAfter.addItem(translate("id_creation"));
         repeatAfter.addItem(translate("id_delivery"));
         repeatAfter.addItem(translate("id_start")); 
         repeatAfter.addItem(translate("id_completion"));
      }

      if (timerAction != null) {
         // Stored by index: 0 none, 1 start task, 2 complete task.
         String[] texts=new String[3];
         texts[0]=translate("id_no_action");
         texts[1]=translate("id_start_task");
         texts[2]=translate("id_complete_task");
         for (int i=0; i<texts.length; i++) {
            timerAction.addItem(texts[i]);
         }
      }

      if (timerInterval != null) {
         String[] texts=new String[4];
         texts[0]=translate("id_days");
         texts[1]=translate("id_weeks");
         texts[2]=translate("id_months");
         texts[3]=translate("id_years");
         for (int i=0; i<texts.length; i++) {
            timerInterval.addItem(texts[i]);
         }
      }

      if (timerAfter != null) {
         // Indexes 3 to 5 refer to events of the parent task; the stored value is the index.
         String[] texts=new String[6];
         texts[0]=translate("id_creation");
         texts[1]=translate("id_delivery");
         texts[2]=translate("id_start"); 
         texts[3]=translate("id_parent_creation");
         texts[4]=translate("id_parent_delivery");
         texts[5]=translate("id_parent_start");
         for (int i=0; i<texts.length; i++) {
            timerAfter.addItem(texts[i]);
         }
      }

      if (addVisibleFieldCombo != null) {
         addVisibleFields(addVisibleFieldCombo);
      }

      if (visibleFieldList != null) {
         // Entries whose attribute id is unknown, or whose translation is null, are skipped, so
         // the list shows only fields this client can name.
         Vector fields=PEUtil.splitString(currentTask.visibleFields,';');
         for (int i=0; i<fields.size(); i++) {
            String field=(String)fields.elementAt(i);
            String attributeId=Task.getAttributeId(field);
            if (attributeId != null) {
               String name=translate(attributeId);
               if (name != null) {
                  OptionItem item=new OptionItem(name, field);
                  visibleFieldList.addItem(item);
               }
            }
         }
      }

      // The change list compares against history, so it is filled only for the live copy of an
      // existing task.
      if (!bAddNewTask && updatedDate == null) {
         fillChangeList(historyActionValues);
      }

      return true;
   }

   /**
    * Checks dates, times, custom fields, the title, a new task type's name and the numeric fields
    * in that order, and stops at the first error with a message. Only after every check passes
    * does it insert or update; it returns whether that worked.
    */
   private boolean saveTask() {
      if (!verifyAllDateStrings()) {
         projectClient.errorLog(translate("id_err_use_form"));
         return false;
      }
      if (!verifyAllTimeStrings()) {
         projectClient.errorLog(translate("id_err_use_time_form"));
         return false;
      }
      String customError=verifyAllCustomFields(); 
      // "0" means valid. Any other code becomes part of a translation key, so a code x shows the
      // text of "id_err_x".
      if (!"0".equals(customError)) {
         projectClient.errorLog(translate("id_err_"+customError));
         return false;
      }

      if (title != null && "".equals(title.getText().trim())) {
         projectClient.errorLog(translate("id_err_title_blank"));
         return false;
      }
      // A template that defines a new task type must have a name for that type.
      if ((currentTask.objectType == Task.OBJECT_TYPE_TEMPLATE_TASK || currentTask.objectType == Task.OBJECT_TYPE_TEMPLATE_FOLDER) && isVisibleTemplate()==1 && (taskTypeName != null && "".equals(taskTypeName.getText()))) {
         projectClient.errorLog(translate("id_err_task_type_name_blank"));
         return false;
      }
      if (workLeft != null && isFloatOutOfRange(workLeft)) {
         projectClient.errorLog(translate("id_err_float_value"));
         return false;
      }
      if (workDone != null && isFloatOutOfRange(workDone)) {
         projectClient.errorLog(translate("id_err_float_value"));
         return false;
      }
      if (repeatEvery != null && isOutOfRange(repeatEvery)) {
         projectClient.errorLog(translate("id_err_int_value"));
         return false;
      }
      if (repeat != null && isOutOfRange(repeat)) {
         projectClient.errorLog(translate("id_err_int_value"));
         return false;
      }
      if (timerNo != null && isOutOfRange(timerNo)) {
         projectClient.errorLog(translate("id_err_int_value"));
         return false;
      }

      if (bAddNewTask) {
        if (!insertData()) return false;
        // The task now exists on the server, so later saves in this dialog go through updateTask.
        bAddNewTask=false;
      } else {
        if (!saveData()) return false;
      }
      return true;
   }

   /**
    * Builds the history popup with one item per history_list entry, labelled with its localized
    * updated date. Each value is a KeyValue of the snapshot id and that localized date. On service
    * failure both the popup and the returned vector are empty.
    */
   public Vector createHistoryPopupMenu(String parentId) {
      XMLContainer historyListContainer=new XMLContainer();
      taskHistoryListContainer=new XMLContainer();
      historyActionItems=new Vector();
      historyActionValues=new Vector();
      String response=projectClient.client.callService("getTaskHistoryList", currentTask.id);
		if (!projectClient.responseOk(response)) {
			projectClient.errorLog(translate("id_err_service_failed"),response);
         historyPopup = new JPopupMenu("");
         return historyActionValues;
      } else {
       taskHistoryListContainer.addXMLString(response);
       historyListInstances=taskHistoryListContainer.getInstanceComponents("history_list");

       historyPopup = new JPopupMenu("");
       for (int pos=0; pos<historyListInstances.size(); pos++) {
         String historyListPath=(String)historyListInstances.elementAt(pos);
         Vector historyInstances=taskHistoryListContainer.getInstanceComponents(historyListPath);
         // The first component of each history entry is read as the task record holding the id and
         // updated_date.
         String taskPath=(String)historyInstances.elementAt(0);
         String id=taskHistoryListContainer.getAttribute(taskPath+".id");
         String date=taskHistoryListContainer.getAttribute(taskPath+".updated_date");
         String localDate=PEUtil.convertDate(date, simpleSqlDateTime, simpleDateTime);
         JMenuItem historyActionItem = new JMenuItem(localDate);
         historyActionItem.addActionListener(this);
         historyPopup.add(historyActionItem);
         historyActionItems.add(historyActionItem);
         historyActionValues.add(new KeyValue(id,localDate));
       }
       if (historyListInstances.size()==0) {
         // Without any history there is nothing to pick, so the history button is turned off.
         historyButton.setEnabled(false);
      }
   }
   return historyActionValues;
}
   /**
    * Fills the new-task popup with one sibling item per sub-task type of the parent's type, then
    * one child item per sub-task type of this task's type. Both groups share siblingTaskPopup.
    */
   public void createNewTaskPopupMenu(String parentId) {
      siblingTaskPopup = new JPopupMenu("");
      siblingTaskActionItems=new Vector();
      siblingTaskActionValues=new Vector();
      if (parentId == null) {
         addSiblingTaskButton.setEnabled(false);
      } else {
         Task parentTask=getTask(null, parentId);
         if (parentTask != null) {
          // Passing a null combo makes fillJComboBox only return the option list. A failed call
          // gives null, which is replaced by an empty vector.
          Vector taskTypesVector=fillJComboBox("getSubTaskTypes", parentTask.taskType, null, "task_types", "type_descr");
          if (taskTypesVector == null) taskTypesVector=new Vector();
          for (int i=0; i < taskTypesVector.size(); i++) {              
            OptionItem o=(OptionItem)taskTypesVector.elementAt(i);
            JMenuItem siblingActionItem = new JMenuItem(translate("id_sibling")+": "+o.getVisibleText());
            siblingActionItem.addActionListener(this);
            siblingTaskPopup.add(siblingActionItem);
            siblingTaskActionItems.add(siblingActionItem);
            siblingTaskActionValues.add(new KeyValue((String)o.getValue(),o.getVisibleText()));
          }
          // Whether the button stays enabled depends on the sibling entries alone; child items are
          // still added below.
          if (taskTypesVector.size()==0) {
            addSiblingTaskButton.setEnabled(false);
       }
         } else {
          addSiblingTaskButton.setEnabled(false);
       }
   }

      Vector taskTypesVector=fillJComboBox("getSubTaskTypes", currentTask.taskType, null, "task_types", "type_descr");
      if (taskTypesVector == null) taskTypesVector=new Vector();
      childTaskActionItems=new Vector();
      childTaskActionValues=new Vector();
      for (int i=0; i < taskTypesVector.size(); i++) {              
         OptionItem o=(OptionItem)taskTypesVector.elementAt(i);
         JMenuItem childActionItem = new JMenuItem(translate("id_child")+": "+o.getVisibleText());
         childActionItem.addActionListener(this);
         siblingTaskPopup.add(childActionItem);
         childTaskActionItems.add(childActionItem);
         childTaskActionValues.add(new KeyValue((String)o.getValue(),o.getVisibleText()));         
      }
   }

   /**
    * Builds the save popup. Its first item saves without any transition, and one item follows for
    * each action returned by getActions as a comma-separated list. If that call fails or returns
    * blank, only the plain item exists and transitionActionItems stays null.
    */
   public void creatSavePopupMenu() { 
      savePopup = new JPopupMenu("");
      noActionItem = new JMenuItem(translate("id_no_action"));
      noActionItem.addActionListener(this);
      savePopup.add(noActionItem);

      String actions=projectClient.client.callService("getActions",currentTask.id);
		if (!projectClient.responseOk(actions) || "".equals(actions.trim())) {
         return;
		}

      transitionActionItems=new Vector();
      transitionActionValues=new Vector();
   	Vector actionsVector=PEUtil.splitString(actions,',');
       	   for (int i=0; i<actionsVector.size(); i++) {
            String action=(String)actionsVector.elementAt(i);
            JMenuItem actionItem = new JMenuItem(translate(action));
            actionItem.addActionListener(this);
            savePopup.add(actionItem);
            transitionActionItems.add(actionItem);
            // Each value pairs this task's id with the raw action name, which executeAction
            // receives after the save.
            transitionActionValues.add(new KeyValue(currentTask.id,action));
          }
   }

   /**
    * Handles every button, menu item and keyboard command. The checks run in sequence rather than
    * as an else chain, and several branches return early after an error or a finished action.
    */
   public void actionPerformed(ActionEvent e) {

      String actionCommand=e.getActionCommand();
      Object src = e.getSource();
      if (src == saveArrowButton) {
         int xc=saveButton.getX();
         int yc=saveButton.getY();
         int height=(int)saveButton.getSize().getHeight();
         int left=getInsets().left;
         int top=getInsets().top;
         // The button's position is relative to the toolbar at the top of the content pane. Adding
         // the dialog's insets places the popup just under the button.
         savePopup.show(this, xc+left, yc+height+top);
      }

      if (src == historyButton) {
         int xc=historyButton.getX();
         int yc=historyButton.getY();
         int height=(int)historyButton.getSize().getHeight();
         int left=getInsets().left;
         int top=getInsets().top;
         historyPopup.show(this, xc+left, yc+height+top);
      }

      if (src == addSiblingTaskButton) {
         int xc=addSiblingTaskButton.getX();
         int yc=addSiblingTaskButton.getY();
         int height=(int)addSiblingTaskButton.getSize().getHeight();
         int left=getInsets().left;
         int top=getInsets().top;
         siblingTaskPopup.show(this, xc+left, yc+height+top);
      }

      if (src == resetTaskTimerButton) {
         // Clears the timed task both on the cached User and on the server. The buttons change
         // only after the server accepts.
         User user=this.unitTree.findUser(projectClient.client.getCurrentUserId());
         if (user != null) { 
            user.currentTaskId="";
            String response=projectClient.client.callService("setCurrentTaskId", "");
		      if (!projectClient.responseOk(response)) {
               errorLog(translate("id_err_service_failed"),response);
            } else {
               startTaskTimerButton.setEnabled(true);
               resetTaskTimerButton.setEnabled(false);
            }
         }
      }

      if (src == startTaskTimerButton) {
         // Makes this task the user's timed task, locally and on the server; the buttons flip only
         // on success.
         User user=this.unitTree.findUser(projectClient.client.getCurrentUserId());
         if (user != null) { 
            user.currentTaskId=currentTask.id;
            String response=projectClient.client.callService("setCurrentTaskId", currentTask.id);
		      if (!projectClient.responseOk(response)) {
               errorLog(translate("id_err_service_failed"),response);
            } else {
               startTaskTimerButton.setEnabled(false);
               resetTaskTimerButton.setEnabled(true);
            }
         }
      }

      // A transition saves the form first and runs executeAction only if that save worked. Once
      // the action succeeds, the main window refresh is queued with invokeLater and the dialog
      // closes.
      if (transitionActionItems != null) {
         for (int i=0; i<transitionActionItems.size(); i++) {
            JMenuItem item = (JMenuItem)transitionActionItems.elementAt(i); 
            if (src==item) {
               if (!saveTask()) return;
               KeyValue action=(KeyValue)transitionActionValues.elementAt(i);
               String response=projectClient.client.callService("executeAction", action.getKey(), action.getValue());
		         if (!projectClient.responseOk(response)) {
	                  projectClient.errorLog(translate("id_err_service_failed"),response);
                } else {
                  SwingUtilities.invokeLater(new Runnable() {
                     public void run() {
                           projectClient.taskUpdated(); 
                  }
                });
                	dispose();
		            setVisible(false);
   	        }
               return;
            }
         }         
      }

      // These vectors are always built in fillChoices, so no null check is needed. A sibling item
      // creates the new task under this task's parent, using the chosen type as its template.
      for (int i=0; i<siblingTaskActionItems.size(); i++) {
         JMenuItem item = (JMenuItem)siblingTaskActionItems.elementAt(i); 
         if (src==item) {
            KeyValue value=(KeyValue)siblingTaskActionValues.elementAt(i);
            addNewTask(value.getKey(),false);
         }
      }

      for (int i=0; i<childTaskActionItems.size(); i++) {
         JMenuItem item = (JMenuItem)childTaskActionItems.elementAt(i); 
         if (src==item) {
            KeyValue value=(KeyValue)childTaskActionValues.elementAt(i);
            addNewTask(value.getKey(),true);
         }
      }

      // Opens the chosen snapshot in a new dialog. The menu stored the localized date, so it is
      // converted back to the SQL datetime that getHistoryTask expects.
      for (int i=0; i<historyActionItems.size(); i++) {
         JMenuItem item = (JMenuItem)historyActionItems.elementAt(i); 
         if (src==item) {
            KeyValue value=(KeyValue)historyActionValues.elementAt(i);
            String sqlUpdatedDate=PEUtil.convertDate(value.getValue(), simpleDateTime, simpleSqlDateTime); 
            TaskDialog taskDialog=new TaskDialog(projectClient, value.getKey(), -1, sqlUpdatedDate);
            taskDialog.showDialog();
         }
      }
		// Save can come from the button, the no-action popup item or Ctrl+S. The enabled check
		// stops every route when saving is off, as it is for history snapshots.
		if ((src == saveButton || src == noActionItem || "Save".equals(actionCommand)) && saveButton.isEnabled()) {
			String currentDateString=simpleDate.format(new Date());
         if (!saveTask()) return;
         SwingUtilities.invokeLater(new Runnable() {
           public void run() {
            projectClient.taskUpdated(); 
         }
			});
		   dispose();
			setVisible(false);
		}

		// Escape sends the "Cancel" command from the root-pane key binding, so it closes like the
		// button.
		if (src == cancelButton || "Cancel".equals(actionCommand)) {
         dispose();
			setVisible(false);
		}

      if (src == parentButton) {
         String parentId=getParentTaskId();
         if (parentId != null) { 
            TaskDialog taskDialog=new TaskDialog(projectClient, parentId, -1, null);
            taskDialog.showDialog();
         } 
      }

		// Every calendar button opens the same picker and puts the picked date into its own field.
		// setDateField treats the picked value as a yyyy-MM-dd string.
		if (src == calendarButton1 || src == calendarButton2 || src == calendarButton3 || src == calendarButton4 || src == calendarButton5 || src == calendarButton6) {
			CalendarDialog calendarDialog=new CalendarDialog(projectClient, this);
			calendarDialog.showDialog();
			String date = calendarDialog.getSelectedDate();
			if (date != null) {
				if (src == calendarButton1) {
               setDateField(startedDate, date);
            }
				if (src == calendarButton2) {
               setDateField(completedDate, date);
            }
				if (src == calendarButton3) {
               setDateField(deliveryDate, date);
            }
				if (src == calendarButton4) {
               setDateField(expirationDate, date);
            }
				if (src == calendarButton5) {
               setDateField(estCompletedDate, date);
            }
				if (src == calendarButton6) {
               setDateField(estStartedDate, date);
            }
            
         }
		}

		// A unit picked in the tree dialog is appended; cancelling leaves the list unchanged.
		if (src == addUserButton) {
			UnitTree unitTree=new UnitTree(projectClient, this);
			unitTree.showDialog();
			Unit selectedUnit=unitTree.getSelectedUnit();
			if (selectedUnit != null) {
            assignedTo.addElement(selectedUnit);
         }
		}

		// Removes every selected entry. The Delete key on the list sends the same command through
		// its key binding.
		if (src==deleteUserButton || "DeleteAssignedTo".equals(actionCommand)) {
			DefaultListModel listModel=(DefaultListModel)assignedTo.getModel();
			Object[] o=assignedTo.getSelectedValues();
			for (int i=0; i<o.length; i++) {
				listModel.removeElement(o[i]);
         }
		}

		if (src == addUserButtonVisibleTo) {
			UnitTree unitTree=new UnitTree(projectClient, this);
			unitTree.showDialog();
			Unit selectedUnit=unitTree.getSelectedUnit();
			if (selectedUnit != null) {
            visibleTo.addElement(selectedUnit);
         }
		}

		if (src==deleteUserButtonVisibleTo || "DeleteVisibleTo".equals(actionCommand)) {
			DefaultListModel listModel=(DefaultListModel)visibleTo.getModel();
			Object[] o=visibleTo.getSelectedValues();
			for (int i=0; i<o.length; i++) {
				listModel.removeElement(o[i]);
         }
		}

		if (src == addUserButtonConsult) {
			UnitTree unitTree=new UnitTree(projectClient, this);
			unitTree.showDialog();
			Unit selectedUnit=unitTree.getSelectedUnit();
			if (selectedUnit != null) {
            consult.addElement(selectedUnit);
         }
		}

		if (src==deleteUserButtonConsult || "DeleteConsult".equals(actionCommand)) {
			DefaultListModel listModel=(DefaultListModel)consult.getModel();
			Object[] o=consult.getSelectedValues();
			for (int i=0; i<o.length; i++) {
				listModel.removeElement(o[i]);
         }
		}

		// Uploads the chosen file at once through addAttachment and lists its name only after the
		// upload works. lastPath is updated even when the chooser is cancelled.
		if (src == addAttachButton || src == addLargeAttachButton) {
		  JFileChooser fd=new JFileChooser();
        fd.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (lastPath != null) {
           fd.setCurrentDirectory(new File(lastPath));
        }
        fd.showOpenDialog(projectClient);
		  lastPath = fd.getCurrentDirectory().getAbsolutePath();
        File file = fd.getSelectedFile();
        if (file != null) {
			  String path = file.getPath();
			  if (path != null) {
              // '|' separates entries in the stored attachment string, so a path containing it is
              // refused.
              if (path.indexOf('|') != -1) {
                 projectClient.errorLog(translate("id_err_invalid_attachment"));
                 return;
              }
              if (addAttachment(file)) {
                 attachments.addItem(file.getName());
		        }
           }
		  }
		}

		if (src==deleteAttachButton || "DeleteAttachment".equals(actionCommand)) {
         attachments.removeSelectedItems();
		}

		// Downloads the attachment as a hex string and writes the decoded bytes to the chosen
		// file. Two hex characters make one byte, so 6 characters fill a 3-byte array.
		if (src == saveAttachButton) {
			String attach=(String)attachments.getSelectedItem();
			if (attach != null) {
		        JFileChooser fd=new JFileChooser();
				fd.setFileSelectionMode(JFileChooser.FILES_ONLY);				
				fd.setSelectedFile(new File(attach)); 
                if (fd.showSaveDialog(projectClient) != JFileChooser.APPROVE_OPTION) return;	
				File file = fd.getSelectedFile();
			if (file != null) {
				String path = file.getPath();
				if (path != null) {
					String attachment=getAttachment(currentTask.id, attach);
					// An empty result means getAttachment failed and has already reported the
					// error, so nothing is written.
					if (!"".equals(attachment)) {
						byte body[]=new byte[attachment.length()/2];
						PEUtil.fromHexString(attachment, body);
						if (!saveAttachment(path, body)) {
                  			projectClient.errorLog(translate("id_err_service_failed"),"-22");
						}
					}
				}
			}
		}
	}
		// Online, the file is opened in the browser through the server URL built by executeWeb,
		// with a session parameter. Offline, the local copy under the data root's
		// attachments/<task id>/ folder is passed to the configured browser command.
		if (src == viewAttachButton) {
			String attach=(String)attachments.getSelectedItem();
			if (attach != null) {
			   try {
               if (projectClient.client.isOnLine()) {
                  HTTPRequest request=new HTTPRequest();
                  request.addParameter("session", PEUtil.createSession(projectClient.client.getUserId(), projectClient.client.getPassword()));
                  String command="attachments/"+currentTask.id+"/"+attach+"?"+request.getCommandParamString();
                  executeWeb(command);
					} else {
                  String filename="attachments/"+currentTask.id+"/"+attach;
                  File file=new File(PEUtil.getDataRootPath()+filename);
                  String fullPath=file.getCanonicalPath();
                  Runtime r=Runtime.getRuntime();
                  r.exec(new String[] {projectClient.defaultWebBrowser, fullPath});
                  	}
               } catch (Exception ex) {
                  projectClient.errorLog(translate("id_err_service_failed"), ex.toString());
               }
			}
		}

		// Appends a separator line holding today's localized date and the user's unit name, so new
		// notes can be told apart. Nothing is added if the user is not in the unit tree.
		if (src == insertDelButton) {
         String currentDateString=simpleDate.format(new Date());
	   	Unit u=this.unitTree.findUnit(projectClient.client.getUserId());
		   if(u != null) {
			  goalDescr.append("\r\n--- "+currentDateString+", "+u.name+" ---\r\n");
   		}
		}

		if (src == insertResultDelButton) {
         String currentDateString=simpleDate.format(new Date());
	   	Unit u=this.unitTree.findUnit(projectClient.client.getUserId());
		   if(u != null) {
			  resultDescr.append("\r\n--- "+currentDateString+", "+u.name+" ---\r\n");
   		}
		}

      // Refuses a type whose value is already listed, so each sub-task type appears once.
      if (src == addSubTaskTypeButton) {
         OptionItem selectedOption=(OptionItem)addSubTaskTypeCombo.getSelectedItem();
         if (subTaskTypeList.isOptionValueInList((String)selectedOption.getValue())) {
            projectClient.errorLog(translate("id_err_item_exists"));
            return;
         }
         subTaskTypeList.addItem(selectedOption);
      }

		if (src==removeSubTaskTypeButton || "DeleteField".equals(actionCommand)) {
         subTaskTypeList.removeSelectedItems();
 		}

		if (src==moveSubTaskTypeUpButton) {
         subTaskTypeList.moveSelectedItemUp();
 		}

		if (src==moveSubTaskTypeDownButton) {
         subTaskTypeList.moveSelectedItemDown();
 		}

		// Only http: or https: links without '|' are accepted, with a case-insensitive test. The
		// scheme is stored lower-cased and the rest keeps its case, so "HTTPS:" turns into
		// "https:".
		if (src == addWebLinksButton || src == addLargeWebLinksButton) {
           TextInputDialog dialog=new TextInputDialog(projectClient, translate("id_add_web_link"), "http://");
           dialog.setLabel(translate("id_address"));
           dialog.showDialog();
           if (dialog.closeOk) {
        	   String path=dialog.getText();
	           String pathLower=path.toLowerCase();
              if ( (!pathLower.startsWith("http:") && !pathLower.startsWith("https:")) || path.indexOf('|') != -1) {
                 projectClient.errorLog(translate("id_err_invalid_link"));
                 return;
           } else {
               int schemeEnd=path.indexOf(':');
               webLinks.addItem(pathLower.substring(0, schemeEnd)+path.substring(schemeEnd));
           }
           }
		}

      // File links are stored relative to the configured link root. The first chosen file outside
      // that root ends the loop; files already added stay in the list.
      if (src == addFileLinksButton) {
         String linkRootPath=projectClient.getLinkRootPath();
         if (linkRootPath == null || "".equals(linkRootPath)) {
            projectClient.errorLog(translate("id_err_no_link_root_path"));
            return;
         }
		   JFileChooser fd=new JFileChooser();
        fd.setFileSelectionMode(JFileChooser.FILES_ONLY);
        File start=new File(linkRootPath);
        fd.setMultiSelectionEnabled(true);
        if (lastPath == null) {
           fd.setCurrentDirectory(start);
        } else {
           fd.setCurrentDirectory(new File(lastPath));
        }
        fd.showOpenDialog(projectClient);
		  lastPath = fd.getCurrentDirectory().getAbsolutePath();
        File[] files = fd.getSelectedFiles();
        for (int i=0; i<files.length; i++) {
           File file=files[i];
           if (file != null) {
			     String path = file.getPath();
               if (path != null) {
    		          String relativePath=PEUtil.getRelativeFilepath(linkRootPath, path);			              
                   if (relativePath == null) {
                      projectClient.errorLog(translate("id_err_not_relative"));
                      return;
                   }
                   webLinks.addItem(relativePath);
                }
            }
         }	
      }

      if (src==deleteWebLinksButton || "DeleteWebLink".equals(actionCommand)) {
         webLinks.removeSelectedItems();
      }

		// A link without an http or https scheme is a relative file link, so it is resolved
		// against the link root before the browser command opens it.
		if (src == viewWebLinksButton) {
		   String link=(String)webLinks.getSelectedItem();
		   if (link != null) {
			   try {
                  String filename=null;
                  if (!(link.startsWith("http:") || link.startsWith("https:"))) {
                     File fileLink=new File(projectClient.getLinkRootPath() ,link);
                     filename=fileLink.getAbsolutePath(); 
                  } else {
                     filename=link;
                  }
                  Runtime r=Runtime.getRuntime();
                  r.exec(new String[] {projectClient.defaultWebBrowser, filename});
					} catch (Exception ex) {
						projectClient.errorLog(translate("id_err_service_failed"), ex.toString());
					}
			}
		}

      if (src==addScreenshotButton) {
         if (addScreenshot()) {
            projectClient.errorLog(translate("id_screenshot_added"));
         }
      }

      // Adds the chosen field to the template's visible list, refusing duplicates. A custom field
      // first needs its properties set in CustomPropertiesDialog; if that dialog is cancelled, the
      // slot is cleared and the field is not added.
      if (src == addVisibleFieldButton) {
         OptionItem selectedOption=(OptionItem)addVisibleFieldCombo.getSelectedItem();
         if (visibleFieldList.isOptionValueInList((String)selectedOption.getValue())) {
            projectClient.errorLog(translate("id_err_item_exists"));
            return;
         }
         String fieldName=(String)selectedOption.getValue();
         // "custom" has six characters, so a length under 9 allows at most a two-digit suffix;
         // "custom12" has length 8 and becomes index 12.
         if (fieldName != null && fieldName.startsWith("custom") && fieldName.length()<9) {
				String customFieldNoStr=fieldName.substring(6);
				int customFieldNo=PEUtil.string2Int(customFieldNoStr);
            Vector customProperties=PEUtil.parseCustomMeta(currentTask.customMeta);
            // The slot is rebuilt with no parent container, so it only holds the properties and is
            // not placed on a panel until the dialog is rebuilt.
            custom[customFieldNo]=null;
            if (customFieldNo < customProperties.size()) {
               Properties customProperty=(Properties)customProperties.elementAt(customFieldNo);
               custom[customFieldNo]=createCustomField(null, customProperty, customFieldNo, 0, 0, 140, 230);
            }
            if (custom[customFieldNo]==null && currentTask.isTemplate()) {
               custom[customFieldNo]=createCustomField(null, null, customFieldNo, 0, 0, 140, 230);
            }
            CustomPropertiesDialog dialog=new CustomPropertiesDialog(projectClient, custom[customFieldNo].getProperties(), customFieldNo);
            dialog.refreshDialogTitle();
            dialog.showDialog();
            if (dialog.closeOk) {
               if (custom[customFieldNo] != null) {
                  custom[customFieldNo].setProperties(dialog.getCustomProperties());
                  visibleFieldList.addItem(selectedOption);
               }
            } else {
  		         custom[customFieldNo] = null;
            }
         } else {
            visibleFieldList.addItem(selectedOption);
         }
      }

		if (src==removeVisibleFieldButton || "DeleteVisibleField".equals(actionCommand)) {
         visibleFieldList.removeSelectedItems();
      }

		if (src==moveVisibleFieldUpButton) {
         visibleFieldList.moveSelectedItemUp();
 		}

		if (src==moveVisibleFieldDownButton) {
         visibleFieldList.moveSelectedItemDown();
 		}

      // Builds one condition in two steps: a field dialog that is told whether the expression is
      // still empty, then a value dialog for that field. PEUtil.addExpression then joins the
      // result onto the current text.
      if (src == addAutoStartExprButton) {
         SelectFieldDialog dialog=new SelectFieldDialog(projectClient, this, "".equals(autoStartIf.getText()));
         dialog.showDialog();
         if (dialog.closedOk()) {
            String logicalOperator=dialog.getLogicalOperator();
            String taskSpecifier=dialog.getTaskSpecifier();
            String field=dialog.getField();
            SelectFieldValueDialog fieldValueDialog=new SelectFieldValueDialog(projectClient, this, field);
            fieldValueDialog.showDialog();
            if (fieldValueDialog.closedOk()) {
               String comparisonOperator=fieldValueDialog.getComparisonOperator();
               String value=fieldValueDialog.getValue();
               String newExpression=PEUtil.addExpression(autoStartIf.getText(), logicalOperator, taskSpecifier, field, comparisonOperator, value);
               autoStartIf.setText(newExpression);
            }
         }
      }

      if (src == addAutoCompleteExprButton) {
         SelectFieldDialog dialog=new SelectFieldDialog(projectClient, this, "".equals(autoCompleteIf.getText()));
         dialog.showDialog();
         if (dialog.closedOk()) {
            String logicalOperator=dialog.getLogicalOperator();
            String taskSpecifier=dialog.getTaskSpecifier();
            String field=dialog.getField();
            SelectFieldValueDialog fieldValueDialog=new SelectFieldValueDialog(projectClient, this, field);
            fieldValueDialog.showDialog();
            if (fieldValueDialog.closedOk()) {
               String comparisonOperator=fieldValueDialog.getComparisonOperator();
               String value=fieldValueDialog.getValue();
               String newExpression=PEUtil.addExpression(autoCompleteIf.getText(), logicalOperator, taskSpecifier, field, comparisonOperator, value);
               autoCompleteIf.setText(newExpression);
            }
         }
      }

      // Each tag button inserts a reference to another task's field, chosen in SelectTagDialog,
      // into its text widget.
      if (src == addGoalTagButton) {
         SelectTagDialog dialog=new SelectTagDialog(projectClient, this);
         dialog.showDialog();
         if (dialog.closedOk()) {
            String action=dialog.getOnAction();
            String taskSpecifier=dialog.getTaskSpecifier();
            String field=dialog.getField();
            String newExpression=PEUtil.addTag(goalDescr, action, taskSpecifier, field);
            goalDescr.setText(newExpression);
         }
      }

      if (src == addResultTagButton) {
         SelectTagDialog dialog=new SelectTagDialog(projectClient, this);
         dialog.showDialog();
         if (dialog.closedOk()) {
            String action=dialog.getOnAction();
            String taskSpecifier=dialog.getTaskSpecifier();
            String field=dialog.getField();
            String newExpression=PEUtil.addTag(resultDescr, action, taskSpecifier, field);
            resultDescr.setText(newExpression);
         }
      }

      if (src == addTitleTagButton) {
         SelectTagDialog dialog=new SelectTagDialog(projectClient, this);
         dialog.showDialog();
         if (dialog.closedOk()) {
            String action=dialog.getOnAction();
            String taskSpecifier=dialog.getTaskSpecifier();
            String field=dialog.getField();
            String newExpression=PEUtil.addTag(title.getText(), action, taskSpecifier, field);
            title.setText(newExpression);
         }
      }

      if (src == addOnSaveTagButton) {
         SelectTagDialog dialog=new SelectTagDialog(projectClient, this);
         // With the action combo hidden, the tag is added with a null action.
         dialog.showActionCombo(false);
         dialog.showDialog();
         if (dialog.closedOk()) {
            String taskSpecifier=dialog.getTaskSpecifier();
            String field=dialog.getField();
            String newExpression=PEUtil.addTag(onSave, null, taskSpecifier, field);
            onSave.setText(newExpression);
         }
      }

      if (src == addOnDeliveryTagButton) {
         SelectTagDialog dialog=new SelectTagDialog(projectClient, this);
         dialog.showActionCombo(false);
         dialog.showDialog();
         if (dialog.closedOk()) {
            String taskSpecifier=dialog.getTaskSpecifier();
            String field=dialog.getField();
            String newExpression=PEUtil.addTag(onDelivery, null, taskSpecifier, field);
            onDelivery.setText(newExpression);
         }
      }

      // The chosen function text is inserted at the caret of the target area.
      if (src == addOnSaveFunctionButton) {
         SelectFunctionDialog dialog=new SelectFunctionDialog(projectClient, this);
         dialog.showDialog();
         if (dialog.closedOk()) {
            String function=dialog.getFunction();
            String newExpression=PEUtil.addToCaretPosition(onSave, function);
            onSave.setText(newExpression);
         }
      }

      if (src == addOnDeliveryFunctionButton) {
         SelectFunctionDialog dialog=new SelectFunctionDialog(projectClient, this);
         dialog.showDialog();
         if (dialog.closedOk()) {
            String function=dialog.getFunction();
            String newExpression=PEUtil.addToCaretPosition(onDelivery, function);
            onDelivery.setText(newExpression);
         }
      }

      if (src == addFunctionButton) {
         SelectFunctionDialog dialog=new SelectFunctionDialog(projectClient, this);
         dialog.showDialog();
         if (dialog.closedOk()) {
            String function=dialog.getFunction();
            String newExpression=PEUtil.addToCaretPosition(goalDescr, function);
            goalDescr.setText(newExpression);
         }
      }

      // This button exists only when the goal field is shown and the product version check in
      // addToTaskPanel passed.
      if (src == addTaskProcessorFunctionButton) {
         SelectTaskProcessorFunctionDialog dialog=new SelectTaskProcessorFunctionDialog(projectClient, this);
         dialog.showDialog();
         if (dialog.closedOk()) {
            String function=dialog.getFunction();
            String newExpression=PEUtil.addToCaretPosition(goalDescr, function);
            goalDescr.setText(newExpression);
         }
      }

      if (src==customFieldButton) {
			openSelectedCustomField(); 
      }

      if (src == addValidExpressionButton) {
         SelectFieldDialog dialog=new SelectFieldDialog(projectClient, this, "".equals(validExpression.getText()));
         dialog.showDialog();
         if (dialog.closedOk()) {
            String logicalOperator=dialog.getLogicalOperator();
            String taskSpecifier=dialog.getTaskSpecifier();
            String field=dialog.getField();
            SelectFieldValueDialog fieldValueDialog=new SelectFieldValueDialog(projectClient, this, field);
            fieldValueDialog.showDialog();
            if (fieldValueDialog.closedOk()) {
               String comparisonOperator=fieldValueDialog.getComparisonOperator();
               String value=fieldValueDialog.getValue();
               String newExpression=PEUtil.addExpression(validExpression.getText(), logicalOperator, taskSpecifier, field, comparisonOperator, value);
               validExpression.setText(newExpression);
            }
         }
      }

      if (src == addRepeatExpressionButton) {
         SelectFieldDialog dialog=new SelectFieldDialog(projectClient, this, "".equals(repeatExpression.getText()));
         dialog.showDialog();
         if (dialog.closedOk()) {
            String logicalOperator=dialog.getLogicalOperator();
            String taskSpecifier=dialog.getTaskSpecifier();
            String field=dialog.getField();
            SelectFieldValueDialog fieldValueDialog=new SelectFieldValueDialog(projectClient, this, field);
            fieldValueDialog.showDialog();
            if (fieldValueDialog.closedOk()) {
               String comparisonOperator=fieldValueDialog.getComparisonOperator();
               String value=fieldValueDialog.getValue();
               String newExpression=PEUtil.addExpression(repeatExpression.getText(), logicalOperator, taskSpecifier, field, comparisonOperator, value);
               repeatExpression.setText(newExpression);
            }
         }
      }

      // The timesheet keeps its detail rows on currentTask, which form2Task copies into the saved
      // task, and its total goes into the work-done field.
      if (src == workDoneButton) {
         TimesheetDialog dialog=new TimesheetDialog(projectClient, this);
         dialog.setWorkDoneDetails(currentTask.workDoneDetails);
         dialog.showDialog();
         if (dialog.isClosedOk()) {
            currentTask.workDoneDetails=dialog.getWorkDoneDetails();
            workDone.setText(PEUtil.double2String(dialog.getTotalWorkDone()));
         }
      }

      // Work left uses the same timesheet dialog, reading and writing the workLeftDetails rows
      // instead.
      if (src == workLeftButton) {
         TimesheetDialog dialog=new TimesheetDialog(projectClient, this);
         dialog.setWorkDoneDetails(currentTask.workLeftDetails);
         dialog.showDialog();
         if (dialog.isClosedOk()) {
            currentTask.workLeftDetails=dialog.getWorkDoneDetails();
            workLeft.setText(PEUtil.double2String(dialog.getTotalWorkDone()));
         }
      }

      if (src == addMessageButton) {
   	   projectClient.showInstantMessageDialog(currentTask.id, unitTree, false, this);
		}
  	        
     // Refuses a task that is already listed and refuses this task itself as its own predecessor.
     if (src == predecessorAddButton) { 
         TaskSelectionDialog dialog=new TaskSelectionDialog(projectClient, "0");
         dialog.showDialog();
         if (dialog.closedOk()) {
             OptionItem selectedOption=dialog.getSelectedOption();
            if (predecessorList.isOptionValueInList((String)selectedOption.getValue())) {
               projectClient.errorLog(translate("id_err_item_exists"));
               return;
            }
            if (currentTask.id.equals(selectedOption.getValue())) {
               projectClient.errorLog(translate("id_err_invalid_predecessor"));
               return;
            }
            predecessorList.addItem(selectedOption);
         }
     }

		if (src == predecessorRemoveButton || "RemovePredecessor".equals(actionCommand)) {
         predecessorList.removeSelectedItems();
 		}
  	}

   protected void executeWeb(String command) {
       String url="";
       Runtime r=Runtime.getRuntime();
      try {
	       if (projectClient.client.getSecurityMode()==0) {
             url+="http://";
          } else {
             url+="https://";
          }
          url+=projectClient.client.getServerAddress();
          url+=":";
          url+=projectClient.client.getServerPort();
          String domain=projectClient.client.getDomain().trim();
          if (!("".equals(domain))) {
             url+="/"+domain;
          }
          url+="/"+command;

          r.exec(new String[] {projectClient.defaultWebBrowser, url});
		} catch (Exception e) {
			projectClient.errorLog(translate("id_err_service_failed"), e.toString());
		}
	} 
   
	/**
	 * A status change clears or fills the start and completed dates and sets whether they can be
	 * edited. A date that is already there is kept, and an empty one gets today's localized date.
	 * Any other source only runs activateVisibleTemplate.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource()==status) {
			int statusNr=status.getSelectedIndex();
         String currentDateString=simpleDate.format(new Date());
			switch (statusNr) {
				case 0:
						setDateField(startedDate, "");
						setDateField(completedDate, "");
						startedDate.setEditable(false);
						completedDate.setEditable(false);
						calendarButton1.setEnabled(false);
						calendarButton2.setEnabled(false);
						break;
				case 1:
                  if ("".equals(getDateField(startedDate))) {
   					   setDateField(startedDate, currentDateString);
                  }
						setDateField(completedDate, "");
						startedDate.setEditable(true);
						completedDate.setEditable(false);
						calendarButton1.setEnabled(true);
						calendarButton2.setEnabled(false);
						break;
				case 2:
                  if ("".equals(getDateField(startedDate))) {
   					   setDateField(startedDate, currentDateString);
                  }
                  if ("".equals(getDateField(completedDate))) {
   					   setDateField(completedDate, currentDateString);
                  }
						startedDate.setEditable(true);
						completedDate.setEditable(true);
						calendarButton1.setEnabled(true);
						calendarButton2.setEnabled(true);
						break;
			}
		} else {
         activateVisibleTemplate();
      }
	}
	
   /**
    * Closing the window only disposes it, without saving. On opening, focus goes to the title, and
    * for a new object its text is selected so typing replaces it.
    */
   class WindowEventHandler extends WindowAdapter {
   	public void windowClosing(WindowEvent e) {
			dispose();
			setVisible(false);
		}

		public void windowOpened(WindowEvent e) {
         if (title != null) {
			   title.requestFocusInWindow();
            if (bAddNewTask) {
               title.selectAll();
            }
         }
      }
	}
	
	/**
	 * Builds the toolbar and the tabs: one Task tab per panel from createTaskPanels, then
	 * delivery, repeat, advanced, attachments and change tracking. The template and events tabs
	 * come last only for templates; activateVisibleTemplate depends on that by using the last two
	 * tab indexes.
	 */
	private void createGUI() {
		getContentPane().setLayout(new BorderLayout());
      Color backColor=getBackground();
      JToolBar tb=createToolBar(Color.WHITE);
      tb.setFloatable(false);
      Vector taskPanels=createTaskPanels(backColor);
		JPanel dp=createDeliveryPanel(backColor);
		JPanel sp=createSchedulingPanel(backColor);
		JPanel ap=createAdvancedPanel(backColor);
		JPanel atp=createAttachementsPanel(backColor);
		JPanel changes=createChangeTrackingPanel(backColor);
		getContentPane().add(tb,BorderLayout.NORTH);
		getContentPane().setBackground(Color.WHITE);
		tabbedPane=new JTabbedPane();
		tabbedPane.setBackground(backColor);
       	   for (int i=0; i<taskPanels.size(); i++) {
              JPanel taskPanel=(JPanel)taskPanels.elementAt(i);
			   tabbedPane.add(translate("id_task"),taskPanel);
            }
		tabbedPane.add(translate("id_delivery"),dp);
		tabbedPane.add(translate("id_repeat"),sp);
		tabbedPane.add(translate("id_advanced"),ap);
		tabbedPane.add(translate("id_attachments"),atp);
		tabbedPane.add(translate("id_change_tracking"),changes);
      if (currentTask.objectType == Task.OBJECT_TYPE_TEMPLATE_TASK || currentTask.objectType == Task.OBJECT_TYPE_TEMPLATE_FOLDER) {
		   JPanel cp=createCustomTemplatePanel(backColor);
		   tabbedPane.add(translate("id_template"),cp);
   		JPanel ep=createEventsPanel(backColor);
		   tabbedPane.add(translate("id_events"),ep);
      }

		getContentPane().add(tabbedPane,BorderLayout.CENTER);

      // Escape and Ctrl+S are bound on the root pane, so they work from any focused child and
      // reach actionPerformed as "Cancel" and "Save".
      KeyStroke cancel=KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
      rootPane.registerKeyboardAction(this, "Cancel", cancel, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      KeyStroke save=KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK, true);
      rootPane.registerKeyboardAction(this, "Save", save, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}


	/**
	 * Counts the custom slots that currently hold a field.
	 */
	private int noActiveCustomFields() {
      int noCustomFields=0;
		for (int i=0; i<Task.NO_CUSTOM_FIELDS; i++) {
         if (custom[i] != null) {
            noCustomFields++;
         }
		}
      return noCustomFields;
	}

   /**
    * Lays the visible fields out on 30-pixel rows, with 15 rows per column and two columns at x 10
    * and 440. A field that would pass row 15 moves to the next column, or to a new panel when the
    * second column is full. For example, a 5-row field reaching row 12 needs 12+5=17 rows, so it
    * starts column 2 at row 0.
    */
   private Vector createTaskPanels(Color bg) {
      Vector panels=new Vector();
		JPanel latestTaskPanel=new JPanel(null);
      latestTaskPanel.setBackground(bg);
      // Each Task panel shows the mandatory-field note at y=470, under the 15 rows that end at
      // y=460.
      createLabel(latestTaskPanel, "id_mandatory_comment", 10, 470, 850);
      panels.add(latestTaskPanel);
		int currentRow=0;
		int column=1;

		Vector fields=PEUtil.splitString(currentTask.visibleFields,';');
       	   for (int i=0; i<fields.size(); i++) {
			   String field=(String)fields.elementAt(i);
			   int noRowsForField=noRowsInTaskPanel(field);
			   if (currentRow + noRowsForField > 15) {
               if (column==1) {
                  currentRow=0;
                  column=2;
               } else {
			   	latestTaskPanel=new JPanel(null);
			   	latestTaskPanel.setBackground(bg);
      	   	createLabel(latestTaskPanel, "id_mandatory_comment", 10, 470, 850);
			   	panels.add(latestTaskPanel);
         	   currentRow=0;
         	   column=1;
               }
		     }
          int cy=10+currentRow*30;
          int cx;
          if (column==1) {
             cx=10;
          } else {
             cx=440;
          }
			 addToTaskPanel(bg, latestTaskPanel, field, cx, cy);
    		 currentRow+=noRowsForField;
       }
       return panels;
   }

   /**
    * Creates the widget for one field key at cx, cy and stores it in the matching field. Keys that
    * match no branch create nothing. The side buttons sit at cx+380, just right of a text field
    * that runs from cx+140 to cx+370.
    */
   private void addToTaskPanel(Color bg, JPanel container, String fieldName, int cx, int cy) {
      int h=30;
      if ("task_type".equals(fieldName)) {
         // For templates the task type uses two rows: a radio to pick an existing type and a radio
         // to define a new one by name. Only the first radio has an item listener, and it sees
         // both changes because they share a group.
         if (currentTask.objectType != Task.OBJECT_TYPE_TASK && currentTask.objectType != Task.OBJECT_TYPE_FOLDER) {
            taskTypeRadio=createRadioButton(container, "id_task_type", cx, cy, 120);
            taskType = createComboBox(container, "", cx+140, cy, 0, 230);
            taskType.setToolTipText(translate("id_task_type_tooltip"));
            cy+=h;
            newTaskTypeRadio=createRadioButton(container, "id_new_task_type", cx, cy, 120);
            taskTypeName=createTextField(container, "", cx+140, cy, 0, 230);
            taskTypeName.setToolTipText(translate("id_task_type_name_tooltip"));
            ButtonGroup buttonGroup=new ButtonGroup();
            buttonGroup.add(taskTypeRadio);
            buttonGroup.add(newTaskTypeRadio);
            taskTypeRadio.addItemListener(this);
         } else {
            taskType = createComboBox(container, "id_task_type", cx, cy, 140, 230);
            taskType.setToolTipText(translate("id_task_type_tooltip"));
            // A new task's type is fixed by the template it was created from, so the combo is
            // disabled.
            if (bAddNewTask) {
               taskType.setEnabled(false);
            } else {
               taskType.setEnabled(true);
            }
         }
      }
      if ("priority".equals(fieldName)) {
         priority = createComboBox(container, "id_priority", cx, cy, 140, 230);
         priority.setToolTipText(translate("id_priority_tooltip"));
      }
      if ("status".equals(fieldName)) {
         status = createComboBox(container, "id_task_status", cx, cy, 140, 230);
         status.setToolTipText(translate("id_task_status_tooltip"));
         // Status is shown but not edited here.
         status.setEnabled(false);
      }
      if ("started_date".equals(fieldName)) {
         startedDate=createTextField(container, "id_started_date", cx, cy, 140, 230);
         startedDate.setToolTipText(translate("id_started_date_tooltip"));
         calendarButton1=createButton(this, "id_calendar_button", "icons/calendar_small.png", bg);
         calendarButton1.setBounds(cx+380, cy, 20, 20);
         container.add(calendarButton1);
      }
      if ("completed_date".equals(fieldName)) {
         completedDate=createTextField(container, "id_completed_date", cx, cy, 140, 230);
         completedDate.setToolTipText(translate("id_completed_date_tooltip"));
         calendarButton2=createButton(this, "id_calendar_button", "icons/calendar_small.png", bg);
         calendarButton2.setBounds(cx+380, cy, 20, 20);
         container.add(calendarButton2);
      }
      if ("est_started_date".equals(fieldName)) {
         estStartedDate=createTextField(container, "id_est_started_date", cx, cy, 140, 230);
         estStartedDate.setToolTipText(translate("id_est_started_date_tooltip"));
         calendarButton6=createButton(this, "id_calendar_button", "icons/calendar_small.png", bg);
         calendarButton6.setBounds(cx+380, cy, 20, 20);
         container.add(calendarButton6);
      }
      if ("est_completed_date".equals(fieldName)) {
         estCompletedDate=createTextField(container, "id_est_completed_date", cx, cy, 140, 230);
         estCompletedDate.setToolTipText(translate("id_est_completed_date_tooltip"));
         calendarButton5=createButton(this, "id_calendar_button", "icons/calendar_small.png", bg);
         calendarButton5.setBounds(cx+380, cy, 20, 20);
         container.add(calendarButton5);
      }
      if ("due_date".equals(fieldName)) {
         expirationDate=createTextField(container, "id_due_date", cx, cy, 140, 230);
         expirationDate.setToolTipText(translate("id_due_date_tooltip"));
			calendarButton4=createButton(this, "id_calendar_button", "icons/calendar_small.png", bg);
			calendarButton4.setBounds(cx+380, cy, 20, 20);
			container.add(calendarButton4);
      }
      if ("work_left".equals(fieldName)) {
         workLeft=createTextField(container, "id_work_left", cx, cy, 140, 230);
         workLeft.setToolTipText(translate("id_work_left_tooltip"));
			workLeftButton=createButton(this, "id_calendar_button", "icons/calendar_small.png", bg);
			workLeftButton.setBounds(cx+380, cy, 20, 20);
			container.add(workLeftButton);
      }
      if ("work_done".equals(fieldName)) {
         workDone=createTextField(container, "id_work_done", cx, cy, 140, 230);
         workDone.setToolTipText(translate("id_work_done_tooltip"));
			workDoneButton=createButton(this, "id_calendar_button", "icons/calendar_small.png", bg);
			workDoneButton.setBounds(cx+380, cy, 20, 20);
			container.add(workDoneButton);
      }
      if ("assigned_by".equals(fieldName)) {
	      assignedBy = createUnitList(container, "id_assigned_by", cx, cy, 140, 180, 20, false); 
         assignedBy.setToolTipText(translate("id_assigned_by_tooltip"));
         assignedBy.setBackground(bg);
	   }
      if ("created_by".equals(fieldName)) {
	      createdBy = createUnitList(container, "id_created_by", cx, cy, 140, 180, 20, false); 
         createdBy.setToolTipText(translate("id_created_by_tooltip"));
         createdBy.setBackground(bg);
	   }
      if ("title".equals(fieldName)) {
         title=createTextField(container, translate("id_title")+" *", cx, cy, 140, 230);
         title.setToolTipText(translate("id_title_tooltip"));
         addTitleTagButton=createButton(this, "id_add_tag", "icons/new_small.png", bg);
         addTitleTagButton.setBounds(cx+380, cy, 20, 20);
         container.add(addTitleTagButton);
      }
      if ("goal_descr".equals(fieldName)) {
         goalDescr=createTextArea(container, "id_goal", cx, cy, 370, h*5-10);
         goalDescr.setToolTipText(translate("id_goal_tooltip"));
         addGoalTagButton=createButton(this, "id_add_tag", "icons/new_small.png", bg);
         addGoalTagButton.setBounds(cx+380, cy+20, 20, 20);
         container.add(addGoalTagButton);
         insertDelButton=createButton(this, "id_insert_del_button", "icons/insertdel.gif", bg);
		   insertDelButton.setBounds(cx+380, cy+20+h, 20, 20);
         container.add(insertDelButton);
         addFunctionButton=createButton(this, "id_add_function", "icons/function_small.png", bg);
         addFunctionButton.setBounds(cx+380, cy+20+h*2, 20, 20);
         container.add(addFunctionButton);
			// The task-processor function button is added only when
			// PEUtil.isProductVersionEnterprise accepts the client's product version.
			if (PEUtil.isProductVersionEnterprise(projectClient.getProductVersion())) {
            addTaskProcessorFunctionButton=createButton(this, "id_add_task_processor_function", "icons/processor_function_small.png", bg);
            addTaskProcessorFunctionButton.setBounds(cx+380, cy+20+h*3, 20, 20);
            container.add(addTaskProcessorFunctionButton);
		   }
      }
      if ("assigned_to".equals(fieldName)) {
         assignedTo=createUnitList(container, "id_assigned_to", cx, cy, 140, 230, h*2-10, true);
         assignedTo.setToolTipText(translate("id_assigned_to_tooltip"));
         addUserButton=createButton(this, "id_add_user_button", "icons/add_user_small.png", bg);
		   addUserButton.setBounds(cx+380, cy, 20, 20);
		   container.add(addUserButton);
         deleteUserButton=createButton(this, "id_delete_user_button", "icons/delete_user_small.png", bg);
		   deleteUserButton.setBounds(cx+380, cy+h, 20, 20);
		   container.add(deleteUserButton);
         // The Delete key is bound to the list itself, so it only removes entries while the list
         // has focus.
         KeyStroke deleteAssigedTo=KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true);
         assignedTo.registerKeyboardAction(this, "DeleteAssignedTo", deleteAssigedTo, JComponent.WHEN_FOCUSED);
      }
      if ("result_descr".equals(fieldName)) {
         resultDescr=createTextArea(container, "id_result", cx, cy, 370, h*4-10);
         resultDescr.setToolTipText(translate("id_result_tooltip"));
         addResultTagButton=createButton(this, "id_add_tag", "icons/new_small.png", bg);
         addResultTagButton.setBounds(cx+380, cy+20, 20, 20);
         container.add(addResultTagButton);
         insertResultDelButton=createButton(this, "id_insert_del_button", "icons/insertdel.gif", bg);
		   insertResultDelButton.setBounds(cx+380, cy+20+h, 20, 20);
         container.add(insertResultDelButton);
      }
      if ("consult".equals(fieldName)) {
         consult=createUnitList(container, "id_consult", cx, cy, 140, 230, h*2-10, true);
         consult.setToolTipText(translate("id_consult_tooltip"));
         addUserButtonConsult=createButton(this, "id_add_user_button", "icons/add_user_small.png", bg);
		   addUserButtonConsult.setBounds(cx+380, cy, 20, 20);
		   container.add(addUserButtonConsult);
         deleteUserButtonConsult=createButton(this, "id_delete_user_button", "icons/delete_user_small.png", bg);
		   deleteUserButtonConsult.setBounds(cx+380, cy+h, 20, 20);
		   container.add(deleteUserButtonConsult);
         KeyStroke deleteConsult=KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true);
         consult.registerKeyboardAction(this, "DeleteConsult", deleteConsult, JComponent.WHEN_FOCUSED);
      }
      // Builds the custom field from its metadata entry when one exists for this index. Templates
      // get a blank field when the metadata is missing or unusable, so a template can still show
      // the slot.
      if (fieldName != null && fieldName.startsWith("custom") && fieldName.length()<9) {
			String customFieldNoStr=fieldName.substring(6);
			int customFieldNo=PEUtil.string2Int(customFieldNoStr);
         Vector customProperties=PEUtil.parseCustomMeta(currentTask.customMeta);
         custom[customFieldNo] = null;
         if (customFieldNo < customProperties.size()) {
            Properties customProperty=(Properties)customProperties.elementAt(customFieldNo);
		      custom[customFieldNo] = createCustomField(container, customProperty, customFieldNo, cx, cy, 140, 230);
         }
         if (custom[customFieldNo]==null && currentTask.isTemplate()) {
		      custom[customFieldNo] = createCustomField(container, null, customFieldNo, cx, cy, 140, 230);
         }
      }
   }      

   /**
    * Returns how many 30-pixel rows a field takes, and must agree with the heights used in
    * addToTaskPanel. Unknown keys take 0 rows. A custom field asks a temporary CustomField for its
    * height, and defaults to 1 row.
    */
   private int noRowsInTaskPanel(String fieldName) {
      if ("task_type".equals(fieldName)) {
         if (currentTask.isTask()) {
            return 1;
         } else {
            return 2;
         }
      }
      if ("priority".equals(fieldName)) {
         return 1;
      }
      if ("status".equals(fieldName)) {
         return 1;
      }
      if ("started_date".equals(fieldName)) {
         return 1;
      }
      if ("completed_date".equals(fieldName)) {
         return 1;
      }
      if ("est_started_date".equals(fieldName)) {
         return 1;
      }
      if ("est_completed_date".equals(fieldName)) {
         return 1;
      }
      if ("due_date".equals(fieldName)) {
         return 1;
      }
      if ("work_left".equals(fieldName)) {
         return 1;
      }
      if ("work_done".equals(fieldName)) {
         return 1;
      }
      if ("assigned_by".equals(fieldName)) {
         return 1;
      }
      if ("created_by".equals(fieldName)) {
         return 1;
      }
      if ("title".equals(fieldName)) {
         return 1;
      }
      if ("goal_descr".equals(fieldName)) {
         return 5;
      }
      if ("assigned_to".equals(fieldName)) {
         return 2;
      }
      if ("result_descr".equals(fieldName)) {
         return 4;
      }
      if ("consult".equals(fieldName)) {
         return 2;
      }
      if (fieldName != null && fieldName.startsWith("custom")) {
			String customFieldNoStr=fieldName.substring(6);
			int customFieldNo=PEUtil.string2Int(customFieldNoStr);
         Vector customProperties=PEUtil.parseCustomMeta(currentTask.customMeta);
         if (customFieldNo < customProperties.size()) {
            Properties customProperty=(Properties)customProperties.elementAt(customFieldNo);
            CustomField tempCustomField=createCustomField(null, customProperty, customFieldNo, 0, 0, 140, 230);
            if (tempCustomField != null) {
               return tempCustomField.getHeightInRows();
            }
         }
         return 1;
      }
      return 0;
   }

	/**
	 * Builds the advanced tab: who can see the task, the auto-start box, the timer row and the
	 * auto-start and auto-complete conditions, stacked on 30-pixel rows.
	 */
	private JPanel createAdvancedPanel(Color bg) {
      int h=30;
		int t=290;
		int cx=10;
		int cy=10;
		JPanel container=new JPanel(null);
		container.setBackground(bg);
      visibleTo=createUnitList(container, "id_visible_to", cx, cy, 140, 230, h*2-10, true);
      visibleTo.setToolTipText(translate("id_visible_to_tooltip"));
      addUserButtonVisibleTo=createButton(this, "id_add_user_button", "icons/add_user_small.png", bg);
		addUserButtonVisibleTo.setBounds(cx+380, cy, 20, 20);
		container.add(addUserButtonVisibleTo);
      cy+=h;
      deleteUserButtonVisibleTo=createButton(this, "id_delete_user_button", "icons/delete_user_small.png", bg);
		deleteUserButtonVisibleTo.setBounds(cx+380, cy, 20, 20);
		container.add(deleteUserButtonVisibleTo);
      cy+=h;
      cy+=h;
      createLabel(container, "id_auto_start_complete", cx, cy, 100);
      cy+=h;
      autoStart = createCheckBox(container, "id_auto_start", cx, cy, 600);
      autoStart.setToolTipText(translate("id_auto_start_tooltip"));
      cy+=h;

      // One row reads as a sentence: action, count, unit, "after" and event. Each combo is filled
      // in fillChoices and stored by index.
      timerAction = createComboBox(container, "", cx, cy, 0, 150);
      timerNo = createTextField(container, "", cx+160, cy, 0, 40);
      timerInterval = createComboBox(container, "", cx+210, cy, 0, 80);
      createLabel(container, "id_after", cx+300, cy, 40);
      timerAfter = createComboBox(container, "", cx+350, cy, 0, 120);

      cy+=h;
      autoStartIf=createTextField(container, "id_auto_start_if", cx, cy, 140, 510);
      autoStartIf.setToolTipText(translate("id_auto_start_if_tooltip"));
      addAutoStartExprButton=createButton(this, "id_add_expr_button", "icons/new_small.png", bg);
      addAutoStartExprButton.setBounds(cx+660, cy, 20, 20);
      container.add(addAutoStartExprButton);
      cy+=h;
      autoCompleteIf=createTextField(container, "id_auto_complete_if", cx, cy, 140, 510);
      autoCompleteIf.setToolTipText(translate("id_auto_complete_if_tooltip"));
      addAutoCompleteExprButton=createButton(this, "id_add_expr_button", "icons/new_small.png", bg);
      addAutoCompleteExprButton.setBounds(cx+660, cy, 20, 20);
      container.add(addAutoCompleteExprButton);
      KeyStroke deleteVisibleTo=KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true);
      visibleTo.registerKeyboardAction(this, "DeleteVisibleTo", deleteVisibleTo, JComponent.WHEN_FOCUSED);
		return container;
	}

   /**
    * Builds the template tab: sub-task types on the left and visible fields with their move
    * buttons from x=290, plus the validity rule and its message at y=420.
    */
   private JPanel createCustomTemplatePanel(Color bg) {
      int h=30;
		int t=290;
		int cy=10;
		JPanel container=new JPanel(null);
		container.setBackground(bg);

      addSubTaskTypeCombo=createComboBox(container, "", 10, cy, 0, 200);
      addSubTaskTypeButton=createButton(this, "id_add_subtask_type_button", "icons/new_small.png", bg);
		addSubTaskTypeButton.setBounds(220, cy, 20, 20);
		container.add(addSubTaskTypeButton);
      cy+=h;
      subTaskTypeList=createSimpleJList(container, "id_subtask_types", 10, cy, 200, 350);
      subTaskTypeList.setToolTipText(translate("id_subtask_types_tooltip"));
      removeSubTaskTypeButton=createButton(this, "id_remove_subtask_type_button", "icons/delete_small.png", bg);
		removeSubTaskTypeButton.setBounds(220, cy+20, 20, 20);
		container.add(removeSubTaskTypeButton);
      cy+=h;
      moveSubTaskTypeUpButton=createButton(this, "id_move_subtask_type_up_button", "icons/up_small.png", bg);
		moveSubTaskTypeUpButton.setBounds(220, cy+20, 20, 20);
		container.add(moveSubTaskTypeUpButton);
      cy+=h;
      moveSubTaskTypeDownButton=createButton(this, "id_move_subtask_type_down_button", "icons/down_small.png", bg);
		moveSubTaskTypeDownButton.setBounds(220, cy+20, 20, 20);
		container.add(moveSubTaskTypeDownButton);

      cy=10;
      addVisibleFieldCombo=createComboBox(container, "", t,cy, 0, 300);
      addVisibleFieldButton=createButton(this, "id_add_visible_field_button", "icons/new_small.png", bg);
		addVisibleFieldButton.setBounds(t+310, cy, 20, 20);
		container.add(addVisibleFieldButton);
      cy+=h;
      visibleFieldList=createSimpleJList(container, "id_visible_fields", t, cy, 300, 350);
      visibleFieldList.setToolTipText(translate("id_visible_fields_tooltip"));
      customFieldButton=createButton(this, "id_custom_properties", "icons/prop_small.png", bg);
		customFieldButton.setBounds(t+310, cy+20, 20, 20);
      // Starts disabled. The selection listener below enables it only while a custom field key is
      // selected in the list.
      customFieldButton.setEnabled(false);
		container.add(customFieldButton);
      cy+=h;
      removeVisibleFieldButton=createButton(this, "id_remove_visible_field_button", "icons/delete_small.png", bg);
		removeVisibleFieldButton.setBounds(t+310, cy+20, 20, 20);
		container.add(removeVisibleFieldButton);
      cy+=h;
      moveVisibleFieldUpButton=createButton(this, "id_move_visible_field_up_button", "icons/up_small.png", bg);
		moveVisibleFieldUpButton.setBounds(t+310, cy+20, 20, 20);
		container.add(moveVisibleFieldUpButton);
      cy+=h;
      moveVisibleFieldDownButton=createButton(this, "id_move_visible_field_down_button", "icons/down_small.png", bg);
		moveVisibleFieldDownButton.setBounds(t+310, cy+20, 20, 20);
		container.add(moveVisibleFieldDownButton);


   	cy=420;
      validExpression=createTextField(container, "id_valid_expression", 10, cy, 140, 600);
      validExpression.setToolTipText(translate("id_valid_expression_tooltip"));
      addValidExpressionButton=createButton(this, "id_add_expr_button", "icons/new_small.png", bg);
		addValidExpressionButton.setBounds(760, cy, 20, 20);
		container.add(addValidExpressionButton);
      cy+=h;
      invalidMessage=createTextField(container, "id_invalid_message", 10, cy, 140, 600);
      invalidMessage.setToolTipText(translate("id_invalid_message_tooltip"));

      ListSelectionListener listener=new ListSelectionListener() {
         public void valueChanged(ListSelectionEvent e) {
            OptionItem selectedOption=(OptionItem)visibleFieldList.getSelectedItem();
            if (selectedOption != null) {
               String fieldName=(String)selectedOption.getValue();
               if (fieldName != null && fieldName.startsWith("custom") && fieldName.length()<9) {
                  customFieldButton.setEnabled(true);
               } else {
                  customFieldButton.setEnabled(false);
               }
            } else {
               customFieldButton.setEnabled(false);
            }
         }
      };
      visibleFieldList.addListSelectionListener(listener);
      visibleFieldList.addMouseListener(this);
		return container;
	}

	/**
	 * Builds the delivery tab: the in-sequence check box, the predecessor list with its add and
	 * remove buttons, and the delivery date and time.
	 */
	private JPanel createDeliveryPanel(Color bg) {
      int h=30;
		int t=290;
		int cx=10;
		int cy=10;
		JPanel container=new JPanel(null);
		container.setBackground(bg);
      createIcon(container, "icons/tmpser.gif", cx, cy, 20, 20);
      serialCheckBox=createCheckBox(container, "id_deliver_in_sequence", cx+20, cy, 240);
      serialCheckBox.setToolTipText(translate("id_deliver_in_sequence_tooltip"));
   	cy=cy+h;
      predecessorList=createSimpleJList(container, "id_predecessors", cx, cy, 300, h*2-10);
      predecessorList.setToolTipText(translate("id_predecessors_tooltip"));
      predecessorAddButton=createButton(this, "id_add", "icons/new_small.png", bg);
      predecessorAddButton.setBounds(cx+310, cy+20, 20, 20);
      container.add(predecessorAddButton);
      cy=cy+h;
      predecessorRemoveButton=createButton(this, "id_remove", "icons/delete_small.png", bg);
      predecessorRemoveButton.setBounds(cx+310, cy+20, 20, 20);
      container.add(predecessorRemoveButton);
      cy=cy+h;
      cy=cy+h;
      deliveryDate=createTextField(container, "id_delivery_date", cx, cy, 140, 230);
      deliveryDate.setToolTipText(translate("id_delivery_date_tooltip"));
      calendarButton3=createButton(this, "id_calendar_button", "icons/calendar_small.png", bg);
      calendarButton3.setBounds(cx+380, cy, 20, 20);
      container.add(calendarButton3);
      cy=cy+h;
      deliveryTime=createTextField(container, "id_delivery_time", cx, cy, 140, 230);
      deliveryTime.setToolTipText(translate("id_delivery_time_tooltip"));

      KeyStroke delete=KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true);
      predecessorList.registerKeyboardAction(this, "RemovePredecessor", delete, JComponent.WHEN_FOCUSED);

		return container;
	}

  /**
   * Builds the repeat tab. The ButtonGroup keeps at most one of the four repeat-mode radios
   * selected, which getRepeatMode reads.
   */
  private JPanel createSchedulingPanel(Color bg) {
     int h=30;
		int t=290;
		int cx=10;
		int cy=10;
		JPanel container=new JPanel(null);
		container.setBackground(bg);
      offRadioButton=createRadioButton(container, "id_off", cx, cy, 100);
      cy+=h;
      afterRadioButton=createRadioButton(container, "id_after_completion", cx, cy, 100);
      cy+=h;
      intervalRadioButton=createRadioButton(container, "", cx, cy, 0);
      repeatEvery = createTextField(container, "", cx+20, cy, 0, 40);
      repeatInterval = createComboBox(container, "", cx+70, cy, 0, 80);
      createLabel(container, "id_after", cx+160, cy, 40);
      repeatAfter = createComboBox(container, "", cx+210, cy, 0, 80);

      cy+=h;
      ifRadioButton=createRadioButton(container, "id_if", cx, cy, 40);
      repeatExpression=createTextField(container, "", cx+60, cy, 0, 510);
      repeatExpression.setToolTipText(translate("id_repeat_if_tooltip"));
      addRepeatExpressionButton=createButton(this, "id_add_expr_button", "icons/new_small.png", bg);
      addRepeatExpressionButton.setBounds(cx+580, cy, 20, 20);
      container.add(addRepeatExpressionButton);

      cy+=h;
      repeat = createTextField(container, "id_no_of_times", cx, cy, 140, 40);

      cy+=h;
      deleteRepeatedTask = createCheckBox(container, "id_delete_repeated_task", cx, cy, 600);
      deleteRepeatedTask.setToolTipText(translate("id_delete_repeated_task_tooltip"));

      ButtonGroup buttonGroup=new ButtonGroup();
      buttonGroup.add(offRadioButton);
      buttonGroup.add(afterRadioButton);
      buttonGroup.add(intervalRadioButton);
      buttonGroup.add(ifRadioButton);
		return container;
	}

   /**
    * Builds the attachments tab: two lists each 7 rows tall, stored files above and links below,
    * each with its own buttons in a column at x=820. Delete key bindings and double-click
    * listeners are attached to both lists.
    */
   private JPanel createAttachementsPanel(Color bg) {
		int h=30;
		int t=290;
		int cy=10;
		int cx=10;
		JPanel container=new JPanel(null);
		container.setBackground(bg);
      attachments=createSimpleJList(container, "id_attachments", 10, cy, 800, h*7-10);
      attachments.setToolTipText(translate("id_attachments_tooltip"));
      saveAttachButton=createButton(this, "id_save_attachment", "icons/attach_save_small.png", bg);
      saveAttachButton.setBounds(820, cy+20, 20, 20);
		container.add(saveAttachButton);
      viewAttachButton=createButton(this, "id_view_attachment", "icons/attach_play_small.png", bg);
      viewAttachButton.setBounds(820, cy+20+h, 20, 20);
		container.add(viewAttachButton);
      addAttachButton=createButton(this, "id_add_attachment", "icons/attach_add_small.png", bg);
      addAttachButton.setBounds(820, cy+20+h*2, 20, 20);
		container.add(addAttachButton);
      deleteAttachButton=createButton(this, "id_remove_attachment", "icons/attach_delete_small.png", bg);
      deleteAttachButton.setBounds(820, cy+20+h*3, 20, 20);
		container.add(deleteAttachButton);

      cy+=(h*7+20);
      webLinks=createSimpleJList(container, "id_links", 10, cy, 800, h*7-10);
      webLinks.setToolTipText(translate("id_links_tooltip"));
      viewWebLinksButton=createButton(this, "id_view_link", "icons/next_small.png", bg);
      viewWebLinksButton.setBounds(820, cy+20, 20, 20);
		container.add(viewWebLinksButton);
      addWebLinksButton=createButton(this, "id_add_web_link", "icons/browser_add_small.png", bg);
      addWebLinksButton.setBounds(820, cy+20+h, 20, 20);
		container.add(addWebLinksButton);
      addFileLinksButton=createButton(this, "id_add_file_link", "icons/folder_add_small.png", bg);
      addFileLinksButton.setBounds(820, cy+20+h*2, 20, 20);
		container.add(addFileLinksButton);
      deleteWebLinksButton=createButton(this, "id_remove_link", "icons/delete_small.png", bg);
      deleteWebLinksButton.setBounds(820, cy+20+h*3, 20, 20);
		container.add(deleteWebLinksButton);

      cy+=(h*7+20);
      createLabel(container, "id_save_comment", 10, cy, 400);

      KeyStroke delete=KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true);
      attachments.registerKeyboardAction(this, "DeleteAttachment", delete, JComponent.WHEN_FOCUSED);
      KeyStroke deleteWebLink=KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true);
      webLinks.registerKeyboardAction(this, "DeleteWebLink", deleteWebLink, JComponent.WHEN_FOCUSED);
      attachments.addMouseListener(this);
      webLinks.addMouseListener(this);
		return container;
	}

   /**
    * Builds the change tracking tab: a single read-only list that fillChangeList fills with one
    * line per changed attribute.
    */
   private JPanel createChangeTrackingPanel(Color bg) {
		int h=30;
		int t=290;
		int cy=10;
		int cx=10;
		JPanel container=new JPanel(null);
		container.setBackground(bg);
      changesList=createSimpleJList(container, "id_changes", cx, cy, 800, h*15-10);
      changesList.setToolTipText(translate("id_changes_tooltip"));
		return container;
	}

   /**
    * Builds the events tab: two 8-row text areas for the on-save and on-delivery scripts, each
    * with buttons to insert a tag or a function.
    */
   private JPanel createEventsPanel(Color bg) {
		int h=30;
		int t=290;
		int cy=10;
		int cx=10;
		JPanel container=new JPanel(null);
		container.setBackground(bg);
      onSave=createTextArea(container, "id_on_save", cx, cy, 800, h*8-10);
      onSave.setToolTipText(translate("id_on_save_tooltip"));
      addOnSaveTagButton=createButton(this, "id_add_tag", "icons/new_small.png", bg);
      addOnSaveTagButton.setBounds(cx+810, cy+20, 20, 20);
      container.add(addOnSaveTagButton);
      addOnSaveFunctionButton=createButton(this, "id_add_function", "icons/function_small.png", bg);
      addOnSaveFunctionButton.setBounds(cx+810, cy+50, 20, 20);
      container.add(addOnSaveFunctionButton);
      cy+=(h*8);
      onDelivery=createTextArea(container, "id_on_delivery", cx, cy, 800, h*8-10);
      onDelivery.setToolTipText(translate("id_on_delivery_tooltip"));
      addOnDeliveryTagButton=createButton(this, "id_add_tag", "icons/new_small.png", bg);
      addOnDeliveryTagButton.setBounds(cx+810, cy+20, 20, 20);
      container.add(addOnDeliveryTagButton);
      addOnDeliveryFunctionButton=createButton(this, "id_add_function", "icons/function_small.png", bg);
      addOnDeliveryFunctionButton.setBounds(cx+810, cy+50, 20, 20);
      container.add(addOnDeliveryFunctionButton);
		return container;
	}

   /**
    * Builds an icon-only button whose translated label becomes its tooltip. The parent is cast to
    * ActionListener, and every caller here passes this dialog.
    */
   private JButton createButton(Container parent, String label, String iconFilename, Color bg) {
		ImageIcon icon=new ImageIcon(iconFilename);
		JButton button=new JButton(icon);
      button.setToolTipText(translate(label));
      button.setMargin(new Insets(2,5,2,5));
		button.setVerticalTextPosition(JButton.BOTTOM);
		button.setHorizontalTextPosition(JButton.CENTER);
		button.setBorderPainted(false);
      button.setBackground(bg);
      Border empty=BorderFactory.createEmptyBorder(2,5,2,5);
      button.setBorder(empty);
		button.addActionListener((ActionListener)parent);
      return button;
   }

   /**
    * Adds a label and a scrolling JList with a DefaultListModel 20 pixels below it.
    */
   protected JList createList(Container parent, String label, int x, int y, int width, int height) {
		JLabel nameLabel=new JLabel(translate(label), JLabel.LEFT); 
		nameLabel.setBounds(x, y, width, 20);
		if (parent != null) parent.add(nameLabel);
      JList t=new JList();
      t.setModel(new DefaultListModel());
      JScrollPane sp=new JScrollPane(t);
      sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      sp.setBounds(x, y+20, width, height);
      parent.add(sp);
		return t;
	}


	/**
	 * Builds the fixed toolbar: save, actions, cancel, parent, history and new-task buttons; then
	 * attachment, link and screenshot buttons; then timer and message buttons. The sibling
	 * button's tooltip names a task or a template to match the object.
	 */
	private JToolBar createToolBar(Color bg) {
      JToolBar toolBar=new JToolBar();
		toolBar.setBackground(bg);

     	toolBar.setFloatable(false);
      
		Container container=this;
		saveButton=createButton(container, "id_save", "icons/save.png", bg);
		saveArrowButton=createButton(container, "id_action_combo_text", "icons/arrow.gif", bg);
		cancelButton=createButton(container, "id_cancel", "icons/cancel.png", bg);
		parentButton=createButton(container, "id_parent", "icons/up.png", bg);
		historyButton=createButton(container, "id_show_history_task", "icons/history.png", bg);

      if (currentTask.objectType == Task.OBJECT_TYPE_TASK || currentTask.objectType == Task.OBJECT_TYPE_FOLDER) {
   	 	addSiblingTaskButton=createButton(container, "id_add_sibling_task", "icons/new_dropdown.png", bg);
		} else {
   	 	addSiblingTaskButton=createButton(container, "id_add_sibling_template", "icons/new_dropdown.png", bg);
      }
		startTaskTimerButton=createButton(container, "id_start_task_timer", "icons/timer_start.png", bg);
		resetTaskTimerButton=createButton(container, "id_reset_task_timer", "icons/timer_reset.png", bg);
		addMessageButton=createButton(this, "id_open_discussion", "icons/message.png", bg);
		addLargeAttachButton=createButton(container, "id_add_attachment", "icons/attach_add.png", bg);
		addLargeWebLinksButton=createButton(container, "id_add_web_link", "icons/browser_add.png", bg);
      addScreenshotButton=createButton(container, "id_add_screenshot", "icons/screen.png", bg);

		toolBar.add(saveButton);
		toolBar.add(saveArrowButton);
		toolBar.add(cancelButton);
		toolBar.add(parentButton);
		toolBar.add(historyButton);
      toolBar.add(addSiblingTaskButton);
      toolBar.addSeparator();
		toolBar.add(addLargeAttachButton);
		toolBar.add(addLargeWebLinksButton);
		toolBar.add(addScreenshotButton);
      toolBar.addSeparator();
		toolBar.add(startTaskTimerButton);
		toolBar.add(resetTaskTimerButton);
      toolBar.addSeparator();
		toolBar.add(addMessageButton);
		return toolBar;
	}

   private void populateVisibleTemplates(JComboBox c, Vector templates) {
		if (templates == null) return;

       	   for (int i=0; i<templates.size(); i++) {
			Task t=(Task)templates.elementAt(i);
			c.addItem(t);
         }
	}

   /**
    * Saves the current task first, unless a snapshot is shown, then opens a new dialog under this
    * task for a child or under its parent for a sibling, using the chosen type as the template. It
    * then refreshes the main window and closes itself. It stops if the save fails or no parent id
    * is found.
    */
   private void addNewTask(String templateTaskId, boolean asAChild) {
      if (updatedDate == null && !saveTask()) return;
      String toParentId;
      if (asAChild) {
         toParentId=currentTask.id;
      } else {
      	toParentId=getParentTaskId();
      }
		if (toParentId == null) return;

      // Inside a task or folder the new dialog is given object type 0; in any other object it is
      // given type 1.
      if (currentTask.objectType == Task.OBJECT_TYPE_TASK || currentTask.objectType == Task.OBJECT_TYPE_FOLDER) {
         TaskDialog taskDialog=new TaskDialog(projectClient, toParentId, 0, null);
         taskDialog.setInitialTaskType(templateTaskId);
         taskDialog.showDialog();
      } else {
         TaskDialog taskDialog=new TaskDialog(projectClient, toParentId, 1, null);
         taskDialog.setInitialTaskType(templateTaskId);
         taskDialog.showDialog();
      }
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
         projectClient.taskUpdated(); 
      }
      });
      dispose();
      setVisible(false);
   }

    private String copyTask(String fromTaskId, String toTaskId) {
      String response=projectClient.client.callService("copyTask", fromTaskId, toTaskId);
		if (!projectClient.responseOk(response)) {
			projectClient.errorLog(translate("id_err_service_failed"),response);
         return null;
      }
	   return response;
    }

   /**
    * Adds a translated label with the given width at x, y. A null parent only creates the label.
    */
   private JLabel createLabel(Container parent, String label, int x, int y, int widthLabel) {
		JLabel nameLabel=new JLabel(translate(label)); 
		nameLabel.setBounds(x, y, widthLabel, 20);
	   if (parent != null) parent.add(nameLabel);
         return nameLabel;
   }
  
	/**
	 * Places a label of width widthLabel and then a field of widthTextField right after it on the
	 * same 20-pixel line. For example, x=10, 140 and 230 put the label at 10 and the field from
	 * 150 to 380.
	 */
	private JTextField createTextField(Container parent, String label, int x, int y, int widthLabel, int widthTextField) {
		JLabel nameLabel=new JLabel(translate(label), JLabel.LEFT); 
		nameLabel.setBounds(x, y, widthLabel, 20);
      if (parent != null) parent.add(nameLabel);
      JTextField t=new JTextField();
		t.setBounds(x+widthLabel, y, widthTextField, 20);
      if (parent != null) parent.add(t);
		return t;
	}

   /**
    * Returns null when the metadata exists but has a blank name or no mandatory flag; a mandatory
    * value of "1" adds " *" to the label. A text-type field fills a block under its label that is
    * rows*30-30 pixels high; any other type sits beside the label on one line.
    */
   private CustomField createCustomField(Container parent, Properties customProperty, int customLabelNo, int x, int y, int widthLabel, int widthTextField) {
      String label="";
      if (customProperty != null) {
         String name=customProperty.getProperty("name");
         String mandatory=customProperty.getProperty("mandatory");
         if (name == null || "".equals(name) || mandatory == null) return null;
         if ("1".equals(mandatory)) { 
            label=name+" *";
         } else {
            label=name;
         }
      }
      CustomField t=new CustomField(projectClient, customProperty, this);
      t.setFont(getFont());
      if (currentTask != null) {
         t.setTemplate(currentTask.isTemplate());
      }
      int rows=t.getHeightInRows();
		JLabel customLabel=new JLabel(label, JLabel.LEFT); 
      if ("text".equals(t.getFieldType())) {
		   customLabel.setBounds(x, y, widthLabel, 20);
		   t.setBounds(x, y+20, widthLabel+widthTextField+30, rows*30-30);
      } else {
		   customLabel.setBounds(x, y, widthLabel, 20);
		   t.setBounds(x+widthLabel, y, widthTextField+30, 20);
      }
      if (parent != null) {
         parent.add(customLabel);
         parent.add(t);
      }
      return t;
	}

   private void createIcon(Container parent, String iconFilename, int x, int y, int width, int height) {
		JLabel nameLabel=new JLabel(new ImageIcon(iconFilename), JLabel.LEFT);
		nameLabel.setBounds(x, y, width, height);
      if (parent != null) parent.add(nameLabel);
	}

	/**
	 * Puts the label on top and the wrapping area in a scroll pane below it, 20 pixels shorter
	 * than height. For example, the goal field's height of 140 leaves 120 pixels for text.
	 */
	private JTextArea createTextArea(Container parent, String label, int x, int y, int width, int height) {
		JLabel nameLabel=new JLabel(translate(label), JLabel.LEFT); 
		nameLabel.setBounds(x, y, width, 20);
      if (parent != null) parent.add(nameLabel);
     	JTextArea t=new JTextArea(1,1);
	   t.setLineWrap(true);
      t.setWrapStyleWord(true);
      t.setFont(getFont());
      JScrollPane sp=new JScrollPane(t);
      sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setBounds(x, y+20, width, height-20);
      sp.setFont(getFont());
      if (parent != null) parent.add(sp);
		return t;
	}

	private JComboBox createComboBox(Container parent, String label, int x, int y, int widthLabel, int widthChoice) { 
		JLabel nameLabel=new JLabel(translate(label), JLabel.LEFT); 
		nameLabel.setBounds(x, y, widthLabel, 20);
      if (parent != null) parent.add(nameLabel);
      JComboBox c=new JComboBox();
		c.setBounds(x+widthLabel, y, widthChoice, 20);
		if (parent != null) parent.add(c);
		return c;
	}

	/**
	 * The 20 extra pixels of width leave room for the radio's indicator next to its text.
	 */
	private JRadioButton createRadioButton(Container parent, String label, int x, int y, int widthLabel) { 
		JRadioButton c=new JRadioButton(translate(label));
		c.setBounds(x, y, widthLabel+20, 20);
      c.setBackground(parent.getBackground());
		if (parent != null) parent.add(c);
		return c;
	}

	/**
	 * With scrollbar true the list sits in a scroll pane with no horizontal bar; otherwise the
	 * bare list is placed at the same bounds.
	 */
	private UnitJList createUnitList(Container parent, String label, int x, int y, int widthLabel, int widthTextField, int height, boolean scrollbar) {
		JLabel nameLabel=new JLabel(translate(label), JLabel.LEFT); 
		nameLabel.setBounds(x, y, widthLabel, 20);
      if (parent != null) parent.add(nameLabel);
      UnitJList t=new UnitJList();
      if (scrollbar) {
          JScrollPane sp=new JScrollPane(t);
          sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
          sp.setBounds(x+widthLabel, y, widthTextField, height);
          parent.add(sp);
      } else {
		   t.setBounds(x+widthLabel, y, widthTextField, height);
		   if (parent != null) parent.add(t);
		}
		return t;
	}

	/**
	 * Label on top, then the list in a scroll pane that shows a horizontal bar when entries are
	 * too wide.
	 */
	private SimpleJList createSimpleJList(Container parent, String label, int x, int y, int width, int height) {
		JLabel nameLabel=new JLabel(translate(label), JLabel.LEFT); 
		nameLabel.setBounds(x, y, width, 20);
      if (parent != null) parent.add(nameLabel);
      SimpleJList t=new SimpleJList();
      JScrollPane sp=new JScrollPane(t);
       sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sp.setBounds(x, y+20, width, height);
      parent.add(sp);
		return t;
	}

	private JCheckBox createCheckBox(Container parent, String label, int x, int y, int width) {
		JCheckBox c=new JCheckBox(translate(label));
      c.setBackground(parent.getBackground());
		c.setBounds(x, y, width, 20);
		if (parent != null) parent.add(c);
		return c;
	}

   private boolean isValidInt(String s) {
      try {
         Integer.parseInt(s);
         return true;
      } catch (Exception e) {
            return false;
      }
   }

   private boolean isValidNumber(String s) {
      try {
         Double.parseDouble(s);
         return true;
      } catch (Exception e) {
            return false;
      }
   }

   /**
    * Normalizes s through string2Int, using otherwise as the fallback, and formats the result back
    * to text.
    */
   private String toIntString(String s, int otherwise) {
      return PEUtil.int2String(PEUtil.string2Int(s, otherwise));
   }

	private void errorLog(String text, String response) {
		projectClient.errorLog(text, response);
	}

	/**
	 * Empty date fields are allowed; each non-empty date field that is shown must parse with the
	 * localized date format.
	 */
	private boolean verifyAllDateStrings() {
	   if (startedDate != null) {
            String st=startedDate.getText();
            if (!st.equals("") && !verifyDateString(st)) {
               return false;
            }
         }
	   if (completedDate != null) {
            String co=completedDate.getText();
            if (!co.equals("") && !verifyDateString(co)) {
               return false;
            }
         }
	   if (deliveryDate != null) {
            String de=deliveryDate.getText();
            if (!de.equals("") && !verifyDateString(de)) {
               return false;
            }
         }
	   if (expirationDate != null) {
               String ex=expirationDate.getText();
         if (!ex.equals("") && !verifyDateString(ex)) {
               return false;
            }
         }
	   if (estStartedDate != null) {
            String es=estStartedDate.getText();
            if (!es.equals("") && !verifyDateString(es)) {
               return false;
            }
         }
	   if (estCompletedDate != null) {
               String es=estCompletedDate.getText();
            if (!es.equals("") && !verifyDateString(es)) {
               return false;
            }
         }
		return true;
	}
	
	/**
	 * An empty delivery time is allowed; otherwise it must parse with the localized time format.
	 */
	private boolean verifyAllTimeStrings() {
	   if (deliveryTime != null) {
         String de=deliveryTime.getText();
         if (!de.equals("") && !verifyTimeString(de)) {
            return false;
         }
      }
		return true;
	}

	private boolean verifyDateString(String date) {
		return PEUtil.checkDate(date, simpleDate);
	}

	/**
	 * Times go through the same PEUtil.checkDate, using the time pattern.
	 */
	private boolean verifyTimeString(String time) {
		return PEUtil.checkDate(time, simpleTime);
	}

   /**
    * Finds the index of the history entry whose updated_date equals the given SQL datetime, or
    * returns -1.
    */
   private int getTaskHistoryNr(String updatedDate) {
       for (int i=0; i<historyListInstances.size(); i++) {
         String historyListPath=(String)historyListInstances.elementAt(i);
         Vector historyInstances=taskHistoryListContainer.getInstanceComponents(historyListPath);
         String taskPath=(String)historyInstances.elementAt(0);
         String date=taskHistoryListContainer.getAttribute(taskPath+".updated_date");
         if (updatedDate.equals(date)) {
            return i;
         }
       }
       return -1;
   }

    /**
     * Returns the id from the first component of history entry pos.
     */
    private String getHistoryTaskId(int pos) {
        String historyListPath=(String)historyListInstances.elementAt(pos);
        Vector historyInstances=taskHistoryListContainer.getInstanceComponents(historyListPath);
        String taskPath=(String)historyInstances.elementAt(0);
        String id=taskHistoryListContainer.getAttribute(taskPath+".id");
        return id;
    }

    private String getHistoryTaskDate(int pos) {
        String historyListPath=(String)historyListInstances.elementAt(pos);
        Vector historyInstances=taskHistoryListContainer.getInstanceComponents(historyListPath);
        String taskPath=(String)historyInstances.elementAt(0);
        String date=taskHistoryListContainer.getAttribute(taskPath+".updated_date");
        return date;
    }

   /**
    * Lists the attributes that changed since the server's change-flag date. Each is shown as
    * "Name: old => new", with both values trimmed and truncated to 50 characters, and the old
    * values come from the snapshot picked by getLatestChange.
    */
   private void fillChangeList(Vector historyActionValues) {

      String changeFlagDate=getChangeFlagDate();
      if (changeFlagDate == null || "".equals(changeFlagDate.trim())) return;

      KeyValue latestHistoryItem=getLatestChange(historyActionValues, changeFlagDate);
      if (latestHistoryItem != null) {
         String id=latestHistoryItem.getKey();
         String sqlUpdatedDate=latestHistoryItem.getValue();
         Task historyTask=getTask(sqlUpdatedDate, id);
         if (historyTask != null && currentTask != null) {
             for (int i=0; i<Task.getBasicAttributes().length; i++) {
               String currentValue=PEUtil.truncateText(currentTask.getAttributeValue(i,null).trim(), 50);
               String historyValue=PEUtil.truncateText(historyTask.getAttributeValue(i,null).trim(), 50);

               if (!currentValue.equals(historyValue)) {

                  String text=translate(Task.getTaskAttributesId()[i])+": "+historyValue+" => "+currentValue;
                  changesList.addItem(text);
               }
             }
         }
      }
   }
   
   private String getChangeFlagDate() {
      String response=projectClient.client.callService("getChangeFlagDate");
		if (!PEUtil.responseOk(response)) {
			errorLog(translate("id_err_service_failed"), response);
		   return null;
		}
      return response;
   }

   /**
    * Walks the history entries in menu order and returns the first one whose SQL datetime is
    * earlier than the flag date. If none is earlier, it returns the last one checked, or null when
    * there is no history. The fixed-width yyyy-MM-dd HH:mm:ss text sorts like the time it stands
    * for, so compareTo works here.
    */
   private KeyValue getLatestChange(Vector historyActionValues, String changeFlagDate) {

      String id=null;
      String sqlUpdatedDate=null;

      for (int i=0; i<historyActionValues.size(); i++) {
         KeyValue k=(KeyValue)historyActionValues.elementAt(i);
         id=k.getKey();
         String updatedDate=k.getValue();
         sqlUpdatedDate=PEUtil.convertDate(updatedDate, simpleDateTime, simpleSqlDateTime);
			if (sqlUpdatedDate.compareTo(changeFlagDate) < 0) {
            return new KeyValue(id, sqlUpdatedDate);
         }
      }
      if (id != null && sqlUpdatedDate != null) {
         return new KeyValue(id, sqlUpdatedDate);
      } else {
       return null;
   }
}

   private String hideInvalidChars(String s) {
      return projectClient.hideInvalidChars(s);
   }

   private String showInvalidChars(String s) {
      return projectClient.showInvalidChars(s);
   }

   /**
    * Returns the id of the first component in the getParentTask reply, or null on failure without
    * showing any error.
    */
   private String getParentTaskId() {
		XMLContainer parentTaskContainer=new XMLContainer();
      String response=projectClient.client.callService("getParentTask", currentTask.id);
		if (!projectClient.responseOk(response)) {
         return null;
      }
      parentTaskContainer.addXMLString(response);
      String taskPath=parentTaskContainer.getFirstInstanceComponent();
      String id=parentTaskContainer.getAttribute(taskPath+".id");
      return id;
   }

   protected String translate(String id) {
      return projectClient.translate(id);
   }

	/**
	 * Accepts a localized date from 2000-01-01 to 2100-01-01; before and after are strict, so both
	 * ends pass.
	 */
	protected boolean validDate(String date) {
		try {
        	Date d=simpleDate.parse(date);
        	Date startDate=simpleSqlDate.parse("2000-01-01");
        	Date endDate=simpleSqlDate.parse("2100-01-01");
			if (d.before(startDate) || d.after(endDate)) return false;
		} catch (ParseException e) {
			return false;
		}
		return true;
	}

   private String getDateField(JTextField field) {
		if (field != null) {
			String text=field.getText();
			if ("".equals(text)) return "";
			return PEUtil.convertDate(text, simpleDate, simpleSqlDate);
		}
		return "";
	}

   /**
    * Converts the localized text to a SQL date. Empty text gives "" even when a default is given;
    * the default applies only when the field was not created.
    */
   private String getDateField(JTextField field, String defaultValue) {
		if (field != null) {
			String text=field.getText();
			if ("".equals(text)) return "";
			return PEUtil.convertDate(text, simpleDate, simpleSqlDate);
		}
		if (defaultValue != null) {
			return defaultValue;
		}
		return "";
	}

	/**
	 * When the translation table sets persian_calendar to yes, only a 10-character SQL date is
	 * converted, by reading the year, month and day at positions 0-4, 5-7 and 8-10 and showing
	 * PersianCal.getPersianDate's result. Otherwise the SQL date is reformatted with the localized
	 * pattern.
	 */
	private void setDateField(JTextField field, String date) {
		if (field != null && date != null) {
         if ("yes".equalsIgnoreCase(translate("persian_calendar"))) {
            if (date.length()==10) {
			     int year=PEUtil.string2Int(date.substring(0,4)); 
                  int month=PEUtil.string2Int(date.substring(5,7)); 
                  int day=PEUtil.string2Int(date.substring(8)); 
                  String persianDate=PersianCal.getPersianDate(year,month,day);
                  field.setText(persianDate);
           }
			} else {
        				String languageDate=PEUtil.convertDate(date, simpleSqlDate, simpleDate);
				field.setText(languageDate);
			}
		}
	}

   private String getTimeField(JTextField field) {
		if (field != null) {
			String text=field.getText();
			if ("".equals(text)) return "";
			return PEUtil.convertDate(text, simpleTime, simpleSqlTime);
		}
		return "";
	}

   private String getTimeField(JTextField field, String defaultValue) {
		if (field != null) {
			String text=field.getText();
			if ("".equals(text)) return "";
			return PEUtil.convertDate(text, simpleTime, simpleSqlTime);
		}
		if (defaultValue != null) {
			return defaultValue;
		}
		return "";
	}

	/**
	 * Reformats a stored HH:mm time with the localized time pattern.
	 */
	private void setTimeField(JTextField field, String time) {
		if (field != null && time != null) {
        		String languageTime=PEUtil.convertDate(time, simpleSqlTime, simpleTime);
			field.setText(languageTime);
		}
	}

   private String getTextField(JTextField field) {
		if (field != null) {
			return field.getText();
		}
		return "";
	}

   private String getTextField(JTextField field, String defaultValue) {
		if (field != null) {
			return field.getText();
		}
		if (defaultValue != null) {
			return defaultValue;
		}
		return "";
	}

   private String getTextField(CustomField field) {
		if (field != null && field.isVisible()) {
			return field.getText();
		}
		return "";
	}

   /**
    * A custom field that exists but is hidden also falls back to the stored value.
    */
   private String getTextField(CustomField field, String defaultValue) {
		if (field != null && field.isVisible()) {
			return field.getText();
		}
		if (defaultValue != null) {
			return defaultValue;
		}
		return "";
	}

	private void setTextField(JTextField field, String text) {
		if (field != null && text != null) {
			field.setText(text);
      }
	}

	private void setTextField(CustomField field, String text) {
		if (field != null && text != null) {
			field.setText(text);
         }
	}

	private String getTextArea(JTextArea field) {
		if (field != null) {
			return hideInvalidChars(field.getText());
		}
		return "";
	}

   /**
    * Text areas pass through hideInvalidChars on reading and through showInvalidChars in
    * setTextArea, so the two must stay inverse.
    */
   private String getTextArea(JTextArea field, String defaultValue) {
		if (field != null) {
			return hideInvalidChars(field.getText());
		}
		if (defaultValue != null) {
			return defaultValue;
		}
		return "";
	}

	private void setTextArea(JTextArea field, String text) {
		if (field != null && text != null) {
			field.setText(showInvalidChars(text));
         // Puts the caret at the start, so long text is shown from its first line.
         field.setCaretPosition(0);
      }
	}

	private String getComboValue(JComboBox combo) {
		if (combo == null) return "";
		OptionItem o=(OptionItem)combo.getSelectedItem();
		if (o == null) return "";
		return (String)o.getValue();
	}

	/**
	 * Returns the value of the selected OptionItem. The default applies only when the combo is
	 * missing; a combo with nothing selected gives "".
	 */
	private String getComboValue(JComboBox combo, String defaultValue) {
		if (combo == null) {
			if (defaultValue != null) {
				return defaultValue;
         }
			return "";
		}
		OptionItem o=(OptionItem)combo.getSelectedItem();
		if (o == null) return "";
		return (String)o.getValue();
	}

	/**
	 * Selects the item whose value equals value; if several match, the last one wins. value must
	 * not be null.
	 */
	private void setComboValue(JComboBox combo, String value) {
		if (combo == null) return;
       	   for (int i=0 ; i<combo.getItemCount(); i++) {
			OptionItem o=(OptionItem)combo.getItemAt(i);
			if (value.equals(o.getValue())) {
				combo.setSelectedIndex(i);
			}
		}
	}

	private int getCheckBoxValue(JCheckBox c) {
		if (c == null) return 0;
		if (c.isSelected()) {
			return 1;
		} else {    			
				  return 0;
            }
	}

	/**
	 * Returns 1 for checked and 0 for unchecked; the default applies only to a missing box.
	 */
	private int getCheckBoxValue(JCheckBox c, int defaultValue) {
		if (c == null) return defaultValue;
		if (c.isSelected()) {
			return 1;
		} else {    		        			
				  return 0;
            }
	}

	private void setCheckBoxValue(JCheckBox c, int value) {
		if (c != null) {
			if (value==1) {
				c.setSelected(true);
			} else {    
				          c.setSelected(false);
            }
		}
	}

	private int getCheckBoxValue(JRadioButton c) {
		if (c == null) return 0;
		if (c.isSelected()) {
			return 1;
		} else {    			
				  return 0;
            }
	}

	private int getCheckBoxValue(JRadioButton c, int defaultValue) {
		if (c == null) return defaultValue;
		if (c.isSelected()) {
			return 1;
		} else {    		        			
				  return 0;
            }
	}

	private void setCheckBoxValue(JRadioButton c, int value) {
		if (c != null) {
			if (value==1) {
				c.setSelected(true);
			} else {    
				          c.setSelected(false);
            }
		}
	}

	private String getUnitList(UnitJList list) {
		if (list == null) return "";
		return list.getUnits();
	}

	private String getUnitList(UnitJList list, String defaultValue) {
		if (list == null) {
			if (defaultValue != null) {
				return defaultValue;
         }
			return "";
		}
		return list.getUnits();
	}

   private boolean isRadioSelected(JRadioButton radio) {
		if (radio == null) return false;
      return radio.isSelected();
	}

   private void setRadioSelected(JRadioButton radio, boolean value) {
		if (radio != null) {
         radio.setSelected(value);
      }
	}

	/**
	 * Adds one entry per semicolon-separated id. The two special ids become placeholder users with
	 * translated names, empty ids are skipped, and ids not found in the tree are dropped.
	 */
	private void populateUnitJList(UnitJList list, String idList, Unit tree) {
		if (list == null) return;
		Vector ids=PEUtil.splitString(idList,';');
   	   for (int i=0; i<ids.size(); i++) {
			String id=(String)ids.elementAt(i);
			Unit u;
			if (Task.ASSIGNED_TO_SAME_AS_PARENT.equals(id)) {
				 u=new User(id, translate("id_same_as_parent"));
			} else if (Task.ASSIGNED_TO_SAME_AS_ASSIGNED_BY.equals(id)) {
				 u=new User(id, translate("id_same_as_assigned_by"));
			} else {
				if ("".equals(id)) {
					u=null;
				} else {
					u=tree.findUnit(id);
				}
			}
			if (u != null) {
				list.addElement(u);
         }
		}
	}

	/**
	 * Empty text is allowed; anything else must be a positive integer string, or saveTask refuses
	 * the form.
	 */
	private boolean isOutOfRange(JTextField tf) {
		if (tf == null) return false;
		String s=tf.getText();
		if ("".equals(s)) return false;
		if (!PEUtil.isPositiveIntString(s)) return true;
		return false;
	}

	private boolean isFloatOutOfRange(JTextField tf) {
		if (tf == null) return false;
		String s=tf.getText();
		if ("".equals(s)) return false;
		if (!PEUtil.isPositiveFloatString(s)) return true;
		return false;
	}

	/**
	 * Reads the whole file, sends it hex-encoded as two characters per byte, and stores it under
	 * the file's name on this task. An exception is reported with code "-21" and returns false.
	 */
	private boolean addAttachment(File file) {
		try {
			long length=file.length();
			byte body[]=new byte[(int)length];
     			FileInputStream in=new FileInputStream(file);
			try {
				new DataInputStream(in).readFully(body);
			} finally {
				in.close();
			}
          		String hexBody=PEUtil.toHexString(body);
			String response=projectClient.client.callService("addAttachment", currentTask.id, file.getName(), hexBody);
			if (projectClient.responseOk(response)) {
				return true;
			} 
   			projectClient.errorLog(translate("id_err_service_failed"),response);
		} catch (Exception e) {
    			projectClient.errorLog(translate("id_err_service_failed"),"-21");
		}
		return false;
	}

	private String getAttachment(String taskId, String filename) {
		String response=projectClient.client.callService("getAttachment", taskId, filename);
		if (!projectClient.responseOk(response)) {
   			projectClient.errorLog(translate("id_err_service_failed"),response);
			return "";
		}
		return response;
	}

   /**
    * If the file exists, the user must confirm overwriting it. Declining returns true, so the
    * caller reports no error; only a write failure returns false.
    */
   public boolean saveAttachment(String filename, byte body[]) {
		File newFile=new File(filename);
		if (newFile.exists()) {
			MessageDialog messageDialog=new MessageDialog(projectClient, projectClient, true, true, true);
			messageDialog.setTitle(translate("id_confirm_save"));
			messageDialog.setInformationMessage(translate("id_sure_overwrite"));
			messageDialog.showDialog();
         if (!messageDialog.getResponse()) return true;
		}
		try {
			FileOutputStream o=new FileOutputStream(filename, false);
			try {
				o.write(body);
			} finally {
				o.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

   private Vector fillJComboBox(String service, JComboBox c, String table, String attribute) {
		Vector list=getXmlList(service, null, table, attribute, null);
		if (list == null) return null;
      fillJComboBox(c, list);
      return list;
	}

   /**
    * Same as the six-argument form with no prefix on the display text.
    */
   private Vector fillJComboBox(String service, String param, JComboBox c, String table, String attribute) {
      return fillJComboBox(service, param, c, table, attribute, null);
   }

   /**
    * Reads the option list from the service and adds it to c when c is not null, then returns it
    * so callers can reuse it; returns null on service failure.
    */
   private Vector fillJComboBox(String service, String param, JComboBox c, String table, String attribute, String preText) {
		Vector list=getXmlList(service, param, table, attribute, preText);
		if (list == null) return null;
      if (c != null) {
         fillJComboBox(c, list);
      }
      return list;
	}

   private void fillJComboBox(JComboBox c, Vector list) {
      if (c == null || list == null) return;
      for (int i=0; i<list.size(); i++) {
			OptionItem o=(OptionItem)list.elementAt(i);
         c.addItem(o);
      }
	}

   private Vector fillJList(String service, String param, JList c, String table, String attribute) {
		Vector list=getXmlList(service, param, table, attribute, null);
		if (list == null) return null;
      fillJList(c, list);
      return list;
	}

   /**
    * Appends each OptionItem to the list's DefaultListModel.
    */
   private void fillJList(JList c, Vector list) {
      DefaultListModel listModel=(DefaultListModel)c.getModel();
      if (list == null) return;
      for (int i=0; i<list.size(); i++) {
			OptionItem o=(OptionItem)list.elementAt(i);
         listModel.addElement(o);
      }
	}

   /**
    * Calls service, with param when given, and turns each instance of table into an OptionItem
    * that shows the attribute value and carries the row id. preText is put in front of each
    * display value; on failure the error is logged and null is returned.
    */
   private Vector getXmlList(String service, String param, String table, String attribute, String preText) {
		XMLContainer xmlContainer=new XMLContainer();
      String response;
      if (param == null) {
		   response=projectClient.client.callService(service);
      } else {      
		   response=projectClient.client.callService(service, param);
      }
		if (!projectClient.responseOk(response)) {
			projectClient.errorLog(translate("id_err_service_failed"),response);
         return null;
      }
		xmlContainer.addXMLString(response);
		Vector instances=xmlContainer.getInstanceComponents(table);
      Vector list=new Vector();
       	   for (int i=0; i<instances.size(); i++) {
			String childPath=(String)instances.elementAt(i);
			String id=xmlContainer.getAttribute(childPath+".id");
			String value=xmlContainer.getAttribute(childPath+"."+attribute);
			if (preText !=null) {
				value=preText+value;
         }
	           OptionItem option=new OptionItem(value, id);
           	list.addElement(option);
		}
      return list;
   }

   private int getComboIndex(JComboBox combo) {
		if (combo == null) return 0;
      return combo.getSelectedIndex();
   }

   private int getComboIndex(JComboBox combo, int defaultValue) {
		if (combo == null) return defaultValue;
      return combo.getSelectedIndex();
   }

   /**
    * Only indexes from 1 up to the item count minus 1 are applied. Index 0, or a value out of
    * range, leaves the combo on the item it already shows, which after filling is the first. For
    * example, with 3 items, 2 selects the third and 3 is ignored.
    */
   private void setComboIndex(JComboBox combo, int index) {
      if (combo != null && index > 0 && index < combo.getItemCount()) {
         combo.setSelectedIndex(index);
      }
   }

   /**
    * Must be called before showDialog, which reads the flag.
    */
   public void assignPersonalTask() {
      assignPersonalTask=true;
   }

    private String getInitialTaskType() {
       return initialTaskType;
    }

    public void setInitialTaskType(String initialTaskType) {
       this.initialTaskType=initialTaskType;
    }

    /**
     * Checks the custom slots 0 through 29 in order and returns the first error code, or "0" when
     * all are valid.
     */
    private String verifyAllCustomFields() {
		for (int i=0; i<30; i++) {
         if (custom[i] != null) {
            String error=custom[i].isValidValue();
            if (!"0".equals(error)) {
               return error;
            }
         }
		}
      return "0";
	}

   /**
    * With no type radios shown, the stored flag is used. Otherwise the existing-type radio gives 0
    * and the new-type radio gives 1.
    */
   private int isVisibleTemplate() {
      if (taskTypeRadio==null) {
         return currentTask.isVisibleTemplate;
      }
      if (taskTypeRadio.isSelected()) {
         return 0;
      }
      return 1;
   }

   private void setVisibleTemplate(int visible) {
      if (taskTypeRadio==null) {
			return;
		}
      switch(visible) {
         case 0: taskTypeRadio.setSelected(true);
            break;
         case 1: newTaskTypeRadio.setSelected(true);
            break;
         default: taskTypeRadio.setSelected(true);
      }
	}

   /**
    * Applies to templates only. When a template defines its own type, the type combo is disabled,
    * the name field is enabled and the last two tabs (template and events) are open; otherwise the
    * name field and both tabs are disabled. In add mode the combo stays disabled either way, and
    * in edit mode it is enabled when no new type is being defined.
    */
   private void activateVisibleTemplate() {
      if (bAddNewTask) {
            if (currentTask.isTemplate()) {
			   if (isVisibleTemplate()==1) {
               if (taskType != null) {
                  taskType.setEnabled(false);
               }
               // A new template that started without a preset type cannot switch back to an
               // existing type.
               if (taskTypeRadio != null && getInitialTaskType()==null) {
				      taskTypeRadio.setEnabled(false);
               }
					if (taskTypeName != null) {
                  taskTypeName.setEnabled(true);
               }
               tabbedPane.setEnabledAt(tabbedPane.getTabCount()-1, true);
               tabbedPane.setEnabledAt(tabbedPane.getTabCount()-2, true);
					} else {
					if (taskType != null) {
                  taskType.setEnabled(false);
               }
               if (taskTypeName != null) {
                  taskTypeName.setEnabled(false);
               }
               tabbedPane.setEnabledAt(tabbedPane.getTabCount()-1, false);
               tabbedPane.setEnabledAt(tabbedPane.getTabCount()-2, false);
					}
				}
      } else {
         if (currentTask.isTemplate()) {
			   if (isVisibleTemplate()==1) {
               if (taskType != null) {
                  taskType.setEnabled(false);
               }
               if (taskTypeName != null) {
                  taskTypeName.setEnabled(true);
               }
               tabbedPane.setEnabledAt(tabbedPane.getTabCount()-1, true);
               tabbedPane.setEnabledAt(tabbedPane.getTabCount()-2, true);
 				}else {
             if (taskType != null) {
                taskType.setEnabled(true);
             }
             if (taskTypeName != null) {
                taskTypeName.setEnabled(false);
             }
             tabbedPane.setEnabledAt(tabbedPane.getTabCount()-1, false);
             tabbedPane.setEnabledAt(tabbedPane.getTabCount()-2, false);
				}
         }
      }
	}

   /**
    * Splits the stored '|'-separated string. Entries starting with http:, https:, / or \ go to the
    * links list, any other non-empty entry is an attachment name, and empty entries are dropped.
    */
   public void addLinksAndAttachments(SimpleJList attachments, SimpleJList webLinks, Object itemList, char separator) {
      if (itemList == null || "".equals(itemList)) return;
      Vector items=PEUtil.splitString(itemList.toString(), separator);
       for (int i=0; i<items.size(); i++) {
         String item=(String)items.elementAt(i);
         if (!"".equals(item)) {
            if (item.startsWith("http:") || item.startsWith("https:") || item.startsWith("/") || item.startsWith("\\") ) {
               webLinks.addItem(item);
            } else {
               attachments.addItem(item);
            }
         }
       }
   }

   /**
    * Joins both lists into one '|'-separated string, attachments first, which
    * addLinksAndAttachments splits again on load.
    */
   public String mergeLinksAndAttachments(SimpleJList attachments, SimpleJList webLinks) {       
       String attachString = attachments.getItems('|');
       String linksString = webLinks.getItems('|');
       return PEUtil.concaternateLists(attachString, '|', linksString, '|', '|');
   }

   /**
    * Sorts by the raw attribute key, not by the translated name shown in the combo.
    */
   private void addVisibleFields(JComboBox combo) {
 			String attributes[] = visibleAttributes;             
		   Vector attributesVector=new Vector(attributes.length); 		
			for (int i=0; i<attributes.length; i++) {
            attributesVector.add(attributes[i]);
			}
         Collections.sort(attributesVector);
      	for (int i=0; i<attributesVector.size(); i++) {
            String attribute=(String)attributesVector.elementAt(i);
            String attributeId=Task.getAttributeId(attribute);
   	        combo.addItem(new OptionItem(translate(attributeId), attribute));
         }	
   }

    /**
     * A double-click opens an attachment or a link the same way the view buttons do; on the
     * visible-field list it opens that custom field's properties.
     */
    public void mouseClicked(MouseEvent e) {
       if (e.getClickCount()==2) {
       		Object src = e.getSource();
		   if (src==attachments) {
			   String attach=(String)attachments.getSelectedItem();
			   if (attach != null) {
			      try {
                  if (projectClient.client.isOnLine()) {
                  HTTPRequest request=new HTTPRequest();
                  request.addParameter("session", PEUtil.createSession(projectClient.client.getUserId(), projectClient.client.getPassword()));
                  String command="attachments/"+currentTask.id+"/"+attach+"?"+request.getCommandParamString();
                  executeWeb(command);
							} else {
                     String filename="attachments/"+currentTask.id+"/"+attach;
                     File file=new File(PEUtil.getDataRootPath()+filename);
                     String fullPath=file.getCanonicalPath();
                     Runtime r=Runtime.getRuntime();
                     r.exec(new String[] {projectClient.defaultWebBrowser, fullPath});
     	   				}
						} catch (Exception ex) {
							projectClient.errorLog(translate("id_err_service_failed"), ex.toString());
						}
					}
				} else if (src == webLinks) {
                  String link=(String)webLinks.getSelectedItem();
                  if (link != null) {
                     try {
                        String filename=null;
                        if (!(link.startsWith("http:") || link.startsWith("https:"))) {
                           File fileLink=new File(projectClient.getLinkRootPath() ,link);
                           filename=fileLink.getAbsolutePath(); 
                        } else {
                           filename=link;
                        }
                        Runtime r=Runtime.getRuntime();
                        r.exec(new String[] {projectClient.defaultWebBrowser, filename});
                     } catch (Exception ex) {
                        projectClient.errorLog(translate("id_err_service_failed"), ex.toString());
                     }
                  }
   		   } else if (src == visibleFieldList) {
		   openSelectedCustomField();
           }
       }
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
   }

   public void mouseEntered(MouseEvent e) {
   }

   public void mouseExited(MouseEvent e) {
   }

   /**
    * Opens the properties dialog for the selected custom field and stores the edited properties if
    * it closes with OK. Other field keys are ignored.
    */
   private void openSelectedCustomField() {
      OptionItem selectedOption=(OptionItem)visibleFieldList.getSelectedItem();
      String fieldName=(String)selectedOption.getValue();
      if (fieldName != null && fieldName.startsWith("custom") && fieldName.length()<9) {
         String customFieldNoStr=fieldName.substring(6);
         int customFieldNo=PEUtil.string2Int(customFieldNoStr);
         CustomPropertiesDialog dialog=new CustomPropertiesDialog(projectClient, custom[customFieldNo].getProperties(), customFieldNo);
         dialog.refreshDialogTitle();
         dialog.showDialog();
         if (dialog.closeOk) {
            if (custom[customFieldNo] != null) {
               custom[customFieldNo].setProperties(dialog.getCustomProperties());
            }
         }
      }
   }

	/**
	 * Fetches the full task tree once and adds a title and id item for each listed id that is
	 * found there. Ids not in the tree are dropped, and a service failure returns false after
	 * reporting it.
	 */
	private boolean populateTasks(SimpleJList list, String taskIdList, char delimiter) {
      if (taskIdList == null || "".equals(taskIdList.trim())) return true;
      String response=projectClient.client.callService("getTaskTree");
		if (!projectClient.responseOk(response)) {
         projectClient.errorLog(translate("id_err_service_failed"), response);
         return false;
      }
      Task t=new Task(response,false);
      Vector taskIdVector=PEUtil.splitString(taskIdList,delimiter);
      for (int i=0; i<taskIdVector.size(); i++) {
         String taskId=(String)taskIdVector.elementAt(i);
         Task task=t.findTask(taskId);
           if (task != null) {
               list.addItem(new OptionItem(task.title, task.id));
         }
      }
         return true;
	}

  /**
   * Captures the default toolkit's screen size into an image, writes it as a JPG to
   * reports/screenshot.jpg under the data root, and uploads it as an attachment named
   * screenshot.jpg. Any exception returns false with no message.
   */
  private boolean addScreenshot() {
      try {
         Robot robot=new Robot(); 
         BufferedImage screenShot=robot.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
			File file=new File(PEUtil.getDataRootPath()+"reports/screenshot.jpg");
         ImageIO.write(screenShot, "JPG", file);
         if (!addAttachment(file)) return false;
         attachments.addItem(file.getName());
      } catch (Exception ex) {
         return false;
      }
      return true;
   }
}
