/*
 * Runs a modal dialog that collects the settings for importing tasks from a text file: whether the
 * first line is imported, which column separator is used, and an ordered list of task fields, one
 * per column. fillData reads three properties that share the "id_import_from_text" prefix into the
 * controls, and saveData writes the controls back to them. createMainPanel must run before
 * fillData, because fillData reads the controls it builds. actionPerformed edits the field list
 * from the buttons and the Delete key. Afterwards, callers read the choices through
 * importFirstLine, getColumnSeparatorChar and getFieldsToImport.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
* Name: ImportTextDialog
* <p>
* Description: Import text dialog
*/

public class ImportTextDialog extends StandardDialog
{
	private JComboBox firstLineCombo;
	private JComboBox columnSeparatorCombo;
	private JComboBox addImportFieldsCombo;
	private SimpleJList importFieldsList;
	private JButton addImportFieldButton;
	private JButton clearImportFieldButton;
	private JButton moveUpButton;
	private JButton moveDownButton;

	/**
	 * Used both as the key for the translated dialog title and as the prefix of every property
	 * this dialog reads and writes.
	 */
	private static String reportTitleId = "id_import_from_text";

	public ImportTextDialog(ProjectClient projectClient)
	{
		super(projectClient);
	}

	protected String getDialogTitle()
	{
		return translate(reportTitleId);
	}

	protected Dimension getDialogSize()
	{
		return new Dimension(380,450);
	}

	protected boolean isDialogModal()
	{
		return true;
	}

	protected boolean fillData()
	{
		// The stored values are combo indexes, so their meaning depends on the order of the
		// addItem calls in createMainPanel. The default "0" selects the first item: "no" for the
		// first line and tab for the separator.
		int firstLineIndex = PEUtil.string2Int(projectClient.properties.getProperty(reportTitleId + ".first_line", "0"));
		int columnSeparatorIndex = PEUtil.string2Int(projectClient.properties.getProperty(reportTitleId + ".column_separator", "0"));

		String importFields = projectClient.properties.getProperty(reportTitleId + ".import_fields", "");
		DefaultListModel listModel = (DefaultListModel)importFieldsList.getModel();
		Vector fields = PEUtil.splitString(importFields, ';');
		for (int i = 0; i < fields.size(); i++)
		{
			String field = (String)fields.elementAt(i);
			// An empty entry is what saveData writes for a "do not import" item, so it is restored
			// as that item and the later columns keep their positions.
			if ("".equals(field))
			{
				OptionItem item = new OptionItem(translate("id_do_not_import"), "");
				listModel.addElement(item);
				continue;
			}
			String attributeId = Task.getAttributeId(field);
			// An entry with no attribute id, or with no translation, is dropped, so every later
			// field moves up one column.
			if (attributeId != null)
			{
				String name = translate(attributeId);
				if (name != null)
				{
					OptionItem item = new OptionItem(name, field);
					listModel.addElement(item);
				}
			}
		}

		firstLineCombo.setSelectedIndex(firstLineIndex);
		columnSeparatorCombo.setSelectedIndex(columnSeparatorIndex);

		return true;
	}

	protected boolean saveData()
	{
		// Joins the item values with ';' and adds no trailing separator. For example, items with
		// values "a", "" and "b" give "a;;b".
		StringBuffer fields = new StringBuffer();
		DefaultListModel listModel = (DefaultListModel)importFieldsList.getModel();
		for (int i = 0; i < listModel.size(); i++)
		{
			OptionItem item = (OptionItem)listModel.elementAt(i);
			if (i > 0)
				fields.append(';');
			fields.append(item.getValue());
		}
		String importFields = fields.toString();

		// Indexes are stored rather than the translated labels, so the saved choice does not
		// depend on the interface language.
		int firstLineIndex = firstLineCombo.getSelectedIndex();
		int columnSeparatorIndex = columnSeparatorCombo.getSelectedIndex();

		projectClient.properties.setProperty(reportTitleId + ".first_line", projectClient.int2String(firstLineIndex));
		projectClient.properties.setProperty(reportTitleId + ".column_separator", projectClient.int2String(columnSeparatorIndex));
		projectClient.properties.setProperty(reportTitleId + ".import_fields", importFields);

		return true;
	}

	/**
	 * Closes without touching the properties, so the last saved settings remain.
	 */
	protected boolean cancelDialog()
	{
		return true;
	}

