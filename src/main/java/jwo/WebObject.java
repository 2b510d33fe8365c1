/*
 * Base of a tree of HTML widgets: each node keeps its children in order and a link to its parent,
 * and subclasses override toHtml and setValue. When no name is set, a name is derived from the
 * parent chain. These names drive lookup and updateFromRequest, which pushes posted values down
 * the tree. Helper methods build tags with escaped attributes, and three methods turn an Event
 * into a JavaScript call or a GET URL.
 */
package jwo;

import java.util.Properties;
import java.util.Vector;

import pe.PEUtil;

public class WebObject
{
	/**
	 * Holds WebObject instances in insertion order; traversals cast each element back to
	 * WebObject.
	 */
	protected Vector children = new Vector();
	protected WebObject parent = null;
	protected String id="";
	protected String id2="";
	protected String stylesheetClass = null;
	protected String style = null;
	protected String name = null;

	public String toHtml()
	{
		return "";
	}

	public void add( WebObject o )
	{
		o.setParent(this);
		children.add(o);
	}

	/**
	 * Without an explicit name, the name is the parent's name, a dot, the fully qualified class
	 * name and this node's index in the parent. For example, an unnamed root Table holding one row
	 * gives "jwo.Table" and "jwo.Table.jwo.TableRow0". A node whose parent does not list it gets
	 * index -1.
	 */
	public String getName()
	{
		if (name!=null) return name;
		if (parent==null) return getClass().getName();
		return parent.getName()+"."+getClass().getName()+parent.getChildIndex(this);
	}

	public void setName( String name )
	{
		this.name = name;
	}

	/**
	 * Depth-first search in insertion order that returns the first node whose getName() matches; a
	 * null name throws on equals.
	 */
	public WebObject findWebObject( String name )
	{
		if (name.equals(getName())) return this;
		for (int i=0;i<children.size();i++)
		{
			WebObject wo = (WebObject)children.elementAt(i);
			WebObject found = wo.findWebObject(name);
			if (found!=null) return found;
		}
		return null;
	}

	public WebObject findWebObjectFromId( String id )
	{
		if (id.equals(getId())) return this;
		for (int i=0;i<children.size();i++)
		{
			WebObject wo = (WebObject)children.elementAt(i);
			WebObject found = wo.findWebObjectFromId(id);
			if (found!=null) return found;
		}
		return null;
	}

	public void setId( String id )
	{
		this.id = id;
	}

	public String getId()
	{
		return this.id;
	}

	public void setId2( String id )
	{
		this.id2 = id;
	}

	public String getId2()
	{
		return this.id2;
	}

	public void setStyleClass( String stylesheetClass )
	{
		this.stylesheetClass = stylesheetClass;
	}

	public String getStyleClass()
	{
		return this.stylesheetClass;
	}

	/**
	 * Each node reads the property under its own getName() and, when present, passes it to
	 * setValue before its children are visited. Names must therefore be final before this is
	 * called.
	 */
	public void updateFromRequest( Properties requestProperties )
	{
		String value = requestProperties.getProperty(getName());
		if (value!=null)
			setValue(value);
		for(int i=0;i<children.size();i++)
		{
			WebObject wo = (WebObject)children.elementAt(i);
			wo.updateFromRequest(requestProperties);
		}
	}

	public void setValue( String value )
	{
	}

	public void setValues( String[] values )
	{
	}

	public void  appendHead( StringBuffer buf, String tag )
	{
		buf.append("<");
		buf.append(tag);
	}
	/**
	 * Writes a valueless attribute, such as readonly or nowrap.
	 */
	public void appendParameter( StringBuffer buf, String param )
	{
		buf.append(" ");
		buf.append(param);
	}

