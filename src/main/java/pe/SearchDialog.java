/*
 * Turns a modal search form into a task search and opens the results as a report. createMainPanel
 * lays out one text field, four check boxes and six combos at fixed pixel positions, and saveData
 * reads them back to build two strings. The first is a search expression: text matches are joined
 * with " | " and filters are appended with " & ". The second is a ";"-separated list of visible
 * columns. Pressing Enter in the text field runs saveData and closes the dialog at once; if
 * nothing was selected, no report is created.
 */
package pe;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *  This is a dialog for doing advanced local search.
 */
public class SearchDialog extends StandardDialog implements ActionListener {
	private static final int WIDTH = 420;
	private static final int HEIGHT = 560;
	private String rootTaskId;
	private JTextField nameOrId;
	private TaskTree taskTree;
	private JCheckBox searchTitle;
	private JCheckBox searchTaskId;
	private JCheckBox searchGoal;
	private JCheckBox searchResult;
	private JComboBox createdBy;
	private JComboBox assignedBy;
	private JComboBox assignedTo;
	private JComboBox status;
	private JComboBox priority;
	private JComboBox taskType;
	
	public SearchDialog(ProjectClient projectClient, String rootTaskId, TaskTree taskTree) {
		super(projectClient);
		this.rootTaskId = rootTaskId;
		this.taskTree = taskTree;
	}
	
	protected String getDialogTitle() { return translate("id_detailed_search"); }
	
	protected Dimension getDialogSize() { return new Dimension(WIDTH, HEIGHT); }
	
	protected boolean isDialogModal() { return true; }
	
