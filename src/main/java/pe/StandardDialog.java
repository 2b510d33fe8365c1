/*
 * Base dialog that subclasses extend by overriding hooks. showDialog sizes the window and centres
 * it over projectClient. It then builds a toolbar with OK and Cancel plus a main panel through
 * createGUI, calls fillData, and shows the window only if fillData returns true. OK (button or
 * Ctrl+O) calls saveData, and Cancel (button, Escape or closing the window) calls cancelDialog; if
 * that hook returns false the dialog stays open, otherwise closeOk records which path closed it.
 * Helper methods place translated labels beside fixed-size controls at absolute pixel positions,
 * and others fill combo boxes and unit lists from service XML responses.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class StandardDialog extends JDialog implements ActionListener {
	protected ProjectClient projectClient;
	protected JButton okButton;
	protected JButton cancelButton;
	/**
	 * Becomes true only after saveData succeeds; every cancel or window close sets it back to
	 * false, so closedOk reports the most recent way the dialog was closed.
	 */
	protected boolean closeOk = false;

/*
 * constructors
 */
	public StandardDialog(ProjectClient projectClient) {
		// getDialogTitle and isDialogModal are called from the constructor, so subclass overrides
		// run before the subclass's own fields are initialised and must not depend on them.
		super(projectClient);
		this.projectClient = projectClient;
		setTitle(getDialogTitle());
		setModal(isDialogModal());
	}
	public StandardDialog(ProjectClient projectClient, Dialog parent) {
		super(parent);
		this.projectClient = projectClient;
		setTitle(getDialogTitle());
		setModal(isDialogModal());
	}

	/**
	 * Uses the given title directly instead of getDialogTitle; modality still comes from
	 * isDialogModal.
	 */
	public StandardDialog(ProjectClient projectClient, String title) {
		super(projectClient);
		this.projectClient = projectClient;
		setTitle(title);
		setModal(isDialogModal());
	}

/*
 * public functions
 */
	/**
	 * return true if the dialog has been closed using the OK button
	 */
	public boolean closedOk() {
		return closeOk;
	}
	/**
	 * show the dialog
	 */
	public void showDialog() {
		// initDialog builds all controls before fillData runs, so fillData can write into them; a
		// false result leaves the dialog hidden.
		initDialog();
		if (!fillData()) return;
		setVisible(true);
	}
