/*
 * Represents one node of the user hierarchy, holding child groups and user references, and
 * converts it between an XMLContainer subtree, generated XML and SQL statements. setAttributes
 * recursively builds child nodes from component paths, and buildXML recursively writes them back
 * in the same child order. containsUser searches the subtree depth-first. The id, name, audit
 * fields, children and parent link are inherited from Unit; this class adds only the description.
 */
package pe;

import java.util.Properties;
import java.util.Vector;

// Abstraction of a user hierarcy node. Can contain either groups or users.
public class Group extends Unit
{
	public String description;		// Textual description of group
	
	Group()
	{
		description = "";
	}

	/**
	 * Copy constructor; assign copies the Unit fields first and then the description.
	 */
	Group(Group g)
	{
		assign(g);
	}

	/**
	 * Builds this group and its whole subtree from the XML at path.
	 */
	Group (XMLContainer xmlContainer, String path)
	{
		setAttributes(xmlContainer, path);
	}

	public void assign(Group g)
	{
		super.assign(g);
		description = g.description;
	}

	public void setAttributes(XMLContainer xmlContainer, String path)
	{
		// A group without an id attribute gets a new GUID, so every loaded group has an id to use
		// in XML and SQL.
		id = xmlContainer.getAttribute(path + ".id");
		if (id == null)
			id = PEUtil.createGUID();
		name = null2Empty(xmlContainer.getAttribute(path + ".name"));
		description = null2Empty(xmlContainer.getAttribute(path + ".description"));
		createdBy = null2Empty(xmlContainer.getAttribute(path + ".created_by"));
		createdDate = null2Empty(xmlContainer.getAttribute(path + ".created_date"));
		updatedBy = null2Empty(xmlContainer.getAttribute(path + ".updated_by"));
		updatedDate = null2Empty(xmlContainer.getAttribute(path + ".updated_date"));
		
		// Child components of type "group" recurse into a new Group, "user_ref" become UserRef,
		// and any other type is skipped. XML order is kept as child order, which
		// createSqlUpdateInsert later writes as child_order.
		Vector ch = xmlContainer.getInstanceComponents(path);
		for (int i = 0; i < ch.size(); ++i)
		{
			String childPath = (String) ch.elementAt(i);
			String unitType = xmlContainer.getComponentType(childPath);

			if ("group".equals(unitType))
				addChild(new Group(xmlContainer, childPath));
			if ("user_ref".equals(unitType))
				addChild(new UserRef(xmlContainer, childPath));
		}
	}

	protected XMLString buildXML(XMLString xml)
	{
		// The attributes and values arrays are matched by position, so a new attribute must be
		// added at the same index in both.
		String[] attributes = { "id", "name", "description", "created_by", "created_date", "updated_by", "updated_date" };
		String[] values = new String[] { id, name, description, createdBy, createdDate, updatedBy, updatedDate };
		String element = "group";
		
		// A group with no children becomes a single self-closing element; otherwise each child
		// writes itself between the start and end tags.
		if (getChildrenVector().size() == 0)
		{
			xml.addSingleLineElement(element, attributes, values);
		}
		else
		{
			xml.addStartElement(element, attributes, values);
			for (int i = 0; i < getChildrenVector().size(); ++i)
			{
				Unit u = (Unit) getChildrenVector().elementAt(i);
				xml = u.buildXML(xml);
			}
			xml.addEndElement(element);
		}
		return xml;
	}

	public void	setFromHttpRequest(HTTPRequest request)
	{
		// The superclass applies the shared fields from the request; only the description is
		// handled here.
		super.setFromHttpRequest(request);
		description = PEUtil.getNewValue(description,
		request.getParameter("description"));
	}

	public boolean isAUnit() { return false; }
	public boolean isAUser() { return false; }
	public boolean isAUserRef() { return false; }
	public boolean isAWorker() { return false; }
	public boolean isAGroup() { return true; }

	/**
	 * Depth-first search that returns true at the first UserRef with a matching userId. Null
	 * children and units that are neither UserRef nor Group are skipped. Example: group A contains
	 * group B, which holds a UserRef for "u1"; containsUser("u1") on A recurses into B and returns
	 * true.
	 */
	public boolean containsUser(String userId)
	{
		for (int i = 0; i < getChildrenVector().size(); ++i)
		{
			Unit unit = (Unit) getChildrenVector().elementAt(i);
			if (unit != null)
			{
				if (unit instanceof UserRef)
				{
					UserRef userRef = (UserRef) unit;
					if (userRef.userId.equals(userId))
						return true;
				}
				else if (unit instanceof Group)
				{
					Group g = (Group) unit;
					if (g.containsUser(userId))
						return true;
				}
			}
		}

		return false;
	}
	
	public String createSqlUpdateInsert(Properties attributeMapping, boolean update)
	{
		String[] attributes = { "unit_type", "parent_id", "child_order", "id", "name", "description", "created_by", "created_date", "updated_by", "updated_date" };
		String[] values = new String[attributes.length];
		Unit parent = getParentUnit();
		String parentString = "";
		int index = 0;
		// A root group has no parent, so it is written with an empty parent_id and child index 0;
		// otherwise the index is the group's position among its parent's children.
		if (parent != null)
		{
			parentString = parent.id;
			index = parent.getChildIndex(id);
		}
		int p = 0;
		values[p++] = "group";
		values[p++] = parentString;
		values[p++] = PEUtil.toZeroString(index, 4);
		values[p++] = id;
		values[p++] = name;
		values[p++] = description;
		values[p++] = createdBy;
		values[p++] = createdDate;
		values[p++] = updatedBy;
		values[p++] = updatedDate;

		// The same ten positional values serve both statements; update only chooses which general
		// builder receives them.
		if (update)
			return createSqlUpdateGeneral(attributeMapping, attributes, values);
		else
			return createSqlInsertGeneral(attributeMapping, attributes, values);
	}
}
