package pe;

import java.util.Vector;

import javax.swing.JComboBox;

/**
 * The <code>SimpleJComboBox</code> extends the JComboBox by adding new methods.
 */
@SuppressWarnings("serial")
public class SimpleJComboBox extends JComboBox {

	/**
	 * Add an item to combo box.  Do not add null or blank item.
	 * @param item the item to add to the combo box list.
	 */
	@Override
	public void addItem(Object item) {
		// Only an exact empty string is refused; a string of spaces is still added.
		if (item == null | "".equals(item)) {
			return;
		}
		super.addItem(item);
	}

	/**
	 * Add string items to combo box.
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
			// Trimming first means a whitespace-only entry becomes "" and is skipped by addItem.
			addItem(item.trim());
		}
	}

	/**
	 * Select an item in the combo box list.
	 * @param index the index of the item to select.
	 */
	@Override
	public void setSelectedIndex(int index) {
		// Out-of-range indexes, including -1, are ignored instead of throwing or clearing the
		// selection.
		if (index >= 0 && index < getItemCount()) {
			super.setSelectedIndex(index);
		}
	}

	/**
	 * Get all items in combo box list.
	 * @param separator the character to use to separate each item in string of items.
	 * @return string of items that exist in the combo box.
	 */
	public String getItems(char separator) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < getItemCount(); i++) {
			Object o = getItemAt(i);
			if (i > 0) {
				b.append(separator);
			}
			// OptionItems contribute their value, not their display text.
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
		for (int i = 0; i < getItemCount(); i++) {
			Object item = getItemAt(i);
			if (item == null) {
				continue;
			}
			// Matches on toString, so an OptionItem is compared by its display text; findItem must
			// not be null.
			if (item.toString().equals(findItem.toString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Search the list for the specified OptionItem value.
	 * @param value the OptionItem value.
	 */
	public void setSelectedValue(Object value) {
		if (value == null) {
			return;
		}
		for (int i = 0; i < getItemCount(); i++) {
			Object item = getItemAt(i);
			if (item instanceof OptionItem) {
				OptionItem o = (OptionItem) item;
				if (value.equals(o.getValue())) {
					setSelectedIndex(i);
					return;
				}
			}
		}
	}

	/**
	 * Get the selected OptionItem value.
	 * @return the value.
	 */
	public Object getSelectedValue() {
		Object item = getSelectedItem();
		if (item == null) {
			return null;
		}
		if (item instanceof OptionItem) {
			OptionItem o = (OptionItem) item;
			return o.getValue();
		}
		// Plain, non-OptionItem entries give null.
		return null;
	}
}
