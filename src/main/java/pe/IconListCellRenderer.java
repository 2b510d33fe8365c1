/*
 * Renders list cells with the default look and adds an icon when the cell value equals one of the
 * given texts. The texts and icons arrays are matched by index.
 */
package pe;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

// Renderes a cell in a list specifying image and text
public class IconListCellRenderer extends DefaultListCellRenderer
{
	private ImageIcon[] icons;
	private String[] texts;
	private int selectedNr = 0;

	public IconListCellRenderer(String[] texts, ImageIcon[] icons)
	{
		this.icons = icons;
		this.texts = texts;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		Component retValue = super.getListCellRendererComponent(list,value, index, isSelected, cellHasFocus);

		// Every matching text with a non-null icon sets that icon. When nothing matches, the icon
		// set by the superclass stays.
		for (int i = 0; i < texts.length; ++i)
		{
			if (texts[i].equals(value))
				if (icons[i] != null)
					setIcon(icons[i]);
		}
		return retValue;
	}
}
