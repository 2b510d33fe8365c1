/*
 * Modal dialog that edits one custom field definition: its name, its value type, the
 * comma-separated options and the state transitions that apply only to the "enum" type, and a
 * mandatory flag. createMainPanel builds every widget, so it must run before fillData, saveData or
 * getCustomProperties, which all dereference those fields. fillData loads the widgets from the
 * supplied Properties, or just a default name when none is given, and saveData checks the name and
 * blanks options and transitions for non-enum types. getCustomProperties then reads the widgets
 * back into a new Properties object under the keys name, type, options, mandatory and transitions.
 */
package pe;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Custom properties dialog.
 */
public class CustomPropertiesDialog extends StandardDialog implements ActionListener, ItemListener {
	private static final int WIDTH = 440;
	private static final int HEIGHT = 390;

	/**
	 * When null the dialog describes a new field, and fillData only fills in a default name.
	 */
	private Properties customProperties = null;

	private JTextField name;
	private JComboBox type;
	private JTextField options;
	private JCheckBox mandatory;
	/**
	 * Field number shown in the title as "customN" and passed to getCustomName to get the default
	 * name.
	 */
	private int customNo;

	private SimpleJList transitions;
	private JButton addTransitionButton;
	private JButton removeTransitionButton;

	/**
	 * Constructor
	 * 
	 * @param projectClient
	 * @param customProperties
	 * @param customNo
	 */
	public CustomPropertiesDialog(ProjectClient projectClient,
			Properties customProperties, int customNo) {
		super(projectClient);
		this.customProperties = customProperties;
		this.customNo = customNo;
	}

	/**
	 * Returns dialog title
	 * 
	 * @see pe.StandardDialog#getDialogTitle()
	 */
	protected String getDialogTitle() {
		// For example, customNo 3 yields the translated title followed by " (custom3)".
		return translate("id_custom_properties") + " (custom" + customNo + ")";
	}

	/**
	 * Refresh dialog title (giving current custom field number).
	 */
	public void refreshDialogTitle() {
		setTitle(getDialogTitle());
	}

	/**
	 * Returns dialog size
	 * 
	 * @see pe.StandardDialog#getDialogSize()
	 */
	protected Dimension getDialogSize() {
		return new Dimension(WIDTH, HEIGHT);
	}

	/**
	 * Returns whether dialog is modal or not
	 * 
	 * @see pe.StandardDialog#isDialogModal()
	 */
	protected boolean isDialogModal() {
		return true;
	}

	/**
	 * Fills user interface with object's properties.
	 * 
	 * @see pe.StandardDialog#fillData()
	 */
	protected boolean fillData() {
		// With no properties, options, transitions and mandatory keep the state createMainPanel
		// gave them.
		if (customProperties == null) {
			name.setText(projectClient.getCustomName(customNo));
			name.requestFocusInWindow();
			name.selectAll();
			enableOptionsForType();
		} else {
			if (customProperties.getProperty("name") != null) {
				name.setText(customProperties.getProperty("name"));
				// A stored but blank name falls back to the default, and it is selected so that
				// typing replaces it.
				if ("".equals(name.getText())) {
					// Handle empty name case
					name.setText(projectClient.getCustomName(customNo));
					name.requestFocusInWindow();
					name.selectAll();
				}
			}

			String typeStr = customProperties.getProperty("type");
			if (typeStr != null) {
				// The loop does not stop at a match, and if nothing matches the combo keeps its
				// current selection.
				for (int i = 0; i < type.getItemCount(); i++) {
					OptionItem item = (OptionItem) type.getItemAt(i);
					if (typeStr.equals(item.getValue())) {
						type.setSelectedIndex(i);
					}
				}
				// Called directly because itemStateChanged fires only when the selection actually
				// changes, for example not when the stored type is the item already selected.
				enableOptionsForType();
			}
			if (customProperties.getProperty("options") != null) {
				options.setText(customProperties.getProperty("options"));
			}

			String mand = customProperties.getProperty("mandatory");
			// Only the exact string "1" checks the box, so null or any other value clears it.
			if ("1".equals(mand)) {
				mandatory.setSelected(true);
			} else {
				mandatory.setSelected(false);
			}

			// Transitions from properties
			if (customProperties.getProperty("transitions") != null) {
				String transitionsStr = customProperties
						.getProperty("transitions");
				populateTransitions(transitionsStr);
			}
		}
		return true;
	}

