package jwo;

/**
 * Represents a checkbox.
 * <p>
 * A checkbox has a text beside its blank space.
 * <p>
 * One small example:
 * <pre>
 *   // Create the checkbox with its text
 *   CheckBox cb1 = new CheckBox(new Label("Show next page?"));
 *
 *   // Add cb1 to a form
 *   Form form = new Form();
 *
 *   form.add(cb1);
 *
 * </pre>
 */
public class CheckBox extends WebObject
{

  protected boolean checked = false;

  /**
   * Empty CheckBox Constructor
   */
  public CheckBox()
  {
  }

  /**
   * CheckBox Constructor with label
   */
  public CheckBox(Label l)
  {
    this.add(l);
  }

  /**
   * Sets whether this checkbox is checked or not.
   *
   * @param checked
   */
  public void setChecked(boolean checked)
  {
    this.checked = checked;
  }

  /**
   * Gets whether this checkbox is checked or not.
   *
   * @return true if checked, false otherwise
   */
  public boolean isChecked()
  {
    return checked;
  }

  /**
   * Returns the html representation of this checkbox.
   *
   * @see jwo.WebObject#toHtml()
   */
  public String toHtml()
  {
    StringBuffer buf = new StringBuffer();

    // Start input tag with type checkbox
    appendHead(buf, "input");

    appendParameter(buf, "type", "checkbox");
    appendParameter(buf, "name", getName());
    appendParameter(buf, "value", "true");
    appendParameter(buf, "style", getStyle());
    appendParameter(buf, "class", getStyleClass());

    // Check if checked
    if (isChecked())
    {
      buf.append(" checked");
    }

    appendTail(buf, false);

    // TODO: If any, use labels as image or text,
    // currently, only text is used
    for (int i = 0; i < children.size(); i++)
    {
      Label label = (Label) children.elementAt(i);
      buf.append(label.toHtml());
    }

    return buf.toString();
  }

  /**
   * Sets checked to true if the value is "true", to false otherwise.
   */
  public void setValue(String value)
  {
    if (value.equals("true"))
    {
      setChecked(true);
    }
    else
    {
      setChecked(false);
    }
  }

}
