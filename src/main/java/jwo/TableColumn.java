/*
 * Renders one td cell around its children, with optional layout and colour attributes. Attributes
 * left null are omitted by appendParameter, and nowrap is written as a bare attribute. A non-null
 * color wraps the children in a font element that is closed before the td end tag.
 */
package jwo;

public class TableColumn extends WebObject
{
	protected String valign=null;
	protected String align=null;
	/**
	 * Set by both setNowrap and setNoWrap, which share this field.
	 */
	protected boolean nowrap=false;
	/**
	 * TableRow.add copies its own color and background colour into the cells it creates, at the
	 * moment of adding.
	 */
	protected String color=null;
	protected String backgroundColor=null;
	protected String backgroundImage=null;
	protected String width=null;
	/**
	 * Kept as a string and written after attribute escaping, e.g. "2" gives colspan="2"; null
	 * leaves the attribute out.
	 */
	protected String colspan = null;
	protected String rowspan=null;

	public TableColumn()
	{
	}

	public TableColumn( WebObject wo )
	{
		this.add(wo);
	}

	public TableColumn( WebObject wo, String colspan )
	{
		this.add(wo);
		this.setColspan(colspan);
	}

	public String getColspan() {		return colspan;	}
	public void setColspan( String colspan ) { this.colspan=colspan; }

	public boolean isNowrap() {		return nowrap;	}
	public void setNowrap( boolean nowrap ) { this.nowrap=nowrap; }

	public void setAlign( String align ) { this.align=align; }
	public String getAlign() { return align; }
	public void setVAlign( String valign ) { this.valign=valign; }
	public String getVAlign() { return valign; }

	public void setNoWrap( boolean nowrap ) { this.nowrap=nowrap; }
	public String getBackgroundColor() { return backgroundColor; }
	public String getBackgroundImage() { return backgroundImage; }
	public void setBackgroundColor( String value ) { backgroundColor=value; }
	public void setBackgroundImage( String value ) { backgroundImage=value; }

	public void setWidth( String width ) { this.width=width; }
	public String getWidth() { return width; }

	public String toHtml()
	{
		StringBuffer buf = new StringBuffer();
		appendHead(buf,"td");
		appendParameter(buf,"align",getAlign());
		appendParameter(buf,"valign",getVAlign());
		appendParameter(buf,"width",width);
		appendParameter(buf,"bgcolor",backgroundColor);
		appendParameter(buf,"background",backgroundImage);

		appendParameter(buf,"style",getStyle());
		appendParameter(buf,"class",getStyleClass());

		appendParameter(buf,"colspan",getColspan());
		appendParameter(buf,"rowspan",getRowspan());

		if (nowrap) appendParameter(buf,"nowrap");

		appendTail(buf,false);
		// The font element opens right after the td tag and closes before the td end tag, so the
		// colour covers every child, e.g. color red gives <td><font color="red">...</font></td>.
		if (color!=null)
		{
			appendHead(buf,"font");
			appendParameter(buf,"color",color);
			appendTail(buf,false);
		}
		for (int i=0;i<children.size();i++)
		{
			WebObject wo = (WebObject)children.elementAt(i);
			buf.append(wo.toHtml());
		}
		if (color!=null)
		{
			appendEndTag(buf,"font",false);
		}
		appendEndTag(buf,"td",true);
		return buf.toString();
	}

	public String getRowspan() {		return rowspan;	}
	public void setRowspan( String rowspan ) { this.rowspan=rowspan; }
	public String getColor() {		return color;	}
	public void setColor( String color ) { this.color=color; }
}