	public void appendParameter( StringBuffer buf, String param, String value )
	{
		if (value!=null)
		{
			buf.append(" ");
			buf.append(param);
			buf.append("=\""+escapeAttribute(value)+"\"");
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities so the value stays inside the
	 * double-quoted attribute, e.g. a"b<c becomes a&quot;b&lt;c.
	 */
	private static String escapeAttribute( String value )
	{
		StringBuffer out = new StringBuffer(value.length());
		for (int i=0;i<value.length();i++)
		{
			char c = value.charAt(i);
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

	public void appendTail( StringBuffer buf, boolean addNewLine )
	{
		buf.append(">");
		if (addNewLine)
			buf.append("\n");
	}

	public void appendEndTail( StringBuffer buf, boolean addNewLine )
        {
                buf.append("/>");
                if (addNewLine)
                        buf.append("\n");
        }

	public void appendEndTag( StringBuffer buf, String tag, boolean addNewLine )
	{
		buf.append("</");
		buf.append(tag);
		buf.append(">");
		if (addNewLine)
			buf.append("\n");
	}

	public Vector getChildren() {		return children;	}
	public void setStyle( String style ) { this.style=style; }
	public String getStyle() { return style; }

	public Vector findAllCheckBoxes()
	{
		Vector dest = new Vector();
		findAllCheckBoxes(dest);
		return dest;
	}

	/**
	 * Collects CheckBox nodes into dest in pre-order, each node before its descendants.
	 */
	public void findAllCheckBoxes( Vector dest )
	{
		if (this instanceof CheckBox)
			dest.add(this);
		for(int i=0;i<children.size();i++)
		{
			WebObject wo = (WebObject)children.elementAt(i);
			wo.findAllCheckBoxes(dest);
		}
	}

	/**
	 * Compares by reference, so an equal but distinct object is not found; returns -1 when absent.
	 */
	public int getChildIndex( WebObject o )
	{
		for (int i=0;i<children.size();i++)
		{
			WebObject wo = (WebObject)children.elementAt(i);
			if (wo == o) return i;
		}
		return -1;
	}

	public void setParent( WebObject o )
	{
		parent = o;
	}

	public WebObject getParent()
	{
		return parent;
	}

	public WebObject getRoot()
	{
		if (parent==null) return this;
		return parent.getRoot();
	}

	/**
	 * Builds a javascript: URL calling executeEvent with twelve single-quoted arguments: the
	 * service, a session string from PEUtil.createSession, param1 to param8 and the two
	 * stylesheets. A null field appears as the text null.
	 */
	public String createEventCall( Event e )
	{
		String session = PEUtil.createSession(e.userId,e.password);
		String command = "javascript:executeEvent(";
		command += "'"+e.service;
		command += "','"+session;
		command += "','"+e.param1;
		command += "','"+e.param2;
		command += "','"+e.param3;
		command += "','"+e.param4;
		command += "','"+e.param5;
		command += "','"+e.param6;
		command += "','"+e.param7;
		command += "','"+e.param8;
		command += "','"+e.stylesheet;
		command += "','"+e.errorStylesheet;
		command += "'";
		command += ")";
		return command;
	}

	/**
	 * Same argument list as createEventCall, preceded by the literal identifier event as the first
	 * argument.
	 */
	public String createOnEnterEventCall( Event e )
	{
		String session = PEUtil.createSession(e.userId,e.password);
		String command = "javascript:executeOnEnterEvent(event,";
		command += "'"+e.service;
		command += "','"+session;
		command += "','"+e.param1;
		command += "','"+e.param2;
		command += "','"+e.param3;
		command += "','"+e.param4;
		command += "','"+e.param5;
		command += "','"+e.param6;
		command += "','"+e.param7;
		command += "','"+e.param8;
		command += "','"+e.stylesheet;
		command += "','"+e.errorStylesheet;
		command += "'";
		command += ")";
		return command;
	}

	// Builds a GET request URL for the event's service
	public String createGetEventCall( Event e )
        {
		// Only param1 to param8 pass through PEUtil.encode; the service, session and both
		// stylesheet names are appended as they are.
		String session = PEUtil.createSession(e.userId,e.password);

		String command = e.service+"?session="+session;
		command += "&param1="+PEUtil.encode(e.param1);
		command += "&param2="+PEUtil.encode(e.param2);
		command += "&param3="+PEUtil.encode(e.param3);
		command += "&param4="+PEUtil.encode(e.param4);
		command += "&param5="+PEUtil.encode(e.param5);
		command += "&param6="+PEUtil.encode(e.param6);
		command += "&param7="+PEUtil.encode(e.param7);
		command += "&param8="+PEUtil.encode(e.param8);
		command += "&stylesheet="+e.stylesheet;
		command += "&error_stylesheet="+e.errorStylesheet;

		return command;
        }

	public int getNoChildren()
	{
		return children.size();
	}
}