/*
 * protected functions
 */

	/**
	 * title of the dialog
	 */
	protected String getDialogTitle() {
		return translate("id_title");
	}
	/**
	 * size of the dialog
	 */
	protected Dimension getDialogSize() {
		return new Dimension(380, 220);
	}
	/**
	 * return true if the dialog is modal
	 */
	protected boolean isDialogModal() {
		return false;
	}

	/**
	 * init the dialog
	 */
	protected void initDialog() {

		// Centres the dialog over the project client window. Example: a client at (100, 100) sized
		// 800x600 with the default 380x220 dialog gives x = 100 + (800 - 380) / 2 = 310 and y =
		// 100 + (600 - 220) / 2 = 290.
		setSize(getDialogSize());

		Rectangle r = projectClient.getBounds();
		int x = r.x + (r.width - getSize().width) / 2;
		int y = r.y + (r.height - getSize().height) / 2;
		// A client smaller than the dialog, or one placed near the screen edge, gives a small or
		// negative coordinate, so both coordinates are raised to at least 10.
		if (x < 10) x = 10;
		if (y < 10) y = 10;
		setLocation(x, y);
		setResizable(false);

		addWindowListener(new WindowEventHandler());
		createGUI();

	}

	public void actionPerformed(ActionEvent e) {
		String actionCommand = e.getActionCommand();
		// Accepts both the toolbar button (matched by event source) and the Ctrl+O binding from
		// createGUI (matched by the "Ok" action command).
		if (e.getSource() == okButton || "Ok".equals(actionCommand)) { // ok button
			if (!saveData()) return; //error occurred, so dialog not ready to be closed yet
			closeOk = true;
			dispose();
			setVisible(false);
		}
		// The Escape binding arrives with the "Cancel" command; cancelDialog can stop the close
		// just as saveData does for OK.
		if (e.getSource() == cancelButton || "Cancel".equals(actionCommand)) { // cancel button
			if (!cancelDialog()) return; //error occurred, so dialog not ready to be closed yet
			closeOk = false;
			dispose();
			setVisible(false);

		}
	}


	/**
	 * fill the dialog window with data. This method needs to be overriden by the subclass
	 */
	protected boolean fillData() {
		return true;
	}

	/**
	 * save the data, return true on success
	 * This method needs to be overriden by the subclass
	 */
	protected boolean saveData() {
		return true;
	}
	/**
	 * called when the dialog is cancelled, return false to keep it open.
	 * This method can be overriden by the subclass
	 */
	protected boolean cancelDialog() {
		return true;
	}
	/**
	 * fill a combobox based upon xmlContainer data. The combobox will be populated
	 * with attribute from element in a table with separator '.'.
	 */
	protected void fillChoice(XMLContainer xmlContainer, JComboBox c, String table, String element, String attribute) {
		// Clears existing items, then reads attributes at paths such as table.element.0.attribute,
		// table.element.1.attribute and so on. It stops at the first missing index or after 1000
		// entries.
		c.removeAllItems();
		for (int i = 0; i < 1000; i++) {
			String text = xmlContainer.getAttribute(table + "." + element + "." + int2String(i) + "." + attribute);
			if (text == null) break;
			c.addItem(text);
		}
	}

	/**
	 * Hook run from windowOpened when the window is first shown; empty by default.
	 */
	protected void dialogIsOpened() {
	}

	class WindowEventHandler extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			// Closing the window goes through the same cancelDialog check as the Cancel button, so
			// a false result keeps the dialog open.
			if (!cancelDialog()) return;
			closeOk = false;
			dispose();
			setVisible(false);
		}
		public void windowOpened(WindowEvent e) {
			dialogIsOpened();

		}

	}

	protected void createGUI() {
		JPanel mainPanel;

		// content pane
		getContentPane().setLayout(new BorderLayout());
		// The toolbar is created before the main panel, so okButton and cancelButton are already
		// assigned when createMainPanel runs.
		JToolBar tb = createToolBar(Color.white);

		getContentPane().setBackground(Color.white);
		// main panel
		Color backColor = getBackground();
		// The main panel takes the dialog's own background colour, while the toolbar and content
		// pane are white.
		mainPanel = createMainPanel(backColor);

		getContentPane().add(tb, "North");
		getContentPane().add(mainPanel, "Center");

		// Escape and Ctrl+O fire on key release (last argument true). They reach actionPerformed
		// with the "Cancel" and "Ok" commands whenever focus is inside the dialog.
		KeyStroke cancel = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
		KeyStroke ok = KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK, true);
		rootPane.registerKeyboardAction(this, "Cancel", cancel, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); // cancel button
		rootPane.registerKeyboardAction(this, "Ok", ok, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); // ok button
	}

	/**
	 * create the main panel
	 * needs to be overrided by the subclass
	 */
	protected JPanel createMainPanel(Color bg) {
		// Uses a null layout, so subclasses position every control through the absolute bounds set
		// by the create helpers.
		JPanel mainPanel = new JPanel(null);
		mainPanel.setBackground(bg);
		int h = 30;
		int cy = 10;
		return mainPanel;
	}
	/**
	 * create the tool bar
	 */
	protected JToolBar createToolBar(Color bg) {
		JToolBar toolBar;
		toolBar = new JToolBar();
		toolBar.setBackground(bg);
		toolBar.setFloatable(false);

		// These assignments set the fields that actionPerformed compares event sources against.
		okButton = createButton(this, "id_ok", "icons/ok.png", bg);
		cancelButton = createButton(this, "id_cancel", "icons/cancel.png", bg);

		// tool bar
		toolBar.add(okButton);
		toolBar.add(cancelButton);
		// Subclass tools are appended after OK and Cancel.
		addTools(toolBar, bg);

		return toolBar;
	}

	/**
	 * add tools to the toolbar
	 * <p>Needs to be overrided by the subclass</p>
	 */
	protected void addTools(JToolBar toolBar, Color bg) {
	}

	protected JButton createButton(Container parent, String label, String iconFilename, Color bg) {
		// icon button
	    ImageIcon imageIcon = new ImageIcon(iconFilename);
	    JButton b = new JButton(imageIcon);
	    b.setToolTipText(projectClient.translate(label));
		b.setMargin(new Insets(2, 5, 2, 5));
		b.setVerticalTextPosition(AbstractButton.BOTTOM);
		b.setHorizontalTextPosition(AbstractButton.CENTER);
		b.setBorderPainted(false);
	    b.setBackground(bg);
	    Border empty = BorderFactory.createEmptyBorder(2, 5, 2, 5);
		b.setBorder(empty);
		// The cast requires parent to implement ActionListener; callers here pass the dialog
		// itself.
		b.addActionListener((ActionListener) parent);
		return b;
	}

	protected JLabel createLabel(Container parent, String label, int x, int y, int widthLabel) {
		JLabel nameLabel = new JLabel(translate(label));
		nameLabel.setBounds(x, y, widthLabel, 20);
		if (parent != null) parent.add(nameLabel);
		return nameLabel;

	}
	protected JTextField createTextField(Container parent, String label, int x, int y, int widthLabel, int widthTextField) {
		return createTextField(parent, label, x, y, widthLabel, widthTextField, false);
	}

	/**
	 * With lineBreak the field sits 20 pixels below the label at the same x; otherwise it starts
	 * widthLabel pixels to the right on the same row. Example: x 10, y 40 and widthLabel 100 place
	 * the field at (10, 60) or at (110, 40).
	 */
	protected JTextField createTextField(Container parent, String label, int x, int y, int widthLabel, int widthTextField, boolean lineBreak) {
		int cx = x;
		int cy = y;
		JLabel nameLabel = new JLabel(translate(label), SwingConstants.LEFT);
		nameLabel.setBounds(cx, cy, widthLabel, 20);
		// With a null parent nothing is added, and the caller gets only the positioned field.
		if (parent != null) parent.add(nameLabel);
		if (lineBreak) {
			cy += 20;
		} else {
			cx += widthLabel;
		}
		JTextField t = new JTextField();
		t.setBounds(cx, cy, widthTextField, 20);
		if (parent != null) parent.add(t);
		return t;
	}
	protected JPasswordField createPasswordField(Container parent, String label, int x, int y, int widthLabel, int widthTextField) {
		JLabel nameLabel = new JLabel(translate(label), SwingConstants.LEFT);
		nameLabel.setBounds(x, y, widthLabel, 20);
		if (parent != null) parent.add(nameLabel);
		JPasswordField t = new JPasswordField();
		t.setBounds(x + widthLabel, y, widthTextField, 20);
		t.setEchoChar('*');
		if (parent != null) parent.add(t);
		return t;
	}

	protected JTextArea createTextArea(Container parent, String label, int x, int y, int width, int height) {
		// dy is the height taken by the label; it grows only when a label is given and a parent
		// exists to add it to.
		int dy = 0;
		if (label != null) {
			JLabel nameLabel = new JLabel(translate(label), SwingConstants.LEFT);
			nameLabel.setBounds(x, y, width, 20);
			if (parent != null) {
				parent.add(nameLabel);
				dy += 20;
			}
		}
		JTextArea t = new JTextArea(1, 1);
		t.setLineWrap(true);
		t.setWrapStyleWord(true);
		t.setFont(getFont());
		JScrollPane sp = new JScrollPane(t);
		// Horizontal scrolling is turned off because lines wrap at word boundaries.
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// The scroll pane fills the rest of the requested height. Example: height 100 with a label
		// gives an 80-pixel pane starting at y + 20; without a label it is 100 pixels starting at
		// y.
		sp.setBounds(x, y + dy, width, height - dy);
		if  (parent != null) parent.add(sp);
		return t;
	}
	protected JComboBox createComboBox(Container parent, String label, int x, int y, int widthLabel, int widthChoice) {
		return createComboBox(parent, label, x, y, widthLabel, widthChoice, false);
	}
	protected JComboBox createComboBox(Container parent, String label, int x, int y, int widthLabel, int widthChoice, boolean lineBreak) {
		int cx = x;
		int cy = y;
		JLabel nameLabel = new JLabel(translate(label), SwingConstants.LEFT);
		nameLabel.setBounds(cx, cy, widthLabel, 20);
		// Unlike createTextField, parent is used without a null check, so it must be non-null here
		// and in createSimpleComboBox.
		parent.add(nameLabel);
		if (lineBreak) {
			cy += 20;
		} else {
			cx += widthLabel;
		}
		JComboBox c = new JComboBox();
		c.setBounds(cx, cy, widthChoice, 20);
		parent.add(c);
		return c;
	}
	protected SimpleJComboBox createSimpleComboBox(Container parent, String label, int x, int y, int widthLabel, int widthChoice) {
		JLabel nameLabel = new JLabel(translate(label), SwingConstants.LEFT);
		nameLabel.setBounds(x, y, widthLabel, 20);
		parent.add(nameLabel);
		SimpleJComboBox c = new SimpleJComboBox();
		c.setBounds(x + widthLabel, y, widthChoice, 20);
		parent.add(c);
		return c;
	}

	protected UnitJList createUnitList(Container parent, String label, int x, int y, int widthLabel, int widthTextField, int height, boolean scrollbar) {
		JLabel nameLabel = new JLabel(translate(label), SwingConstants.LEFT);
		nameLabel.setBounds(x, y, widthLabel, 20);
		if (parent != null) parent.add(nameLabel);
		UnitJList t = new UnitJList();

		// With scrollbar the scroll pane, not the list, is sized and added; the list itself is
		// returned either way.
		if (scrollbar) {
			JScrollPane sp = new JScrollPane(t);
			sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			sp.setBounds(x + widthLabel, y, widthTextField, height);
			if (parent != null) parent.add(sp);

		} else {
			t.setBounds(x + widthLabel, y, widthTextField, height);
			if (parent != null) parent.add(t);
		}
		return t;
	}
	protected JCheckBox createCheckBox(Container parent, String label, int x, int y, int width) {
		JCheckBox c = new JCheckBox(translate(label));
		// Takes the parent's background so the check box matches the panel it sits on.
		if (parent != null) c.setBackground(parent.getBackground());
		c.setBounds(x, y, width, 20);
		if (parent != null) parent.add(c);
		return c;

	}

	protected String int2String(int i) {
		return Integer.toString(i);
	}
	protected int string2Int(String s) {
		return string2Int(s, 0);
	}

	/**
	 * Any parse failure, including null or text such as "12x", returns otherwise instead of
	 * throwing.
	 */
	protected int string2Int(String s, int otherwise) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
		}
		return otherwise;
	}
	protected String toIntString(String s, int otherwise) {
		// Normalises text to an integer string. Example: "007" gives "7", and "abc" with otherwise
		// 5 gives "5".
		return int2String(string2Int(s, otherwise));
	}
	protected void errorLog(String text, String response) {
		projectClient.errorLog(text, response, isModal(), this);
	}

	protected String translate(String id) {
		return projectClient.translate(id);
	}
	protected String hideInvalidChars(String s) {
		return projectClient.hideInvalidChars(s);
	}
	protected String showInvalidChars(String s) {
		return projectClient.showInvalidChars(s);
	}

	/**
	 * fill a JComboBox with the result of a service call, return false if the call failed
	 */
	public boolean fillJComboBox(String service, JComboBox c, String table, String attribute) {
		Vector list = getXmlList(
			service,
			table,
			attribute
		);
		// Returns false only when getXmlList reports a failed service call; new items are appended
		// after any already in the box.
		if (list == null) return false;
		fillJComboBox(c, list);
		return true;
	}
	/**
	 * fill a JComboBox from OptionItem Vector.
	 */
	public void fillJComboBox(JComboBox c, Vector list) {
			// A null list adds nothing; every element must be an OptionItem or the cast fails.
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					OptionItem o = (OptionItem) list.elementAt(i);
					c.addItem(o);
				}
			}
	}

	/**
	 * Selects the first item whose numeric value is at least value, otherwise the last item; an
	 * empty combo is left unchanged. Example: items 10, 20, 30 with value 15 select index 1, and
	 * value 40 selects index 2.
	 */
	public void selectComboItem(JComboBox combo, int value) {

		for (int i = 0; i < combo.getItemCount(); i++) {
			OptionItem o = (OptionItem) combo.getItemAt(i);
			int itemValue = PEUtil.string2Int((String)o.getValue());
			if (value <= itemValue) {
				combo.setSelectedIndex(i);
				return;
			}
		}
		if (combo.getItemCount() > 0) combo.setSelectedIndex(combo.getItemCount() - 1);

	}

	/**
	 * Calls the service and, if projectClient rejects the response, logs it and returns null.
	 * Otherwise it builds one OptionItem per table instance from the named attribute and the id
	 * attribute.
	 */
	public Vector getXmlList(String service, String table, String attribute) {
		XMLContainer xmlContainer = new XMLContainer();
		String response = projectClient.client.callService(service);
		if (!projectClient.responseOk(response)) {
			errorLog(translate("id_err_service_failed"), response);
			return null;
		}
		xmlContainer.addXMLString(response);
		Vector instances = xmlContainer.getInstanceComponents(table);
		Vector list = new Vector();
		for (int i = 0; i < instances.size(); i++) {
			String childPath = (String) instances.elementAt(i);
			String id = xmlContainer.getAttribute(childPath + ".id");
			String value = xmlContainer.getAttribute(childPath + "." + attribute);
			OptionItem option = new OptionItem(value, id);
			list.addElement(option);
		}
		return list;
	}

	
	protected void populateUnitJList(UnitJList list, String idList, Unit tree) {
		if (list == null) return;
		// Ids are separated by ';'. The two special assignment ids become placeholder User entries
		// with translated names, any other id is looked up in tree, and ids that are not found are
		// skipped.
		Vector ids = PEUtil.splitString(idList, ';');
		for (int i = 0; i < ids.size(); i++) {
			String id = (String) ids.elementAt(i);
			Unit u;
			if (Task.ASSIGNED_TO_SAME_AS_PARENT.equals(id)) {
				u = new User(id, translate("id_same_as_parent"));
			} else if (Task.ASSIGNED_TO_SAME_AS_ASSIGNED_BY.equals(id)) {
				u = new User(id, translate("id_same_as_assigned_by"));
			} else {
				u = tree.findUnit(id);	        	
			}
			if (u != null) {
				list.addElement(u);
			}
		}
	}
}