	/**
	 * Saves user interface data to data structures
	 * 
	 * @see pe.StandardDialog#saveData()
	 */
	protected boolean saveData() {
		// name
		name.setText(name.getText().trim());
		// The trimmed text is written back so that getCustomProperties returns the trimmed name. A
		// blank name is logged and the save is rejected by returning false.
		if ("".equals(name.getText())) {
			errorLog(translate("id_err_blank_name"), null);
			return false;
		}

		// If type is not Options, delete options and transitions
		OptionItem selectedType = (OptionItem) type.getSelectedItem();
		// Clearing the widgets here means getCustomProperties later writes empty options and
		// transitions for every type other than "enum".
		if (selectedType != null
				&& !"enum".equals(selectedType.getValue())) {
			options.setText("");
			transitions.removeAllItems();
		}

		return true;
	}

	/**
	 * @see pe.StandardDialog#cancelDialog()
	 */
	protected boolean cancelDialog() {
		return true;
	}

	/**
	 * Creates main panel user interface.
	 * 
	 * @param bg
	 * @return main panel user interface.
	 */
	protected JPanel createMainPanel(Color bg) {
		// With a null layout every component is placed by explicit bounds, and cy moves down 30
		// pixels per row.
		JPanel container = new JPanel(null);
		container.setBackground(bg);

		// Display custom properties
		int h = 30;
		int cy = 10;
		name = createTextField(container, "id_custom_name", 10, cy, 140, 240);
		name.setToolTipText(translate("id_custom_name_tooltip"));

		cy += h;

		type = createComboBox(container, "id_custom_type", 10, cy, 140, 240);
		type.setToolTipText(translate("id_custom_type_tooltip"));
		type.addItem(new OptionItem(translate("id_text"), "string"));
		type.addItem(new OptionItem(translate("id_options"), "enum"));
		type
				.addItem(new OptionItem(translate("id_number"), "int"));
		type.addItem(new OptionItem(translate("id_decimal_number"),
				"float"));
		type.addItem(new OptionItem(translate("id_date"), "date"));
		type.addItem(new OptionItem(translate("id_time"), "time"));
		type.addItem(new OptionItem(translate("id_user"), "user"));
		type.addItem(new OptionItem(translate("id_resource"), "unit"));
		type.addItem(new OptionItem(translate("id_multi_line_text"),
				"text"));
		type.addItemListener(this);

		cy += h;
		options = createTextField(container, "id_custom_options", 10, cy, 140,
				240);
		options.setToolTipText(translate("id_custom_options_tooltip"));

		cy += h;
		// The label takes 20 pixels and the list h * 5 = 150, so advancing by h * 6 = 180 below
		// leaves a 10-pixel gap before the checkbox.
		transitions = createSimpleJList(container, "id_transitions", 10, cy,
				380, h * 5);
		transitions.setToolTipText(translate("id_transitions_tooltip"));
		addTransitionButton = createButton(this, "id_add_transition",
				"icons/new_small.png", bg);
		// The list spans x 10 to 390, so the buttons at x 400 sit just to its right.
		addTransitionButton.setBounds(400, cy + 20, 20, 20);
		container.add(addTransitionButton);
		removeTransitionButton = createButton(this, "id_remove_transition",
				"icons/delete_small.png", bg);
		removeTransitionButton.setBounds(400, cy + 50, 20, 20);
		container.add(removeTransitionButton);

		cy += h * 6;
		mandatory = createCheckBox(container, "id_custom_mandatory", 10, cy,
				380);
		mandatory.setToolTipText(translate("id_custom_mandatory_tooltip"));

		return container;
	}

	/**
	 * When dialog is opened, set focus to first item
	 */
	protected void dialogIsOpened() {
		name.requestFocusInWindow();
	}

	/**
	 * Returns custom fields properties
	 * 
	 * @return custom fields properties
	 */
	public Properties getCustomProperties() {
		Properties p = new Properties();
		p.setProperty("name", name.getText());
		OptionItem selectedType = (OptionItem) type.getSelectedItem();
		// The stored type is the item's code value, such as "enum", not its translated label.
		p.setProperty("type", (String) selectedType.getValue());
		p.setProperty("options", PEUtil.trimStringVector(options.getText(),
				','));
		if (mandatory.isSelected()) {
			p.setProperty("mandatory", "1");
		} else {
			p.setProperty("mandatory", "0");
		}
		// Each item value already contains commas, in the form "action:from,to,units".
		p.setProperty("transitions", transitions.getItems(','));

		return p;
	}

