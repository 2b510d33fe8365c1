package jwo;

/**
 * Represents an html button.<p>
 * By default, a button has no text. The text value can be set with setText().<br/>
 * An event added with addClickEvent() is executed after the button is clicked.
 */
public class Button extends WebObject
{

  protected String text = "";
  protected Event clickEvent;

  public Button()
  {
  }

  /**
   * Creates a Button object with a text.
   */
  public Button(String text)
  {
    setText(text);
  }

  /**
   * Sets the button's text.
   */
  public void setText(String text)
  {
    this.text = text;
  }

  /**
   * Returns the button's text.
   */
  public String getText()
  {
    return text;
  }

  /**
   * Adds an event to be executed after the button is clicked.
   */
  public void addClickEvent(Event e)
  {
    clickEvent = e;
  }

  /**
   * Returns the html stream of this button.
   */
  public String toHtml()
  {
    StringBuffer buf = new StringBuffer();

    appendHead(buf, "input");

    appendParameter(buf, "type", "button");
    appendParameter(buf, "style", getStyle());
    appendParameter(buf, "class", getStyleClass());
    appendParameter(buf, "value", getText());

    // Check for event call
    if (clickEvent != null)
    {
      appendParameter(buf, "onClick", createEventCall(clickEvent));
    }

    appendTail(buf, false);

    return buf.toString();
  }

}
