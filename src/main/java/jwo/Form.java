package jwo;

import java.util.Vector;

/**
 * Represents a form of a web page.<p>
 * This form contains all children objects, placed in a div inside the form, e.g.:<br />
 * <pre>
 * Form f = new Form();
 * 
 * Button b = new Button("MyButton");
 * f.add(b);
 *</pre>
 */

public class Form extends WebObject
{

  protected String title = "";
  protected String stylesheet = null;
  protected int refreshDelay = 0;
  protected boolean multipart = false;
  protected boolean showJavascript = true;
  protected boolean visibleForm = true;
  protected Event event = null;
  private Div formDiv;

  private Vector javascripts = new Vector();
  protected boolean printBody = false;
  protected String bodyLoadFunction = null;
    
  private String styleSection = null;
  
  public Form()
  {
    this(true);
  }

  /**
   * Constructor with visible parameter<p>
   * If the form is not visible, no form tag and no hidden parameters are written.<br />
   * @param visibleForm - Whether or not the form tag is written.
   */
  public Form(boolean visibleForm)
  {
    this.visibleForm = visibleForm;
    formDiv = new Div("form");
    super.add(formDiv);
  }

  /**
   * Adds a child WebObject to the list of children. These children will be added
   * to the form by generating the HTML code of the form.
   * 
   *  @param t child WebObject to be added to div contained in the form class
   *  @see jwo.WebObject#add(jwo.WebObject)
   */
  public void add(WebObject t)
  {
    formDiv.add(t);
  }

  /**
   * Sets the event used as the action of the form.
   * 
   * @param e the event of the form's action
   */
  public void addActionEvent(Event e)
  {
    this.event = e;
  }

  public void addJavascript(String script)
  {
    javascripts.addElement(script);
  }

  /**
   * Creates the HTML code of this plus the html code of its children given by<br>
   * the calling of their method toHtml().
   * 
   * @return String representing this object's HTML code
   */
  public String toHtml()
  {
    StringBuffer buf = new StringBuffer();

    buf.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\"/>\n");
    if (stylesheetClass == null)
      buf.append("<html>\n<head>\n<title>");
    else
      buf.append("<html class=\"" + stylesheetClass + "\">\n<head>\n<title>");
    buf.append(title);
    buf.append("</title>\n");
    
    if (stylesheet != null)
    {
        buf.append("<link rel=\"STYLESHEET\" type=\"text/css\" href=\"");
        buf.append(stylesheet);
        buf.append("\"/>\n");
    }
    buf.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n");
    
    if (refreshDelay > 0)
    {
      buf.append("<META HTTP-EQUIV=\"Refresh\" CONTENT=\"");
      buf.append(refreshDelay);
      buf.append("\">\n");
    }
    if (isShowJavascript())
    {
      buf.append("<script language=\"JavaScript\">\n");
      // add javascripts
      for (int i = 0; i < javascripts.size(); i++)
      {
        String script = (String) javascripts.elementAt(i);
        buf.append(script);
        buf.append("\n");
      }
      buf.append("function executeEvent(service, session, param1, param2, param3, param4, param5, param6, param7, param8, stylesheet, errorStylesheet) {\n");
      buf.append("document.forms[0].elements[\"session\"].value = session;\n");
      buf.append("document.forms[0].elements[\"param1\"].value = param1;\n");
      buf.append("document.forms[0].elements[\"param2\"].value = param2;\n");
      buf.append("document.forms[0].elements[\"param3\"].value = param3;\n");
      buf.append("document.forms[0].elements[\"param4\"].value = param4;\n");
      buf.append("document.forms[0].elements[\"param5\"].value = param5;\n");
      buf.append("document.forms[0].elements[\"param6\"].value = param6;\n");
      buf.append("document.forms[0].elements[\"param7\"].value = param7;\n");
      buf.append("document.forms[0].elements[\"param8\"].value = param8;\n");
      buf.append("document.forms[0].elements[\"stylesheet\"].value = stylesheet;\n");
      buf.append("document.forms[0].elements[\"error_stylesheet\"].value = errorStylesheet;\n");
      buf.append("document.forms[0].method=\"POST\";\n");
      buf.append("document.forms[0].action=service;\n");
      buf.append("document.forms[0].submit();\n");
      buf.append("}\n");
      buf.append("function executeOnEnterEvent(e, service, session, param1, param2, param3, param4, param5, param6, param7, param8, stylesheet, errorStylesheet) {\n");
      buf.append("if((window.event && window.event.keyCode==13) || (e && e.keyCode==13)) {\n");
      buf.append("executeEvent(service, session, param1, param2, param3, param4, param5, param6, param7, param8, stylesheet, errorStylesheet);\n");
      buf.append("}\n");
      buf.append("}\n");
      buf.append("</script>\n");
    }
    
