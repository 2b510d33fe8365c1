package jwo;

/**
 * This object displays a picture of a button on a web page. 
 * The source of the picture can be an URL or a file.
 */
public class ImageButton extends WebObject
{
  protected String url = "";
  protected String text = "";
  protected Event event = null;
  protected String clickAction = null;
  protected boolean newPage = false;

  /**
   * Empty Constructor
   */
  public ImageButton()
  {
    this.setStyleClass("menu");
  }
  
  /**
   * Constructor - sets text and image path
   */
  public ImageButton(String text, String url)
  {
    this.setText(text);
    this.setImageUrl(url);
    this.setStyleClass("menu");
  }

  /**
   * Sets this button's tooltip.
   * @param text - the tooltip
   */
  public void setText(String text)
  {
    this.text = text;
  }

  /**
   * Gets this button's tooltip.
   * @return text - the tooltip
   */
  public String getText()
  {
    return text;
  }

  /**
   * Sets this image button's url.
   * @param url - the image's url
   */
  public void setImageUrl(String url)
  {
    this.url = url;
  }

  /**
   * Gets this image button's url.
   * @return url - the image's url
   */
  public String getImageUrl()
  {
    return url;
  }

  /**
   * Adds an explicit click event to this image button.
   * @param e - the event specified 
   */
  public void addClickEvent(Event e)
  {
    this.event = e;
  }

  /**
   * Adds an explicit click event to this image button.
   * Also tells whether if this event is a new page or not.
   * @param e - the event specified
   * @param newPage - true if a new page event, false if not
   */
  public void addClickEvent(Event e, boolean newPage)
  {
    this.event = e;
    this.newPage = newPage;
  }

  /**
   * Adds an explicit click action to this image button.
   * @param action - the action specified
   */
  public void addClickAction(String action)
  {
    this.addClickAction(action, false);
  }

  /**
   * Adds an explicit click action to this image button.
   * Also tells whether the action is a new page or not.
   * @param action - the action specified
   * @param newPage - true if a new page action, false if not
   */
  public void addClickAction(String action, boolean newPage)
  {
    this.clickAction = action;
    this.newPage = newPage;
  }

  /**
   * Returns the html that creates this image button.
   */  
  public String toHtml()
  {
    StringBuffer buf = new StringBuffer();

    if (this.event != null)
    {
      appendHead(buf, "a");

      if (newPage)
      {
        appendParameter(buf, "href", createGetEventCall(event));
        appendParameter(buf, "target", "_blank");
      }
      else
      {
        appendParameter(buf, "href", createEventCall(event));
      }
      
      appendTail(buf, false);
    }
    else if (this.clickAction != null)
    {
      appendHead(buf, "a");

      appendParameter(buf, "href", clickAction);
      if (newPage)
      {
        appendParameter(buf, "target", "_blank");
      }
      
      appendTail(buf, false);
    }

    appendHead(buf, "img");
    
    appendParameter(buf, "src", getImageUrl());
    appendParameter(buf, "alt", getText());
    appendParameter(buf, "title", getText());
    appendParameter(buf, "border", "0");
    appendParameter(buf, "style", getStyle());
    appendParameter(buf, "class", getStyleClass());

    appendTail(buf, false);

    if ((this.event != null) || (this.clickAction != null))
    {
      appendEndTag(buf, "a", false);
    }

    return buf.toString();
  }

}
