/*
 * Modal dialog that collects one transition: an action text, a from and a to option, and a list of
 * resources. The from and to combo boxes are both filled from one comma-separated options string
 * given through setOptions. The add button opens a UnitTree picker and appends the unit it
 * returns. The delete button or the Delete key removes the selected entries. saveData accepts the
 * input only when at least one resource is listed and the trimmed action is non-empty, and the
 * getters then expose the entered values.
 */
package pe;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class AddTransitionDialog extends StandardDialog implements ActionListener {
	private static final int WIDTH = 330;
	private static final int HEIGHT = 240;
	private static SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat simpleLocalDate;
	private JTextField action;
	private SimpleJComboBox fromState;
	private SimpleJComboBox toState;
	private UnitJList assignedTo;
	private JButton addUserButton;
	private JButton deleteUserButton;
	/**
	 * Comma-separated option list shared by both combo boxes. It must be set before fillData runs,
	 * or both boxes are filled from the empty default.
	 */
	private String options = "";

	public AddTransitionDialog(ProjectClient projectClient) {
		super(projectClient);
		simpleLocalDate = new SimpleDateFormat(translate("date_format"));
	}

	protected String getDialogTitle() {
		return translate("id_add_transition");
	}

	protected Dimension getDialogSize() {
		return new Dimension(WIDTH, HEIGHT);
	}

	protected boolean isDialogModal() {
		return true;
	}

	protected boolean fillData() {
		// The same list goes into both boxes, so any option can be chosen as either end of the
		// transition.
		fromState.addItems(options, ',');
		toState.addItems(options, ',');

		return true;
	}

	/**
	 * Checks resources first, then the action. Only the first failure is logged, and its false
	 * result rejects the input.
	 */
	protected boolean saveData() { // validate fields
		if ("".equals(assignedTo.getUnits())) {
			errorLog(translate("id_err_no_selected_units"), null);
			return false;
		}
		if ("".equals(action.getText().trim())) {
			errorLog(translate("id_err_no_action"), null);
			return false;
		}
		return true;
	}

	protected boolean cancelDialog() {
		return true;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	protected JPanel createMainPanel(Color bg) {
		JPanel container = new JPanel(null);
		container.setBackground(bg);

		// Rows are 30 pixels apart, with an 80-pixel label and a 190-pixel field, so fields end at
		// x 280 and the buttons sit at x 290.
		int h = 30;
		int cy = 10;

		action = createTextField(container, "id_action", 10, cy, 80, 190);
		cy += h;
		fromState = createSimpleComboBox(container, "id_from_option", 10, cy, 80, 190);
		cy += h;
		toState = createSimpleComboBox(container, "id_to_option", 10, cy, 80, 190);
		cy += h;
		// The list height is h*2-10 = 50, spanning two rows, so the add and delete buttons line up
		// beside its first and second rows.
		assignedTo = createUnitList(container, "id_resource", 10, cy, 80, 190, h*2-10, true);
		addUserButton = createButton(this, "id_add_resource", "icons/add_user_small.png", bg);
		addUserButton.setBounds(290, cy, 20, 20);
		container.add(addUserButton);
		cy += h;
		deleteUserButton = createButton(this, "id_remove_resource", "icons/delete_user_small.png", bg);
		deleteUserButton.setBounds(290, cy, 20, 20);
		container.add(deleteUserButton);
		KeyStroke delete = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true);
		// WHEN_FOCUSED means the Delete key removes entries only while the resource list has
		// focus.
		assignedTo.registerKeyboardAction(this, "Delete", delete, JComponent.WHEN_FOCUSED);

		return container;
	}

	public void actionPerformed(ActionEvent e) {
		String actionCommand = e.getActionCommand();
		if (e.getSource() == addUserButton) {
			UnitTree unitTree = new UnitTree(projectClient, this);
			// The selection is read after showDialog returns; a null result means nothing was
			// picked and the list is left unchanged.
			unitTree.showDialog();
			Unit selectedUnit = unitTree.getSelectedUnit();
			if (selectedUnit != null) {
				assignedTo.addElement(selectedUnit);
			}
		}
		if (e.getSource() == deleteUserButton || "Delete".equals(actionCommand)) {
			DefaultListModel listModel = (DefaultListModel) assignedTo.getModel();
			// Every selected value is removed from the model one at a time, by value rather than
			// by index.
			Object o[] = assignedTo.getSelectedValues();
			for (int i = 0; i < o.length; i++) {
				listModel.removeElement(o[i]);
			}
		}
		// Every event, including the ones handled above, is also passed on to StandardDialog.
		super.actionPerformed(e);
	}

	protected void dialogIsOpened() {
	}

	public String getFromOption() {
		// Casts the selected item to String; returns null when nothing is selected.
		return (String) fromState.getSelectedItem();
	}

	public String getToOption() {
		return (String) toState.getSelectedItem();
	}

	public String getUnits() {
		return assignedTo.getUnits();
	}
	public String getAction() {
		return action.getText().trim();
	}

	public void setAction(String action) {
		this.action.setText(action);
	}
}
