/*
 * Collects three choices for one search-expression term: a logical operator, a task specifier and
 * a task field. The caller reads them through the getters once the modal dialog returns. fillData
 * and saveData do nothing, so each getter reads its combo's current selection. When hideAndOr is
 * set, the operator combo is disabled but keeps its selection.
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

public class SelectFieldDialog extends StandardDialog implements ActionListener {
	private static final int WIDTH = 400;
	private static final int HEIGHT = 200;
		
	private UnitJList assignedTo;
	private JButton addUserButton;
	private JButton deleteUserButton;
	private JComboBox taskSpecifierCombo;
	private JComboBox operationCombo;
	private JComboBox fieldCombo;
	private boolean hideAndOr = false;
	
	public SelectFieldDialog(ProjectClient projectClient, Dialog parent, boolean hideAndOr) {
		super(projectClient, parent);
		this.hideAndOr = hideAndOr;
	}
	
	protected String getDialogTitle() { return translate("id_add_expression"); }
	
	protected Dimension getDialogSize() { return new Dimension(WIDTH, HEIGHT); }
	
	protected boolean isDialogModal() { return true; }
	
	protected boolean fillData() { return true;	}
		
	protected boolean saveData() { return true;	}
	
	protected boolean cancelDialog() { return true; }
	
	protected JPanel createMainPanel(Color bg) {
		JPanel container = new JPanel(null);
		container.setBackground(bg);
		
		// Row 1. ANDs and ORs
		int h = 30; 
		int cy = 10;
		operationCombo = createComboBox(container, "id_logical_operator", 10, cy, 150, 80);
		operationCombo.addItem(new OptionItem("And","&"));
		operationCombo.addItem(new OptionItem("Or","|"));
		// A disabled combo keeps its first entry, so getLogicalOperator still returns "&" here.
		if (hideAndOr) operationCombo.setEnabled(false);

		// Row 2. The task specifier
		cy += h;
		taskSpecifierCombo = createComboBox(container, "id_task_specifier", 10, cy, 150, 190);
		// The specifier combo is editable, so a typed specifier can be used alongside the listed
		// ones. getTaskSpecifier handles both cases.
		taskSpecifierCombo.setEditable(true);
		// An empty first entry makes "" the default specifier.
		taskSpecifierCombo.addItem(new OptionItem("",""));
		taskSpecifierCombo.addItem(new OptionItem(translate("id_this"), "this"));
		taskSpecifierCombo.addItem(new OptionItem(translate("id_parent"), "parent"));
		taskSpecifierCombo.addItem(new OptionItem(translate("id_sibling"), "sibling"));
		taskSpecifierCombo.addItem(new OptionItem(translate("id_first_child"), "first_child"));
		taskSpecifierCombo.addItem(new OptionItem(translate("id_last_child"), "last_child"));
		taskSpecifierCombo.addItem(new OptionItem(translate("id_parent_parent"), "parent.parent"));
		taskSpecifierCombo.addItem(new OptionItem(translate("id_parent_sibling"), "parent.sibling"));

		// Row 3. The combo box with fields. 
		cy += h;
		fieldCombo = createComboBox(container, "id_field", 10, cy, 150, 190);
		addAllFields(fieldCombo, true);
		
		return container;
	}
	
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
	}
	
	protected void dialogIsOpened() {
	}
	
	
	/**
	 * Labels come from translating each attribute's id, while values stay the raw attribute names.
	 * Sorting happens on the raw names, so the visible labels are not necessarily in alphabetical
	 * order. When extended is true, all task attributes are used; otherwise only the basic ones.
	 */
	private void addAllFields(JComboBox combo, boolean extended) {
		Vector attributesVector;
		if (extended) {
			String [] attributes = Task.getTaskAttributes();
			attributesVector = new Vector(attributes.length);
			for (int i=0; i<attributes.length; i++) attributesVector.add(attributes[i]);
		} else {
			String [] attributes = Task.getBasicAttributes();
			attributesVector = new Vector(attributes.length);
			for (int i=0; i<attributes.length; i++) attributesVector.add(attributes[i]);
		}
		
		
		Collections.sort(attributesVector);
		for (int i=0; i<attributesVector.size(); i++) {
			String attribute = (String) attributesVector.elementAt(i);
			String attributeId = Task.getAttributeId(attribute);
			combo.addItem(new OptionItem(translate(attributeId), attribute));
		}
	}
	
	
	public String getLogicalOperator() {
		OptionItem item = (OptionItem) operationCombo.getSelectedItem();
		return (String) item.getValue();
	}
	
	
	public String getField() {
		OptionItem item = (OptionItem) fieldCombo.getSelectedItem();
		return (String) item.getValue();
	}
	
	
	public String getTaskSpecifier() {
		Object selected = taskSpecifierCombo.getSelectedItem();
		// A typed entry in the editable combo comes back as a plain String and is returned
		// unchanged. Listed entries return their OptionItem value.
		if (!(selected instanceof OptionItem)) return (String) selected;
		OptionItem taskSpecifierItem = (OptionItem) selected;
		return (String) taskSpecifierItem.getValue();
	}
	
}
