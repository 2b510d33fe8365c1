/*
 * Renders a radio input followed by its Label children, and checks itself when a submitted value
 * equals its value id.
 */
package jwo;

public class RadioButton extends WebObject
{
	protected boolean checked = false;
	protected String valueId;

	public RadioButton()
	{
	}

	public RadioButton( Label l, String valueId )
	{
		add(l);
		setValueId(valueId);
	}

	public void setChecked( boolean checked ) { this.checked=checked; }
	public boolean isChecked() { return checked; }

	public String toHtml()
	{
		StringBuffer buf = new StringBuffer();
		appendHead(buf,"input");
		appendParameter(buf,"type","radio");
		appendParameter(buf,"name",getName());
                appendParameter(buf,"value",getValueId());
		appendParameter(buf,"style",getStyle());
		appendParameter(buf,"class",getStyleClass());
		if (isChecked())
			buf.append(" checked");

		appendTail(buf,false);
		// Each child is cast to Label, so adding any other WebObject fails here with a
		// ClassCastException.
		for (int i=0;i<children.size();i++)
		{
			Label label = (Label)children.elementAt(i);
			buf.append(label.toHtml());
		}
		return buf.toString();
	}

	/**
	 * Called by updateFromRequest with the value posted under getName(). A button whose value id
	 * is null or different is unchecked, so each button sharing that name checks or unchecks
	 * itself.
	 */
	public void setValue( String valueId )
	{
                if (valueId.equals(getValueId()))
			setChecked(true);
		else
			setChecked(false);
	}

	public String getValueId() { return valueId; }
	public void setValueId( String valueId ) { this.valueId=valueId; 	}
}