	protected JPanel createMainPanel(Color backColor)
	{
		JPanel container = new JPanel(new BorderLayout());
		container.setBackground(Color.WHITE);

		// Rows are laid out 30 pixels apart, starting at y = 10.
		int rowHeight = 30;
		int rowY = 10;
		int leftX = 10;
		int midX = 150;
		int rightX = 240;

		Color bc = getBackground();

		JTabbedPane tabs = new JTabbedPane();

		// With a null layout, every child needs explicit bounds from setBounds.
		JPanel sortPanel = new JPanel(null);
		sortPanel.setBackground(bc);
		rowY = 10;
		firstLineCombo = createComboBox(sortPanel, "id_import_first_line", leftX, rowY, 120, 140);
		// Index 1 is "yes", which importFirstLine checks.
		firstLineCombo.addItem(new String(translate("id_no_option")));
		firstLineCombo.addItem(new String(translate("id_yes_option")));

		rowY += rowHeight;
		columnSeparatorCombo = createComboBox(sortPanel, "id_column_separator", leftX, rowY, 120, 140);
		// The order tab, comma, semicolon must match the cases 0, 1 and 2 in
		// getColumnSeparatorChar.
		columnSeparatorCombo.addItem(new String(translate("id_tab_separated")));
		columnSeparatorCombo.addItem(new String(translate("id_comma_separated")));
		columnSeparatorCombo.addItem(new String(translate("id_semicolon_separated")));

		tabs.add(translate("id_general"), sortPanel);

		JPanel showPanel = new JPanel(null);
		rowY = 10;
		addImportFieldsCombo = createComboBox(showPanel, "", leftX, rowY, 0, 200);
		// The first choice has an empty value, which lets the user add a column that is skipped.
		addImportFieldsCombo.addItem(new OptionItem(translate("id_do_not_import"), ""));
		addAllFields(addImportFieldsCombo, true);
		addImportFieldButton = createButton(this, "id_visible_field_button", "icons/new_small.png", bc);
		// Placed at x = 220, to the right of the 200-pixel-wide combo.
		addImportFieldButton.setBounds(leftX + 210, rowY, 20, 20);
		showPanel.add(addImportFieldButton);

		rowY += rowHeight;
		// The label is at y = 40 and the list's scroll pane starts at y = 60. The clear, up and
		// down buttons sit beside it at y = 60, 90 and 120.
		importFieldsList = createList(showPanel, "id_import_fields", leftX, rowY, 200, 270);
		importFieldsList.setToolTipText(translate("id_import_fields_tooltip"));
		clearImportFieldButton = createButton(this, "id_remove_import_field_button", "icons/delete_small.png", bc);
		clearImportFieldButton.setBounds(leftX + 210, rowY + 20, 20, 20);
		showPanel.add(clearImportFieldButton);

		rowY += rowHeight;
		moveUpButton = createButton(this, "id_move_up_button", "icons/up_small.png", bc);
		moveUpButton.setBounds(leftX + 210, rowY + 20, 20, 20);
		showPanel.add(moveUpButton);

		rowY += rowHeight;
		moveDownButton = createButton(this, "id_move_down_button", "icons/down_small.png", bc);
		moveDownButton.setBounds(leftX + 210, rowY + 20, 20, 20);
		showPanel.add(moveDownButton);

		tabs.add(translate("id_import_fields"), showPanel);

		container.add(tabs, BorderLayout.CENTER);

		// The final true argument makes the keystroke fire when Delete is released. While the list
		// has focus, this dialog receives the command "DeleteField", which actionPerformed handles
		// like the clear button.
		KeyStroke deleteField = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true);
		importFieldsList.registerKeyboardAction(this, "DeleteField", deleteField, JComponent.WHEN_FOCUSED);

		return container;
	}

	/**
	 * The label takes the 20 pixels starting at y, and the scroll pane is placed below it at y +
	 * 20. The whole block is therefore height + 20 pixels tall.
	 */
	protected SimpleJList createList(Container parent, String label, int x, int y, int width, int height)
	{
		JLabel nameLabel = new JLabel(translate(label), SwingConstants.LEFT);
		nameLabel.setBounds(x, y, width, 20);

		if (parent != null)
			parent.add(nameLabel);

		SimpleJList list = new SimpleJList();
		// A DefaultListModel is installed because fillData and saveData cast the model to that
		// type.
		list.setModel(new DefaultListModel<>());
		JScrollPane scrollPane = new JScrollPane(list);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBounds(x, y + 20, width, height);
		parent.add(scrollPane);

		return list;
	}

	/**
	 * The checks are separate ifs rather than an else chain. Every event then also reaches the
	 * superclass handler.
	 */
	public void actionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		Object src = e.getSource();

		if (src == addImportFieldButton)
		{
			// The selected combo item object itself is added to the list, so entries in the list
			// and the combo share instances.
			OptionItem selectedOption = (OptionItem)addImportFieldsCombo.getSelectedItem();
			importFieldsList.addItem(selectedOption);
		}
		if (src == clearImportFieldButton || "DeleteField".equals(actionCommand))
			importFieldsList.removeSelectedItems();

		if (src == moveUpButton)
			importFieldsList.moveSelectedItemUp();

		if (src == moveDownButton)
			importFieldsList.moveSelectedItemDown();

		super.actionPerformed(e);
	}

	/**
	 * Fills the combo from the full task attribute list when extended is true, otherwise from the
	 * basic list. Each item shows the translated name and carries the raw attribute as its value.
	 */
	private void addAllFields(JComboBox combo, boolean extended)
	{
		Vector attributesVector;
		if (extended)
		{
			String[] attributes = Task.getTaskAttributes();
			attributesVector = new Vector<>(attributes.length);
			for (int i = 0; i < attributes.length; i++)
			{
				attributesVector.add(attributes[i]);
			}
		} else
		{
			String[] attributes = Task.getBasicAttributes();
			attributesVector = new Vector<>(attributes.length);
			for (int i = 0; i < attributes.length; i++)
			{
				attributesVector.add(attributes[i]);
			}
		}

		// Sort attributes by their keys
		Collections.sort(attributesVector);

		// The sort uses the raw attribute strings, so the displayed translated names need not
		// appear in alphabetical order.
		for (int i = 0; i < attributesVector.size(); i++)
		{
			String attribute = (String)attributesVector.elementAt(i);
			String attributeId = Task.getAttributeId(attribute);
			combo.addItem(new OptionItem(translate(attributeId), attribute));
		}
	}

	public boolean importFirstLine()
	{
		if (firstLineCombo.getSelectedIndex() == 1)
			return true;

		return false;
	}

	public char getColumnSeparatorChar()
	{
		// Any index outside 0 to 2, such as -1 when nothing is selected, falls back to tab.
		switch (columnSeparatorCombo.getSelectedIndex())
		{
			case 0:
				return '\t';
			case 1:
				return ',';
			case 2:
				return ';';
			default:
				return '\t';
		}
	}

	public String getFieldsToImport()
	{
		// Uses ';' as the separator, the same one fillData splits the stored field list on.
		return importFieldsList.getItems(';');
	}
}