	protected boolean fillData() { return true; }
		
	
	/**
	 * Each text term is added only when its box is ticked and the text is non-empty. For example,
	 * text "abc" with id and title ticked and status "Started" gives "id=*abc | title=*abc &
	 * status=1" and columns "id;title;status".
	 */
	protected boolean saveData() {
		String searchStr = nameOrId.getText();
		String searchExpr = "";
		String visibleColumns = "";
		
		if (searchTaskId.isSelected() && !"".equals(searchStr)) {
			if (!"".equals(searchExpr)) searchExpr += " | ";
			if (!"".equals(visibleColumns)) visibleColumns += ";";
			searchExpr = searchExpr + "id=*" + searchStr;
			visibleColumns += "id";
		}
		
		if (searchTitle.isSelected() && !"".equals(searchStr)) {
			if (!"".equals(searchExpr)) searchExpr += " | ";
			searchExpr = searchExpr + "title=*" + searchStr;
		}
		// The title column is always shown, even when the title box is unticked or the text is
		// empty.
		if (!"".equals(visibleColumns)) visibleColumns += ";";
		visibleColumns += "title";
		
		if (searchGoal.isSelected() && !"".equals(searchStr)) {
			if (!"".equals(searchExpr)) searchExpr += " | ";
			if (!"".equals(visibleColumns)) visibleColumns += ";";
			searchExpr = searchExpr + "goal_descr=*" + searchStr;
			visibleColumns += "goal_descr";
		}
		
		if (searchResult.isSelected() && !"".equals(searchStr)) {
			if (!"".equals(searchExpr)) searchExpr += " | ";
			if (!"".equals(visibleColumns)) visibleColumns += ";";
			searchExpr = searchExpr + "result_descr=*" + searchStr;
			visibleColumns += "result_descr";
		}
		
		// The combo's first entry is "Any", so subtracting one maps it to -1, which is skipped.
		// Not started, started and completed become 0, 1 and 2.
		int statusItem = status.getSelectedIndex() - 1;
		if (statusItem >= 0) {
			if (!"".equals(searchExpr)) searchExpr += " & ";
			if (!"".equals(visibleColumns)) visibleColumns += ";";
			searchExpr = searchExpr + "status=" + statusItem;
			visibleColumns += "status";
		}
		
		OptionItem item = (OptionItem) priority.getSelectedItem();
		// The "Any" entry added in createMainPanel carries "" as its value, so only a real choice
		// adds a priority filter.
		if (!"".equals(item.getValue())) {
			if (!"".equals(searchExpr)) searchExpr += " & ";
			if (!"".equals(visibleColumns)) visibleColumns += ";";			
			searchExpr = searchExpr + "priority=" + item.getValue();
			visibleColumns += "priority";
		}
		
		item = (OptionItem) taskType.getSelectedItem();
		if (!"".equals(item.getValue())) {
			if (!"".equals(searchExpr)) searchExpr += " & ";
			if (!"".equals(visibleColumns)) visibleColumns += ";";			
			searchExpr = searchExpr + "task_type=" + item.getValue();
			visibleColumns += "task_type";
		}
		
		item = (OptionItem) createdBy.getSelectedItem();
		// populateUnits gives "Any" the value "-1", which skips the filter. "None" carries "", so
		// it still adds "created_by=#" with nothing after the "#".
		if (!"-1".equals(item.getValue())) {
			if (!"".equals(searchExpr)) searchExpr += " & ";
			if (!"".equals(visibleColumns)) visibleColumns += ";";
			searchExpr = searchExpr + "created_by=#" + item.getValue();
			visibleColumns += "created_by_name";
		}

		item = (OptionItem) assignedBy.getSelectedItem();
		if (!"-1".equals(item.getValue())) {
			if (!"".equals(searchExpr)) searchExpr += " & ";
			if (!"".equals(visibleColumns)) visibleColumns += ";";
			searchExpr = searchExpr + "assigned_by=#" + item.getValue();
			visibleColumns += "assigned_by_name";
		}
		
		item = (OptionItem) assignedTo.getSelectedItem();
		if (!"-1".equals(item.getValue())) {
			if (!"".equals(searchExpr)) searchExpr += " & ";
			if (!"".equals(visibleColumns)) visibleColumns += ";";
			searchExpr = searchExpr + "assigned_to=#" + item.getValue();
			visibleColumns += "assigned_to_name";
		}
		
		// With no terms and no filters, the dialog closes without a report; the title-only column
		// list is discarded.
		if ("".equals(searchExpr)) return true;

		// Insert the results report
		TaskList list = new TaskList(projectClient);
		// The report is scoped to the root task passed in at construction and opened without its
		// settings panel. It is then registered under the same translation key used for its name.
		list.setRootTaskId(rootTaskId);
		list.setName(projectClient.translate("id_search_results"));
		list.setSearchExpr(searchExpr);
		list.setVisibleColumns(visibleColumns);
		list.setSortType("");
		list.setSortUp("0");
		list.showReportListNoSettings();
		projectClient.addReport("id_search_results", list);

		return true;
	}
	
