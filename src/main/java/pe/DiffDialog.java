/*
 * Modal dialog that shows a current-task choice above three file lists, filled from vectors the
 * caller supplies. The setters must run before fillData, because fillData copies each vector into
 * its combo box or list once. Changes made to the vectors afterwards are not shown. saveData and
 * cancelDialog always return true, and getCurrentTask reads the chosen item back from the combo.
 */
package pe;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Dialog listing the inserted, updated and removed files.
 */
public class DiffDialog extends StandardDialog {
	/**
	 * Items come from currentTasks and are cast back to Task in getCurrentTask.
	 */
	private SimpleJComboBox currentTaskCombo;
	private SimpleJList insertedNodesList;
	private SimpleJList updatedNodesList;
	private SimpleJList removedNodesList;
	
	/**
	 * The setters replace these vectors rather than copying them, and the getters return the same
	 * objects.
	 */
	private Vector currentTasks = new Vector();
	private Vector insertedNodes = new Vector();
	private Vector updatedNodes = new Vector();
	private Vector removedNodes = new Vector();

	/**
	 * Translation key for the title, shared by every instance.
	 */
	private static String reportTitleId = "id_commit_and_update";
	
	public DiffDialog(ProjectClient projectClient) {
		super(projectClient);
	}	
	
	/**
	 * Returns the title of the dialog.
	 * @return title
	 */
	protected String getDialogTitle() {		
		return translate(reportTitleId);		
	}
	
	/**
	 * Returns the initial size for the dialog.
	 * @return dimension
	 */
	protected Dimension getDialogSize() {
		return new Dimension(710,580);
	}	

	/**
	 * Gets if the dialog is modal.
	 * @return true or false
	 */	
	protected boolean isDialogModal() {
		return true;
	}
	
	/**
	 * Fill the dialog data.
	 * @return true
	 */		
	protected boolean fillData() {		
		// Elements must be Task objects for the cast in getCurrentTask to succeed.
		for (int i=0; i<currentTasks.size(); i++) {
			currentTaskCombo.addItem(currentTasks.elementAt(i));
		}
		
		for (int i=0; i<insertedNodes.size(); i++) {
			// Each node vector must hold only FileNode objects, or this cast throws
			// ClassCastException.
			FileNode node = (FileNode) insertedNodes.elementAt(i);
			insertedNodesList.addItem(node);
		}
		
		for (int i=0; i<updatedNodes.size(); i++) {
			FileNode node = (FileNode) updatedNodes.elementAt(i);
			updatedNodesList.addItem(node);
		}
		
		for (int i=0; i<removedNodes.size(); i++) {
			FileNode node = (FileNode) removedNodes.elementAt(i);
			removedNodesList.addItem(node);
		}
		
		return true;
	}
	
	/**
	 * Save the dialog data.
	 * @return true
	 */		
	protected boolean saveData() {
		return true;		
	}	
	
	/**
	 * Cancel the dialog.
	 * @return true
	 */		
	protected boolean cancelDialog() {
		return true;		
	}

	/**
	 * Creates the main panel for the dialog
	 * @param bg color for background
	 * @return the main panel
	 */			
	protected JPanel createMainPanel(Color bg) {
		// Null layout with absolute positions: the combo is at y 10, and the lists follow at y 40,
		// 190 and 340. Each list is a 20-pixel label over a 120-pixel scroll pane, so the last one
		// ends at y 480 inside the 580-pixel dialog.
		JPanel container = new JPanel(null);			     
		container.setBackground(bg);
				
		int h = 30;
		int cy = 10;						
		int t0 = 10;
		int t1 = 150;
		int t2 = 240;
		Color textColor = getBackground();
		
		currentTaskCombo = createSimpleComboBox(container, "id_current_task",t0,cy,120,560);
		currentTaskCombo.setToolTipText(translate("id_current_task_tooltip"));

		cy += h;
		
		insertedNodesList = createList(container,"id_inserted_files",t0,cy,680,h*4);
		insertedNodesList.setToolTipText(translate("id_inserted_files_tooltip"));

		cy += h*5;
		
		updatedNodesList = createList(container,"id_updated_files",t0,cy,680,h*4);
		updatedNodesList.setToolTipText(translate("id_updated_files_tooltip"));

		cy += h*5;
		
		removedNodesList = createList(container,"id_removed_files",t0,cy,680,h*4);
		removedNodesList.setToolTipText(translate("id_removed_files_tooltip"));
		
		return container;			
	}
	
