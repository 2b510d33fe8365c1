package jwo;

/**
 * Represents a file browse field.<p>
 * To insert the file browser in a form, remember to set multipart to true
 * this way:<br />
 * <code>form.setMultipart(true);</code>
 */
public class FileBrowse extends WebObject {

	protected String size = "";
	
	/**
	 * Sets the size of the field.
	 * @param size
	 */
	public void setSize(String size) {
		this.size = size;
	}
	
	/**
	 * Gets the size of the field.
	 * @return the size of the field
	 */
	public String getSize() {
		return size;
	}
	
	/**
	 * Returns this object html code without the text label or image.<br>
	 */
	public String toHtml() {
		StringBuffer buf = new StringBuffer();

		appendHead(buf, "input");
		
		appendParameter(buf, "type", "file");
		appendParameter(buf, "name", getName());
		appendParameter(buf, "size", getSize());
		appendParameter(buf, "style", getStyle());
		appendParameter(buf, "class", getStyleClass());

		// Finished
		appendEndTail(buf, false);

		return buf.toString();
	}

}
