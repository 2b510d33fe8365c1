/*
 * Modal dialog that edits a Worker through StandardDialog's hooks: createMainPanel builds the
 * three input fields, fillData copies the worker into them, saveData checks them and writes them
 * back, and dialogIsOpened puts focus on the name. The fields stay null until createMainPanel has
 * run, so fillData and saveData depend on it running first.
 */
package pe;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class WorkerDialog extends StandardDialog
{
	private Worker		worker;

	private JTextField	name;
	private JTextField	costPerHour;
	private JTextArea	description;

	public WorkerDialog(ProjectClient projectClient, Worker worker, boolean insertNew)
	{
		super(projectClient);
		this.worker = worker;
	}

	protected String getDialogTitle() 	{ return translate("id_worker_dialog");	}
	protected Dimension getDialogSize()	{ return new Dimension(380, 280);	}
	protected boolean isDialogModal()	{ return true;	}

	protected boolean fillData()
	{
		name.setText(worker.name);
		costPerHour.setText(PEUtil.double2String(worker.costPerHour));
		// The description is shown through showInvalidChars and stored back through
		// hideInvalidChars in saveData, so a change to one conversion needs the matching change to
		// the other.
		description.setText(showInvalidChars(worker.description));
		return true;
	}

	protected boolean saveData()
	{
		// Both checks run before any field is written, so a bad cost or a blank name leaves the
		// worker exactly as it was.
		if (!PEUtil.isPositiveFloatString(costPerHour.getText()))
		{
			errorLog(translate("id_err_float_value"), null);
			return false;
		}
		if ("".equals(name.getText().trim()))
		{
			errorLog(translate("id_err_blank_name"), null);
			return false;
		}
		worker.name = name.getText();
		worker.costPerHour = PEUtil.string2Double(costPerHour.getText());
		worker.description = hideInvalidChars(description.getText());
		return true;
	}

	protected JPanel createMainPanel(Color bg)
	{
		// A null layout means each component keeps the absolute bounds the create helpers give it.
		JPanel mainPanel = new JPanel(null);
		int h = 30;
		int cy = 10;

		name = createTextField(mainPanel, "id_name", 10, cy, 100, 170);
		cy += h;
		costPerHour = createTextField(mainPanel, "id_cost_per_hour", 10, cy, 100, 170);
		cy += h;
		// cy is 70 here, after two rows of 30 from 10, and the area is 110 high (four rows of 30
		// minus 10).
		description = createTextArea(mainPanel, "id_description", 10, cy,
				350, h * 4 - 10);

		return mainPanel;
	}

	protected void dialogIsOpened()
	{
		name.requestFocusInWindow();
	}
}
