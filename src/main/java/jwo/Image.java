package jwo;

/**
 * This object displays a picture on a web page. 
 * The source of the picture can be an URL or a file.
 */
public class Image extends WebObject
{
  protected String url = "";
  protected String text = "";
  protected String width = null;
  protected String height = null;


  /**
   * Empty Constructor
   */
  public Image()
  {
  }

  /**
   * Constructor with image url parameter
   * @param url - location of the image
   */
  public Image(String url)
  {
    this.setImageUrl(url);
  }

  /**
   * Sets the url of this image;
   * @param url
   */
  public void setImageUrl(String url)
  {
    this.url = url;
  }

  /**
   * Gets the image url.
   */
  public String getImageUrl()
  {
    return url;
  }

  /**
   * Sets the image's text tooltip.
   * @param text - tooltip
   */
  public void setText(String text)
  {
    this.text = text;
  }

  /**
   * Gets the image's tooltip
   * @return text - tooltip
   */
  public String getText()
  {
    return text;
  }

  /**
   * Returns the html that creates this image.
   */  
  public String toHtml()
  {
    StringBuffer buf = new StringBuffer();

    appendHead(buf, "img");
    
    appendParameter(buf, "src", getImageUrl());
    appendParameter(buf, "border", "0");
    appendParameter(buf, "style", getStyle());
    appendParameter(buf, "class", getStyleClass());
    appendParameter(buf, "width", getWidth());
    appendParameter(buf, "height", getHeight());
    appendParameter(buf, "alt", getText());
    appendParameter(buf, "title", getText());

    appendTail(buf, false);
    
    // Now insert the html code of the children
    for (int i = 0; i < children.size(); i++)
    {
      WebObject wo = (WebObject) children.elementAt(i);
      buf.append(wo.toHtml());
    }

    return buf.toString();
  }

  public String getWidth()
  {
    return width;
  }

  public void setWidth(String string)
  {
    width = string;
  }

  public String getHeight()
  {
    return height;
  }

  public void setHeight(String string)
  {
    height = string;
  }

}
