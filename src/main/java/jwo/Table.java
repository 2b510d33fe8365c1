/*
 * Builds an HTML table from child widgets, wrapping each added widget in a row or a cell depending
 * on the direction chosen at construction. toHtml writes the table attributes and then each
 * child's HTML in insertion order.
 */
package jwo;

public class Table extends WebObject
{
	protected String width=null;
	protected String border=null;
	protected String cellSpacing="2px";
	protected String cellPadding="0px";
	public static final int TOP_DOWN=0;
	public static final int LEFT_RIGHT=1;
	/**
	 * Read only by add, so set it before adding children; Table(WebObject) adds under the default
	 * TOP_DOWN.
	 */
	protected int direction=TOP_DOWN;
	protected String align = null;

	public Table()
	{
	}

	public Table( WebObject wo )
	{
		this.add(wo);
	}

	public Table( int direction )
	{
		this.direction=direction;
	}

	public void setWidth( String width ) { this.width=width; }
	public String getWidth() { return width; }
	public void setBorder( String border ) { this.border=border; }
	public String getBorder() { return border; }
	public void setCellSpacing( String cellSpacing ) { this.cellSpacing=cellSpacing; }
	public String getCellSpacing() { return cellSpacing; }

	public void add( WebObject wo )
	{
		wo.setParent(this);

		// A wrapped widget ends up with the wrapper as its parent, because the wrapper's own add
		// re-points it. A direction other than the two constants adds nothing.
		switch (direction)
		{
			case TOP_DOWN:
				if (!(wo instanceof TableRow))
					super.add(new TableRow(wo));
				else
					super.add(wo);
				break;
			case LEFT_RIGHT:
				if (!(wo instanceof TableColumn) && !(wo instanceof TableHead))
					super.add(new TableColumn(wo));
				else
					super.add(wo);
				break;
		}
	}

	public String toHtml()
	{
		StringBuffer buf = new StringBuffer();
		appendHead(buf,"table");
		appendParameter(buf,"width",width);
		appendParameter(buf,"border",border);
		appendParameter(buf,"style",getStyle());
		appendParameter(buf,"class",getStyleClass());
		appendParameter(buf,"cellspacing",getCellSpacing());
		appendParameter(buf,"cellpadding",getCellPadding());
		appendParameter(buf,"align",getAlign());

		appendTail(buf,true);

		// Children go straight between the table tags, so in LEFT_RIGHT mode the cells are not
		// inside a tr.
		for (int i=0;i<children.size();i++)
		{
			WebObject wo = (WebObject)children.elementAt(i);
			buf.append(wo.toHtml());
		}
		buf.append("</table>\n");
		return buf.toString();
	}

	public String getAlign() { return align;	}
	public void setAlign( String value ) { align = value; }
	public String getCellPadding() {		return cellPadding;	}
	public void setCellPadding( String cellPadding ) { this.cellPadding=cellPadding; }
}
