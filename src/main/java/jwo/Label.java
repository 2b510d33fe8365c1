package jwo;

/**
 * Represents text shown on the web page independent
 * from other elements like a checkbox, button or list
 * item.
 */

public class Label extends WebObject {

 protected String text = "";
 boolean lineBreak = false;

  /**
   * Empty label constructor
   */
  public Label() {
  }

  /**
   * Label constructor with text parameter
   * @param text
   */
  public Label(String text) {
    this.text = text;
  }

  /**
   * Label constructor with text and linebreak parameters
   * @param text
   */
  public Label(String text, boolean lineBreak) {
    this.text = text;
    this.lineBreak = lineBreak;
  }

  /**
   * Sets the label's text.
   * @param text
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * Sets whether there will be a linebreak after the text.
   * @param lineBreak
   */
  public void setLineBreak(boolean lineBreak) {
    this.lineBreak = lineBreak;
  }

  /**
   * Gets the label's text.
   * @return text
   */
  public String getText() {
    return text;
  }

  /**
   * Generates HTML code for the label.
   * @return String html
   */
  public String toHtml() {

    StringBuffer buf = new StringBuffer();
    buf.append(escapeHtml(text));
    if (this.lineBreak)
    {
      buf.append("<br/>");
    }

    return buf.toString();

  }

  private static String escapeHtml(String s) {
    if (s == null) {
      return s;
    }
    StringBuffer out = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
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
