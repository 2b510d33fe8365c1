package pe;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Customized table cell renderer
 */
public class GANTTTableCellRenderer
        extends DefaultTableCellRenderer {

	/**
	 * Set cell attributes
	 * @param table the table
	 * @param value the cell value
	 * @param isSelected true if the cell is selected
	 * @param hasFocus true if the cell has focus
	 * @param row the row index
	 * @param column the column index
	 * @return the component
	 */
	public Component getTableCellRendererComponent(JTable table,
												   Object value,
												   boolean isSelected,
												   boolean hasFocus,
												   int row,
                                                   int column) {

		// The base call sets selection colours and the focus border first; the code below only
		// overrides the background of unselected cells. Cell values must be a String or null.
		super.getTableCellRendererComponent(
			table, value, isSelected, hasFocus, row, column);

        String text = (String)value;
        if (text == null) {
  		    return this;
        }

        // "S##" cells are highlighted yellow, "L##" cells red;
        // the caption follows the "##" delimiter
        if (text.startsWith("S##") || text.startsWith("L##")) {
            if (!isSelected) {
                if (text.startsWith("S##")) {
                    setBackground(Color.yellow);
                } else {
                    setBackground(Color.red);
                }
            }

            // Only the text between the first and second "##" is shown: "S##Late" shows "Late",
            // and a bare "S##" shows nothing.
            String [] parts = text.split("##");
            if (parts.length > 1) {
                setText(parts[1]);
            } else {
                setText("");
            }    
        
        } else {
            if (!isSelected) {
                // The renderer is reused for every cell, so the background is reset here to keep a
                // highlight from carrying over to later cells.
                setBackground(Color.white);
            }
            setText(text);
        }

		return this;
	}

}
