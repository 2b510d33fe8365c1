package pe;

import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;

/**
 * The <code>SimpleJList</code> extends the JList by adding new methods.
 */
@SuppressWarnings("serial")
public class SimpleJList extends JList {

	/**
	 * Every method below casts the model to DefaultListModel, so setting a model of another type
	 * breaks them.
	 */
	SimpleJList() {
		setModel(new DefaultListModel());
	}

	/**
	 * Add an item to list.  Do not add null or blank item.
	 * @param item the item to add to the list.
	 */
	public void addItem(Object item) {
		// Unlike SimpleJComboBox, items are not trimmed, so whitespace-only entries are kept.
		if (item != null && !"".equals(item)) {
			DefaultListModel listModel = (DefaultListModel) getModel();
			listModel.addElement(item);
		}
	}

	/**
	 * Get selected item.
	 * @return the Object that has been selected.
	 */
	public Object getSelectedItem() {
		return this.getSelectedValue();
	}

	/**
	 * Get selected items.
	 * @return the array of Objects that have been selected.
	 */
	public Object[] getSelectedItems() {
		return this.getSelectedValues();
	}

	/**
	 * Remove selected items.
	 */
	public void removeSelectedItems() {
		DefaultListModel listModel = (DefaultListModel) getModel();
		// The selected values are gathered before any removal, so shifting indices do not affect
		// which items are read.
		Object[] o = this.getSelectedValues();
		for (int i = 0; i < o.length; i++) {
			listModel.removeElement(o[i]);
		}
	}

	/**
	 * Move the selected item up if possible.
	 * @return false if item could not be moved.
	 */
	public boolean moveSelectedItemUp() {
		DefaultListModel listModel = (DefaultListModel) getModel();
		int index = getSelectedIndex();
		// Only the lead selection moves. Index 0, or no selection (-1), returns false.
		if (index >= 1) {
			Object o = listModel.get(index);
			listModel.remove(index);
			listModel.add(index - 1, o);
			this.setSelectedIndex(index - 1);
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Move the selected item down if possible.
	 * @return false if item could not be moved.
	 */
	public boolean moveSelectedItemDown() {
		DefaultListModel listModel = (DefaultListModel) getModel();
		int index = getSelectedIndex();
		// Fails for the last item or when nothing is selected (-1).
		if (index >= 0 && index < listModel.size() - 1) {
			Object o = listModel.get(index);
			listModel.remove(index);
			listModel.add(index + 1, o);
			this.setSelectedIndex(index + 1);
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Add string items to list.
	 * @param itemList the string of items separated by the specified delimiter.
	 * @param separator the character to use to separate each item in string of items.
	 */
	public void addItems(Object itemList, char separator) {
		String item;

		if (itemList == null || "".equals(itemList.toString()))
			return;

		Vector items = PEUtil.splitString(itemList.toString(), separator);
		for (int i = 0; i < items.size(); i++) {
			item = (String) items.elementAt(i);
			addItem(item);
		}
	}

	/**
	 * Get all items in list.
	 * @param separator the character to use to separate each item in string of items.
	 * @return string of items that exist in the list.
	 */
	public String getItems(char separator) {
		StringBuffer b = new StringBuffer();
		DefaultListModel listModel = (DefaultListModel) getModel();
		for (int i = 0; i < listModel.size(); i++) {
			Object o = listModel.elementAt(i);
			if (i > 0) {
				b.append(separator);
			}
			if (o instanceof OptionItem) {
				OptionItem item = (OptionItem) o;
				b.append(item.getValue());
			}
			else {
				b.append(o.toString());
			}
		}
		return b.toString();
	}

	/**
	 * Search the list for the specified item.
	 * @param findItem the item to search for in the list.
	 * @return true if the item was found.
	 */
	public boolean isItemInList(Object findItem) {
		DefaultListModel listModel = (DefaultListModel) getModel();
		for (int i = 0; i < listModel.size(); i++) {
			Object item = listModel.elementAt(i);
			if (item == null) {
				continue;
			}
			if (item.toString().equals(findItem.toString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Search the list for the specified option value.
	 * @param value the value to search for in the list.
	 * @return true if the value was found.
	 */
	public boolean isOptionValueInList(String value) {
		DefaultListModel listModel = (DefaultListModel) getModel();
		for (int i = 0; i < listModel.size(); i++) {
			Object item = listModel.elementAt(i);
			if (item == null) {
				continue;
			}
			if (item instanceof OptionItem) {
				OptionItem optionItem = (OptionItem) item;
				// Compares OptionItem values, where isItemInList compares display text.
				if (value.equals(optionItem.getValue())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Remove all items from the list.
	 */
	public void removeAllItems() {
		DefaultListModel listModel = (DefaultListModel) getModel();
		listModel.removeAllElements();
	}
}
