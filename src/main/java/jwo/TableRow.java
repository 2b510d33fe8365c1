/*
 * Renders a tr row and makes sure each child is a cell. Anything that is not a TableColumn or
 * TableHead is wrapped in a new TableColumn that takes the row's current colours.
 */
package jwo;

public class TableRow extends WebObject
{
	protected String align=null;
	protected String valign=null;
	/**
	 * Never written on the tr itself; it is only copied into cells created by add.
	 */
	protected String color=null;
	protected String backgroundColor=null;

	public TableRow()
	{
	}

	public TableRow( WebObject wo )
	{
		add(wo);
	}

	public void add( WebObject wo )
	{
		wo.setParent(this);
		if (!(wo instanceof TableColumn) && !(wo instanceof TableHead))
		{
			TableColumn tc = new TableColumn(wo);
			// Colours are copied when the cell is created, so setting them on the row afterwards
			// leaves earlier cells unchanged. The TableRow(WebObject) constructor adds before any
			// colour can be set.
			if (backgroundColor!=null)
				tc.setBackgroundColor(backgroundColor);
			if (color!=null)
				tc.setColor(color);

			super.add(tc);
		}
		else
			super.add(wo);
	}

	public void setAlign( String align ) { this.align=align; }
	public String getAlign() { return align; }
	public void setVAlign( String valign ) { this.valign=valign; }
	public String getVAlign() { return valign; }

	public String toHtml()
	{
		StringBuffer buf = new StringBuffer();
		appendHead(buf,"tr");
		appendParameter(buf,"align",getAlign());
		appendParameter(buf,"valign",getVAlign());

		appendParameter(buf,"style",getStyle());
		appendParameter(buf,"class",getStyleClass());

		appendTail(buf,true);

		for (int i=0;i<children.size();i++)
		{
			WebObject col = (WebObject)children.elementAt(i);
			buf.append(col.toHtml());
		}
		buf.append("</tr>\n");
		return buf.toString();
	}
	public String getBackgroundColor() {		return backgroundColor;	}
	public void setBackgroundColor( String backgroundColor ) { this.backgroundColor=backgroundColor; }
	public String getColor() {		return color;	}
	public void setColor( String color ) { this.color=color; }
}
