package jwo;

/**
 * Represents an element in a listbox.
 * 
 * @see ListBox
 */

public class ListItem extends WebObject
{

  protected Event event = null;
  protected boolean selected = false;
  protected String text = "";
  protected String value = null;

  /**
   * Empty ListItem constructor
   */
  public ListItem()
  {
  }

  /**
   * ListItem constructor with text parameter
   */
  public ListItem(String text)
  {
    this.setText(text);
  }

  /**
   * ListItem constructor with text and value parameters
   * 
   * @param text
   *          The options label
   * @param value
   *          The options value to be added to the select statement
   */
  public ListItem(String text, String value)
  {
    this.setText(text);
    this.setValue(value);
  }

  /**
   * Adds a click event to the option.
   */
  public void addClickEvent(Event e)
  {
    this.event = e;
  }

  /**
   * Sets the option's label.<br>
   * If no value is set, this is set as the option's value.
   */
  public void setText(String text)
  {
    this.text = text;

    if (value == null)
    {
      setValue(text);
    }
  }

  /**
   * Gets the option's label.
   */
  public String getText()
  {
    return text;
  }

  /**
   * Sets the value which should be added to the select statement if the option
   * is selected.
   * 
   * @param value
   *          The value
   */
  public void setValue(String value)
  {
    this.value = value;
  }

  /**
   * Gets the value which should be added to the select statement if the option
   * is selected.
   * 
   * @return value
   */
  public String getValue()
  {
    return value;
  }

  /**
   * Sets whether the option is selected or not.
   * @param selected - true if selected, otherwise false
   */
  public void setSelected(boolean selected)
  {
    this.selected = selected;
  }

  /**
   * Returns whether the option is selected or not.
   */
  public boolean isSelected()
  {
    return selected;
  }

  /**
   * Returns the option represented by the HTML code.
   */
  public String toHtml()
  {
    StringBuffer buf = new StringBuffer();

    appendHead(buf, "option");

    appendParameter(buf, "value", value);

    if (isSelected())
    {
      appendParameter(buf, "selected");
    }

    if (event != null)
    {
      appendParameter(buf, "onClick", createEventCall(event));
    }

    appendParameter(buf, "style", getStyle());
    appendParameter(buf, "class", getStyleClass());

    appendTail(buf, false);

    buf.append(escapeHtml(getText()));

    appendEndTag(buf, "option", false);

    return buf.toString();
  }

  private static String escapeHtml(String s)
  {
    if (s == null)
    {
      return s;
    }
    StringBuffer out = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }
}
