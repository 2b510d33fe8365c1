/*
 * Modal dialog for choosing how many history entries to fetch. The choice is stored in
 * projectClient.properties under no_history_tasks, which HistoryList reads again after the dialog
 * closes with OK. fillData preselects the stored value, defaulting to 20, and saveData writes back
 * the value of the selected OptionItem.
 */
package pe;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class HistoryPropertiesDialog extends StandardDialog implements ActionListener
{
	private static final int WIDTH = 270;
	private static final int HEIGHT = 120;
	
	private JComboBox noHistoryTasks;

	public HistoryPropertiesDialog(ProjectClient projectClient)
	{
		super(projectClient);
	}

	protected String getDialogTitle()	{ return translate("id_history_properties");	}
	protected Dimension getDialogSize()	{ return new Dimension(WIDTH, HEIGHT);	}
	protected boolean isDialogModal()	{ return true;	}

	protected boolean fillData()
	{
		// The stored string is converted with PEUtil.string2Int before selectComboItem is called,
		// so the combo is matched by an int rather than by text.
		selectComboItem(noHistoryTasks, PEUtil.string2Int(projectClient.properties.getProperty("no_history_tasks", "20")));
		return true;
	}

	protected boolean saveData()
	{
		OptionItem o = (OptionItem) noHistoryTasks.getSelectedItem();
		// The saved value is the OptionItem value string, so the property keeps the same text form
		// that HistoryList sends to the service.
		projectClient.properties.setProperty("no_history_tasks", (String) o.getValue());

		return true;
	}

	protected boolean cancelDialog()
	{
		return true;
	}

	protected JPanel createMainPanel(Color bg)
	{
		JPanel container = new JPanel(null);
		container.setBackground(bg);
		int h = 30;
		int cy = 10;

		// The choices run from 10 to 1000, and each one has the same string as its value and its
		// label.
		noHistoryTasks = createComboBox(container, "id_no_history_tasks", 10, cy, 140, 100);
		noHistoryTasks.addItem(new OptionItem("10", "10"));
		noHistoryTasks.addItem(new OptionItem("20", "20"));
		noHistoryTasks.addItem(new OptionItem("50", "50"));
		noHistoryTasks.addItem(new OptionItem("100", "100"));
		noHistoryTasks.addItem(new OptionItem("200", "200"));
		noHistoryTasks.addItem(new OptionItem("500", "500"));
		noHistoryTasks.addItem(new OptionItem("1000", "1000"));
		return container;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// Events go straight to StandardDialog's handling.
		super.actionPerformed(e);
	}

	protected void dialogIsOpened()
	{
	}
}
