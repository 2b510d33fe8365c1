package jwo;

/**
 * Represents a block type element containing html code as any other WebObject.
 */
public class Div extends WebObject {

	String id = "";

	/**
	 * Empty Div Constructor
	 */
	public Div() {
	}

	/**
	 * Div Constructor with a style class
	 *
	 * @param styleClass
	 *          The style class of the div
	 */
	public Div(String styleClass) {
		this.setStyleClass(styleClass);
	}

	/**
	 * Div Constructor with a style class and a WebObject
	 *
	 * @param styleClass
	 *          The style class of the div
	 * @param wo
	 *          The WebObject to add to the div
	 */
	public Div(String styleClass, WebObject wo) {
		this.setStyleClass(styleClass);
		this.add(wo);
	}

	/**
	 * Return the HTML code of this div and the inner html.
	 */
	public String toHtml() {
		StringBuffer buf = new StringBuffer();

		appendHead(buf, "div");

		appendParameter(buf, "class", getStyleClass());
		appendParameter(buf, "id", this.id);

		appendTail(buf, false);

		// Now insert the html code of the children
		for (int i = 0; i < children.size(); i++) {
			WebObject wo = (WebObject) children.elementAt(i);
			buf.append(wo.toHtml());
		}

		appendEndTag(buf, "div", true);

		return buf.toString();
	}

	/**
	 * Returns the id set for the tag.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the id of the tag.
	 */
	public void setId(String id) {
		this.id = id;
	}

}
