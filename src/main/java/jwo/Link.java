package jwo;

/**
 * Represents a hyperlink.
 */
public class Link extends WebObject
{

  protected Event event = null;
  protected boolean isGetLink = false;

  /**
   * Link constructor
   */
  public Link()
  {
  }
  
  public Link(Event e)
  {
    this.addClickEvent(e);
  }

  /**
   * Adds a click event to the link.
   */
  public void addClickEvent(Event e)
  {
    this.event = e;
  }

  /**
   * Returns the link represented by the HTML code.
   */
  public String toHtml()
  {
    StringBuffer buf = new StringBuffer();

    appendHead(buf, "a");
        
    appendParameter(buf, "style", getStyle());
    appendParameter(buf, "class", getStyleClass());

    if (isGetLink())
    {
        appendParameter(buf, "href", createGetEventCall(event));
    }
    else
    {
        appendParameter(buf, "href", createEventCall(event));
    }

    appendTail(buf, false);

    // Now insert the html code of the children
    for (int i = 0; i < children.size(); i++)
    {
      WebObject wo = (WebObject) children.elementAt(i);
      buf.append(wo.toHtml());
    }

    appendEndTag(buf, "a", false);

    return buf.toString();
  }

    /**
     * Returns the isGetLink. If this link's call is an HTTP GET,
     * true is returned, otherwise false is returned.
     * 
     * @return boolean
     */
    public boolean isGetLink()
    {
        return isGetLink;
    }

    /**
     * Sets the isGetLink. If this link's call is an HTTP GET,
     * the value should be set to true.
     * 
     * @param isGetLink The isGetLink to set
     */
    public void setGetLink(boolean isGetLink)
    {
        this.isGetLink = isGetLink;
    }
}
