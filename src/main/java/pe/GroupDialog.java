/*
 * Modal dialog that edits the name and description of a Group passed in by the caller, writing the
 * edits straight into that object. createMainPanel builds the two fields that fillData and
 * saveData read, so the panel has to exist before either of them runs.
 */
package pe;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class GroupDialog extends StandardDialog
{
	private Group		group;
	private boolean		insertNew;

	private JTextField	name;
	private JTextArea	description;

	public GroupDialog(ProjectClient projectClient, Group group, boolean insertNew)
	{
		super(projectClient);
		this.group = group;
		this.insertNew = insertNew;
	}

	protected String getDialogTitle() 	{ return translate("id_group_dialog");	}
	protected Dimension getDialogSize()	{ return new Dimension(380, 250);	}
	protected boolean isDialogModal()	{ return true;	}

	protected boolean fillData()
	{
		name.setText(group.name);
		// The description is run through showInvalidChars on load and through hideInvalidChars on
		// save, so the two conversions stay paired.
		description.setText(showInvalidChars(group.description));
		return true;
	}

	protected boolean saveData()
	{
		// The name is assigned before the blank check, so a rejected blank name is already in
		// group.name. The description is only written once the name passes.
		group.name = name.getText();
		if("".equals(group.name.trim()))
		{
			errorLog(translate("id_err_blank_name"), null);
			return false;
		}
		group.description = hideInvalidChars(description.getText());
		return true;
	}

	protected boolean cancelDialog() {
		return true;
	}

	protected JPanel createMainPanel(Color bg)
	{
		JPanel mainPanel = new JPanel(null);
		int h = 30;
		int cy = 10;

		name = createTextField(mainPanel, "id_name", 10, cy, 100, 170);
		cy += h;
		// The layout is absolute: the name field sits at y 10, and the description sits at y 40
		// with a height of 80 (30 * 3 - 10).
		description = createTextArea(mainPanel, "id_description", 10, cy,
				350, h * 3 - 10);

		return mainPanel;
	}

	protected void dialogIsOpened()
	{
		name.requestFocusInWindow();
	}
}