    // Insert styles section
    if (styleSection != null)
    {
      buf.append("<style type=\"text/css\">\n");
      buf.append(styleSection);
      buf.append("</style>\n");
    }
    
    buf.append("</head>\n");
    
    if (isPrintBody())
    {
      buf.append("<body onload=\"javascript:window.print();\">");
    }
    else if (bodyLoadFunction != null)
    {
      buf.append("<body onload=\"javascript:" + bodyLoadFunction + "();\">");
    }
    else if (stylesheetClass != null)
    {
      buf.append("<body class=\"" + stylesheetClass + "\">\n");
    }
    else
      buf.append("<body>\n");

    if (visibleForm)
    {
      if (multipart)
      {
        buf.append("<form name=\"" + getName() + "\" enctype=\"multipart/form-data\">\n");
      }
      else if (event != null)
      {
        buf.append("<form name=\"" + getName() + "\" action=\"" + createGetEventCall(event) + "\">\n");
      }
      else
      {
        buf.append("<form name=\"" + getName() + "\">\n");
      }


      // Include hidden parameters
      buf.append("<input type=\"hidden\" name=\"session\"/>\n");
      buf.append("<input type=\"hidden\" name=\"param1\"/>\n");
      buf.append("<input type=\"hidden\" name=\"param2\"/>\n");
      buf.append("<input type=\"hidden\" name=\"param3\"/>\n");
      buf.append("<input type=\"hidden\" name=\"param4\"/>\n");
      buf.append("<input type=\"hidden\" name=\"param5\"/>\n");
      buf.append("<input type=\"hidden\" name=\"param6\"/>\n");
      buf.append("<input type=\"hidden\" name=\"param7\"/>\n");
      buf.append("<input type=\"hidden\" name=\"param8\"/>\n");
      buf.append("<input type=\"hidden\" name=\"stylesheet\"/>\n");
      buf.append("<input type=\"hidden\" name=\"error_stylesheet\"/>\n");
    }
    // Now insert the html code of the children
    for (int i = 0; i < children.size(); i++)
    {
      WebObject wo = (WebObject) children.elementAt(i);
      buf.append(wo.toHtml());
    }
    if (visibleForm)
    {
      buf.append("</form>\n");
    }
    buf.append("</body>\n");
    buf.append("</html>\n");

    return buf.toString();
  }

  /**
   * Sets the form's title. This appears in the head section of the html page.
   *  
   *  @param title the title of the form
   */
  public void setTitle(String title)
  {
    this.title = title;
  }

  /**
   * Gets the form's title
   * 
   * @return title - the form title
   */
  public String getTitle()
  {
    return title;
  }

  /**
   * Sets the form's stylesheet.
   * 
   * @param s the form's stylesheet
   */
  public void setStylesheet(String s)
  {
    this.stylesheet = s;
  }

  /**
   * Sets the form's refresh rate in seconds. This causes the form to refresh
   * every specified number of seconds.
   * If the input equals 0, then refresh is disabled.
   * 
   * @param refreshDelay delay in seconds to refresh the form
   */
  public void setRefreshDelay(int refreshDelay)
  {
    this.refreshDelay = refreshDelay;
  }

  /**
   * Sets whether this form can upload multipart files or not.
   * 
   * @param multipart true if uploading multipart files is allowed, false otherwise
   */
  public void setMultipart(boolean multipart)
  {
    this.multipart = multipart;
  }

  public boolean isShowJavascript()
  {
    return showJavascript;
  }

  public void setShowJavascript(boolean showJavascript)
  {
    this.showJavascript = showJavascript;
  }
  
  public boolean isPrintBody()
  {
    return printBody;
  }
  
  /**
   * Prints the page on load
   * 
   * @param printBody, the body will be printed on load if true
   */
  public void setPrintBody(boolean printBody)
  {
    this.printBody = printBody;
  }
  
  public String getBodyLoadFunction()
  {
    return bodyLoadFunction;
  }

  public void setBodyLoadFunction(String bodyLoadFunction)
  {
    this.bodyLoadFunction = bodyLoadFunction;
  }

  public String getStyleSection()
  {
    return styleSection;
  }

  public void setStyleSection(String styleSection)
  {
    this.styleSection = styleSection;
  }
}
