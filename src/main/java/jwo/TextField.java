/*
 * Renders a single-line text or password input whose value follows submitted form data through
 * setValue. It can also attach a key-down handler built by createOnEnterEventCall.
 */
package jwo;

public class TextField extends WebObject
{
	protected String text="";
	/**
	 * Empty by default, which still writes size="" because appendParameter skips only null values.
	 */
	protected String size="";
	protected boolean readOnly=false;
	protected boolean password=false;
	protected String toolTip = null;
	/**
	 * Only one event is kept; a second addOnEnterEvent replaces the first.
	 */
	protected Event event=null;
	protected boolean enabled=true;

	public String getToolTip() {		return toolTip;	}
	public void setToolTip( String toolTip ) { this.toolTip=toolTip; }

	public TextField()
	{
	}

	public TextField( String text )
	{
		setText(text);
	}

	public void setText( String text ) { this.text = text; }
	public String getText() { return this.text; }

	public void setSize( String size ) { this.size=size; }
	public String getSize() { return size; }

	public void setReadOnly( boolean readOnly ) { this.readOnly=readOnly; }
	public void setPassword( boolean password ) { this.password=password; }
	public boolean isReadOnly() { return readOnly; }

	public void addOnEnterEvent( Event e ) { this.event=e; }

	public String toHtml()
	{
		StringBuffer buf = new StringBuffer();
		appendHead(buf,"input");
		if (password)
			appendParameter(buf,"type","password");
		else
			appendParameter(buf,"type","text");
		appendParameter(buf,"name",getName());
		appendParameter(buf,"value",getText());
		appendParameter(buf,"size",getSize());
		appendParameter(buf,"style",getStyle());
		appendParameter(buf,"class",getStyleClass());
		appendParameter(buf,"title",getToolTip());
		if (isReadOnly())
			appendParameter(buf,"readonly");
		if (!isEnabled())
			appendParameter(buf,"disabled");

		if (this.event!=null)
			appendParameter(buf,"onkeydown",this.createOnEnterEventCall(this.event));

		// Closes with a self-closing '/>' because the input element has no content.
		appendEndTail(buf,false);
		return buf.toString();
	}

	/**
	 * Called from updateFromRequest with the posted value, so the next render shows what was
	 * submitted.
	 */
	public void setValue( String value )
	{
		setText(value);
	}

	public boolean isEnabled() {		return enabled;	}
	public void setEnabled( boolean enabled ) { this.enabled=enabled; }
}