	/**
	 * Places a translated label at y and the scrolled list 20 pixels below it, at the given
	 * height. Each list gets its own DefaultListModel. parent must be non-null for the scroll pane
	 * to be added.
	 */
	protected SimpleJList createList(Container parent,String label, int x, int y,int width, int height) {
		JLabel nameLabel = new JLabel(translate(label),JLabel.LEFT);
		nameLabel.setBounds(x,y,width,20);
		if (parent!=null) parent.add(nameLabel);
		SimpleJList t = new SimpleJList();
		t.setModel(new DefaultListModel());
		JScrollPane sp = new JScrollPane(t);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sp.setBounds(x,y+20,width,height);		
		parent.add(sp);
		return t;
	}
	
	/**
	 * The action command picks which list loses its selected items, and every event then reaches
	 * StandardDialog as well.
	 */
	public void actionPerformed(ActionEvent e) {
		String actionCommand = e.getActionCommand();
		e.getSource();		
		if ("RemoveInserted".equals(actionCommand)) insertedNodesList.removeSelectedItems();
		if ("RemoveUpdated".equals(actionCommand)) updatedNodesList.removeSelectedItems();
		if ("RemoveRemoved".equals(actionCommand)) removedNodesList.removeSelectedItems();
		super.actionPerformed(e);
	}

	/**
	 * Fills the combo with either all task attributes or only the basic ones, sorted by raw
	 * attribute name. Each item shows the translated label for the attribute's id and keeps the
	 * attribute itself as the value. Because sorting uses the raw names, the visible labels need
	 * not appear in alphabetical order.
	 */
	private void addAllFields(JComboBox combo,boolean extended) {
		Vector attributesVector;
		if (extended) {
			String[] attributes = Task.getTaskAttributes();
			attributesVector = new Vector(attributes.length);
			for (int i=0; i<attributes.length; i++) {
				attributesVector.add(attributes[i]);
			}
		} else {
			String[] attributes = Task.getBasicAttributes();
			attributesVector = new Vector(attributes.length);
			for (int i=0; i<attributes.length; i++) {
				attributesVector.add(attributes[i]);
			}			
		}
		Collections.sort(attributesVector);
		for (int i=0; i<attributesVector.size(); i++) {
			String attribute = (String)attributesVector.elementAt(i);
			String attributeId = Task.getAttributeId(attribute);
			combo.addItem(new OptionItem(translate(attributeId),attribute));
		}		
	}

	/**
	 * Returns the selected combo item cast to Task, or null when nothing is selected.
	 */
	public Task getCurrentTask() {
		return (Task)currentTaskCombo.getSelectedItem();
	}

	public Vector getCurrentTasks() {
		return currentTasks;
	}

	/**
	 * Must be called before fillData for the tasks to appear in the combo.
	 */
	public void setCurrentTasks(Vector currentTasks) {
		this.currentTasks = currentTasks;
	}

	public Vector getInsertedNodes() {
		return insertedNodes;
	}

	public void setInsertedNodes(Vector insertedNodes) {
		this.insertedNodes = insertedNodes;
	}

	public Vector getRemovedNodes() {
		return removedNodes;
	}

	public void setRemovedNodes(Vector removedNodes) {
		this.removedNodes = removedNodes;
	}

	public Vector getUpdatedNodes() {
		return updatedNodes;
	}

	public void setUpdatedNodes(Vector updatedNodes) {
		this.updatedNodes = updatedNodes;
	}
}