	protected boolean cancelDialog() { return true; }
	
	
	protected JPanel createMainPanel(Color bg) {
		JPanel container = new JPanel(null);
		container.setBackground(bg);
		
		// Add image
		ImageIcon picture = new ImageIcon("icons/search_large.png");
		JLabel pictureLabel = new JLabel(picture);
		pictureLabel.setBounds(10,10,128,128);
		container.add(pictureLabel);
		
		// Name or ID of task. Text field
		int h = 30;
		int cy = 10;
		int cx = 148;
		// The action listener lets Enter in this field trigger actionPerformed, which searches and
		// closes the dialog.
		nameOrId = createTextField(container, "id_search_text", cx, cy, 140, 230, true); nameOrId.addActionListener(this);
		
		// Row 2: search_task_id. Check box
		cy += h + 20;
		searchTaskId = createCheckBox(container, "id_search_task_id", cx, cy, 310);
		// Task id and title searches are on by default; goal and result searches start off.
		searchTaskId.setSelected(true);

		// Row 3: search_title. Check box
		cy += h;
		searchTitle = createCheckBox(container, "id_search_title", cx, cy, 310);
		searchTitle.setSelected(true);
		
		// Row 4: search_goal. Check box
		cy += h;
		searchGoal = createCheckBox(container, "id_search_goal", cx, cy, 310);
		
		// Row 5: search_result. Check box
		cy += h;
		searchResult = createCheckBox(container, "id_search_result", cx, cy, 310);
		
		// Row 6: status filter. Combo
		cy += h;
		status = createComboBox(container, "id_task_status", cx, cy, 140, 230, true);
		status.setToolTipText(translate("id_task_status_tooltip"));
		// The icon and text arrays share indexes with the combo entries. The renderer pairs them
		// by position, and saveData depends on that order.
		ImageIcon [] statusIcons = new ImageIcon[4]; 
		statusIcons[0] = new ImageIcon("icons/tmppar.gif");
		statusIcons[1] = new ImageIcon("icons/red.gif");
		statusIcons[2] = new ImageIcon("icons/yellow.gif");
		statusIcons[3] = new ImageIcon("icons/green.gif");
		String [] statusTexts = new String[4]; 
		statusTexts[0] = translate("id_any");
		statusTexts[1] = translate("id_not_started");
		statusTexts[2] = translate("id_started");
		statusTexts[3] = translate("id_completed");
		// The entries are plain strings rather than OptionItems, which is why saveData reads this
		// combo by index instead of by value.
		for (int i=0; i<statusTexts.length; i++)
			status.addItem(statusTexts[i]);
		IconListCellRenderer statusListRenderer = new IconListCellRenderer(statusTexts,statusIcons);				
		status.setRenderer(statusListRenderer);
		
		// Row 7. Priority. Combo
		cy += h+20;
		priority = createComboBox(container, "id_priority", cx, cy, 140, 230, true);
		priority.setToolTipText(translate("id_priority_tooltip"));
		priority.addItem(new OptionItem(translate("id_any"),""));
		fillJComboBox(priority, projectClient.priorityVector);
		
		// Row 8. Task types. Combo
		cy += h+20;
		taskType = createComboBox(container, "id_task_type", cx, cy, 140, 230, true);
		taskType.setToolTipText(translate("id_task_type_tooltip"));
		taskType.addItem(new OptionItem(translate("id_any"),""));
		fillJComboBox("getTaskTypes", taskType, "task_types", "type_descr");
		
		// Row 9. Created by. Combo
		cy += h+20;
		createdBy = createComboBox(container, "id_created_by", cx, cy, 140, 230, true);
		createdBy.setToolTipText(translate("id_created_by_tooltip"));
		populateUnits(createdBy);
		
		// Row 10. Assigned by. Combo
		cy += h+20;
		assignedBy = createComboBox(container, "id_assigned_by", cx, cy, 140, 230, true);
		assignedBy.setToolTipText(translate("id_assigned_by_tooltip"));
		populateUnits(assignedBy);

		// Row 11. Assigned to. Combo
		cy += h+20;
		assignedTo = createComboBox(container, "id_assigned_to", cx, cy, 140, 230, true);
		assignedTo.setToolTipText(translate("id_assigned_to_tooltip"));
		populateUnits(assignedTo);
		
		return container;
	}
	
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == nameOrId) {
			// This calls saveData directly and marks the dialog as closed with OK before disposing
			// it. The event is still passed on to StandardDialog afterwards.
			saveData();
			closeOk = true;
			dispose();
			setVisible(false);
		}
		super.actionPerformed(e);
	}
	
	
	protected void dialogIsOpened() {
		nameOrId.requestFocusInWindow();
	}
	
	/**
	 * Populates a JComboBox with the project units.
	 * 
	 * @param list is the list of the combo box
	 */
	private void populateUnits(JComboBox list) {
		if (list == null) {
			return;
		}
		// The two fixed entries come first: "-1" means no filter and "" means no user. The
		// sentinels must match the checks in saveData.
		list.addItem(new OptionItem(translate("id_any"), "-1"));
		list.addItem(new OptionItem(translate("id_none"), ""));
		Vector units = projectClient.unitTree.getUnits();
		// The loop starts at index 1, so the first element of the unit list never becomes an
		// option.
		for (int i = 1; i < units.size(); i++) {
			Unit unit = (Unit) units.elementAt(i);
			list.addItem(new OptionItem(unit.name, unit.id));
		}
	}
	
}