	private SimpleJList createSimpleJList(Container parent, String label, int x,
			int y, int width, int height) {
		JLabel nameLabel = new JLabel(translate(label), SwingConstants.LEFT);
		nameLabel.setBounds(x, y, width, 20);
		if (parent != null) {
			parent.add(nameLabel);
		}

		// Returns the list itself rather than its scroll pane, because callers work with its
		// items.
		SimpleJList t = new SimpleJList();
		JScrollPane sp = new JScrollPane(t);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sp.setBounds(x, y + 20, width, height);
		parent.add(sp);

		return t;
	}

	/**
	 * @see pe.StandardDialog#actionPerformed(ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		String actionCommand = e.getActionCommand();
		Object src = e.getSource();
		// Adding needs non-blank options, because the trimmed options text is what the transition
		// dialog is given to choose the from and to values.
		if (src == addTransitionButton && !"".equals(options.getText().trim())) {
			AddTransitionDialog dialog = new AddTransitionDialog(projectClient);
			dialog.setOptions(options.getText().trim());
			dialog.showDialog();
			if (dialog.closedOk()) {
				// Add transition to the list
				String text = createVisibleText(dialog.getAction(), dialog
						.getFromOption(), dialog.getToOption(), dialog
						.getUnits());
				// For example, action "close", from "open", to "done" and units "a;b" give the
				// value "close:open,done,a;b", while the label shows unit names instead of IDs.
				String transition = dialog.getAction() + ":"
						+ dialog.getFromOption() + "," + dialog.getToOption()
						+ "," + dialog.getUnits();
				OptionItem o = new OptionItem(text, transition);
				transitions.addItem(o);
			}
		}
		// A "DeleteField" action command also removes the selected transitions, whatever its
		// source.
		if (src == removeTransitionButton
				|| "DeleteField".equals(actionCommand)) {
			transitions.removeSelectedItems();
		}
		// The base dialog still handles every event, including its own buttons.
		super.actionPerformed(e);
	}

	private String displayUnits(String unitList) {
		String list = "";
		// Unit IDs are separated by semicolons. IDs that findUnit cannot resolve are skipped
		// silently, so "a;b" with only "a" known gives just that unit's name.
		Vector units = PEUtil.splitString(unitList, ';');
		for (int i = 0; i < units.size(); i++) {
			String unitId = (String) units.elementAt(i);
			Unit u = projectClient.unitTree.findUnit(unitId);
			if (u != null) {
				// Separators go only between names, so the result never starts with ", " and is
				// empty when no ID resolves.
				if (!"".equals(list)) {
					list += ", ";
				}
				list += u.name;
			}
		}
		return list;
	}

	private String createVisibleText(String action, String fromOption,
			String toOption, String units) {
		// Builds the visible label as "action: from <to> to <by> unit names", using the translated
		// words.
		return action + ": " + fromOption + " " + translate("id_to")
				+ " " + toOption + " " + translate("id_by") + " "
				+ displayUnits(units);
	}

	// Parses string-based transitions and populates the transitions list
	private void populateTransitions(String transitionsStr) {
		// Builds the same label and value format as actionPerformed, so loaded transitions and
		// newly added ones look and save the same way.
		Vector transitionVector = PEUtil.parseTransitions(transitionsStr);
		for (int i = 0; i < transitionVector.size(); i++) {
			Transition t = (Transition) transitionVector.elementAt(i);

			String text = createVisibleText(t.getAction(), t.getFromOption(), t
					.getToOption(), t.getUnits());
			String transition = t.getAction() + ":" + t.getFromOption() + ","
					+ t.getToOption() + "," + t.getUnits();
			OptionItem o = new OptionItem(text, transition);
			transitions.addItem(o);
		}
	}

	/**
	 * When custom type changes, enable custom options and transitions
	 * if it is an options type.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == type) {
			enableOptionsForType();
		}
	}

	/**
	 * The one place that ties the enabled state of the options field, the transitions list and
	 * both buttons to whether the type is "enum". With no selection nothing is changed.
	 */
	private void enableOptionsForType() {
		OptionItem selectedType = (OptionItem) type.getSelectedItem();
		if (selectedType != null) {
			boolean enumType = "enum".equals(selectedType.getValue());
			options.setEnabled(enumType);
			transitions.setEnabled(enumType);
			addTransitionButton.setEnabled(enumType);
			removeTransitionButton.setEnabled(enumType);
		}
	}
}
