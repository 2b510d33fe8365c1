/*
 * A list that shows each attachment name, followed by its unit name in parentheses when one is
 * given. Two parallel vectors hold the bare attachment names and unit names at the same indexes as
 * the display model. Every add and remove updates all three together, so index positions stay
 * aligned.
 */
package pe;

import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;

class AttachJList extends JList {
	DefaultListModel listModel = new DefaultListModel();
	Vector attachmentNames;
	Vector unitNames;

	AttachJList() {
		super();
		setModel(listModel);

		attachmentNames = new Vector();
		unitNames = new Vector();
	}

	public void addElement(String attachmentName, String unitName) {
		// Empty names are ignored entirely, so none of the three collections grows.
		if (!"".equals(attachmentName)) {
			if (unitName != null && !"".equals(unitName)) {
				listModel.addElement(attachmentName + " (" + unitName + ")");
			} else {
				listModel.addElement(attachmentName);
			}
			attachmentNames.addElement(attachmentName);
			unitNames.addElement(unitName);
		}
	}
	public void remove(int index) {
		if (index >= 0 && index < listModel.getSize()) {
			listModel.remove(index);
			attachmentNames.remove(index);
			unitNames.remove(index);			
		}
	}
	public void remove(String attachmentName) {
		// An unknown name gives indexOf -1, which the bounds check in remove(int) turns into no
		// change.
		remove(attachmentNames.indexOf(attachmentName));
	}

	/**
	 * For example, names "a" and "b" give "a#b"; an empty list gives "".
	 */
	public String getAttachments() { // get all attachmentNames seperated by #
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < attachmentNames.size(); i++) {
			if (i > 0)
				b.append("#");
			String s = (String) attachmentNames.elementAt(i);
			b.append(s);
		}
		return b.toString();
	}

	public Object getSelectedValue() {
		int index = getSelectedIndex();
		if (index == -1)
			return null;
		// Returns the bare attachment name, not the displayed text that may include the unit.
		return (String) attachmentNames.elementAt(index);
	}
}
