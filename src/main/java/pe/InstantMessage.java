/*
 * Holds one message record as eight string fields and moves it between XML and SQL. The
 * no-argument constructor assigns a new GUID and the current date. The other constructors load
 * values from an XMLContainer through setAttributes. The SQL builders map each attribute name to a
 * column using "<objectName>.<attribute>" keys in a Properties table. When a mapping is missing,
 * they return an error text in place of SQL. Reading a ResultSet goes through a temporary
 * XMLContainer and the same setAttributes, so both input paths share one assignment routine. The
 * eight attribute names must stay in the same order as the values they are paired with in each
 * method that lists them.
 */
package pe;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
* Name: InstantMessage
* <p>
* Description: Instant message
*/

public class InstantMessage implements IDatabaseSerializable
{
	/**
	 * Shared by every instance. It formats a date as year, month and day separated by hyphens,
	 * with no time part.
	 */
	private static SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
	private String id;
	private String to = "";
	private String message = "";
	private String createdDate;
	private String createdBy = "";
	private String readBy = "";
	private String updatedDate;
	private String updatedBy = "";

	InstantMessage()
	{
		id = PEUtil.createGUID();
		// Each date comes from its own new Date call.
		createdDate = simpleDate.format(new Date());
		updatedDate = simpleDate.format(new Date());
	}

	InstantMessage(XMLContainer xmlContainer)
	{
		readXml(xmlContainer);
	}

	InstantMessage(XMLContainer xmlContainer, String path)
	{
		setAttributes(xmlContainer, path);
	}

	public void readXml(XMLContainer xmlContainer)
	{
		String path = xmlContainer.getFirstInstanceComponent();
		// If the container has no instance component, the object keeps its initial values.
		if (path == null)
			return;
		setAttributes(xmlContainer, path);
	}

	public void setAttributes(XMLContainer xmlContainer, String path)
	{
		// Each field passes its current value and the XML attribute at "<path>.<name>" to
		// PEUtil.getNewValue. For example, a path of "message" reads "message.id".
		id = PEUtil.getNewValue(id, xmlContainer.getAttribute(path + ".id"));
		to = PEUtil.getNewValue(to, xmlContainer.getAttribute(path + ".to"));
		message = PEUtil.getNewValue(message, xmlContainer.getAttribute(path + ".message"));
		createdDate = PEUtil.getNewValue(createdDate, xmlContainer.getAttribute(path + ".created_date"));
		createdBy = PEUtil.getNewValue(createdBy, xmlContainer.getAttribute(path + ".created_by"));
		updatedDate = PEUtil.getNewValue(updatedDate, xmlContainer.getAttribute(path + ".updated_date"));
		updatedBy = PEUtil.getNewValue(updatedBy, xmlContainer.getAttribute(path + ".updated_by"));
		readBy = PEUtil.getNewValue(readBy, xmlContainer.getAttribute(path + ".read_by"));
	}

	public XMLString toXML()
	{
		XMLString xml = new XMLString();
		return buildXML(xml);
	}

	public XMLString buildXML(XMLString xml)
	{
		// Entries in attributes and values are paired by index, so a change to one array needs the
		// same change to the other.
		String[] attributes = {"id", "to", "message", "created_date", "created_by", "updated_date", "updated_by", "read_by"};
		String[] values = new String[8];
		values[0] = id;
		values[1] = to;
		values[2] = message;
		values[3] = createdDate;
		values[4] = createdBy;
		values[5] = updatedDate;
		values[6] = updatedBy;
		values[7] = readBy;

		xml.addSingleLineElement("message", attributes, values);

		return xml;
	}

	public String getCreatedBy()
	{
		return createdBy;
	}

	public void setCreatedBy(String createdBy)
	{
		this.createdBy = createdBy;
	}

	public String getCreatedDate()
	{
		return createdDate;
	}

	public void setCreatedDate(String createdDate)
	{
		this.createdDate = createdDate;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getReadBy()
	{
		return readBy;
	}

	public void setReadBy(String readBy)
	{
		this.readBy = readBy;
	}

	public String getUpdatedBy()
	{
		return updatedBy;
	}

	public void setUpdatedBy(String updatedBy)
	{
		this.updatedBy = updatedBy;
	}

	public String getUpdatedDate()
	{
		return updatedDate;
	}

	public void setUpdatedDate(String updatedDate)
	{
		this.updatedDate = updatedDate;
	}

	public String getTo()
	{
		return to;
	}

	public void setTo(String to)
	{
		this.to = to;
	}

	public String createSqlUpdate(Properties attributeMapping, String objectName)
	{
		return createSqlUpdateInsert(attributeMapping, objectName, true);
	}

	public String createSqlInsert(Properties attributeMapping, String objectName)
	{
		return createSqlUpdateInsert(attributeMapping, objectName, false);
	}

	public String createSqlUpdateInsert(Properties attributeMapping, String objectName, boolean update)
	{
		String[] attributes = {"id", "to", "message", "created_date", "created_by", "updated_date", "updated_by", "read_by"};
		String[] values = new String[attributes.length];
		int index = 0;
		values[index++] = id;
		values[index++] = to;
		values[index++] = message;
		values[index++] = createdDate;
		values[index++] = createdBy;
		values[index++] = updatedDate;
		values[index++] = updatedBy;
		values[index++] = readBy;
		// Both branches receive the same attribute and value order, which the general builders
		// resolve to columns.
		if (update)
		{
			return createSqlUpdateGeneral(attributeMapping, attributes, values, objectName);
		}
		else
		{
			return createSqlInsertGeneral(attributeMapping, attributes, values, objectName);
		}
	}

	protected String createSqlUpdateGeneral(Properties attributeMapping, String[] attributes, String[] values, String reportName)
	{
		// Values are encoded with PEUtil.encode before they are passed to the SQL builder.
		String[] encodedValues = new String[values.length];
		for (int i = 0; i < values.length; i++)
			encodedValues[i] = PEUtil.encode(values[i]);
		String table = attributeMapping.getProperty(reportName + ".table_name");
		if (table == null)
			return "No mapping for: " + reportName + ".table_name";
		String[] columns = new String[attributes.length];
		// The first attribute without a mapping stops the build. For a reportName of "im" and the
		// attribute "to", the missing key is reported as "No mapping for: im.to".
		for (int i = 0; i < attributes.length; i++)
		{
			String columnName = attributeMapping.getProperty(reportName + "." + attributes[i]);
			if (columnName == null)
				return "No mapping for: " + reportName + "." + attributes[i];
			columns[i] = columnName;
		}
		// Because "id" is the first attribute passed by createSqlUpdateInsert, a missing id
		// mapping has already returned from the loop above.
		String idColumnName = attributeMapping.getProperty(reportName + ".id");
		if (idColumnName == null)
			return "No mapping for: " + reportName + ".id";
		// Quotes in the id are doubled so the literal cannot be broken out of
		String where = idColumnName + "='" + String.valueOf(id).replace("'", "''") + "'";
		return SQLString.createUpdate(table, columns, encodedValues, where);
	}

	protected String createSqlInsertGeneral(Properties attributeMapping, String[] attributes, String[] values, String reportName)
	{
		String[] encodedValues = new String[values.length];
		for (int i = 0; i < values.length; i++)
			encodedValues[i] = PEUtil.encode(values[i]);
		String table = attributeMapping.getProperty(reportName + ".table_name");
		if (table == null)
			return "No mapping for: " + reportName + ".table_name";
		String[] columns = new String[attributes.length];
		for (int i = 0; i < attributes.length; i++)
		{
			String columnName = attributeMapping.getProperty(reportName + "." + attributes[i]);
			if (columnName == null)
				return "No mapping for: " + reportName + "." + attributes[i];
			columns[i] = columnName;
		}
		// Builds the same column and value lists as an update, without a WHERE clause.
		return SQLString.createInsert(table, columns, encodedValues);
	}

	public String createSqlSelect(Properties attributeMapping, String objectName, String taskId)
	{
		String[] attributes = {"id", "to", "message", "created_date", "created_by", "updated_date", "updated_by", "read_by"};
		return createSqlSelectGeneral(attributeMapping, taskId, attributes, objectName);
	}

	/**
	 * Selects every mapped column for the row whose id column equals taskId. Quotes in taskId are
	 * doubled, the same way the update builder treats the id.
	 */
	protected String createSqlSelectGeneral(Properties attributeMapping, String taskId, String[] attributes, String reportName)
	{
		String table = attributeMapping.getProperty(reportName + ".table_name");
		if (table == null)
			return "No mapping for: " + reportName + ".table_name";
		String[] columns = new String[attributes.length];
		for (int i = 0; i < attributes.length; i++)
		{
			String columnName = attributeMapping.getProperty(reportName + "." + attributes[i]);
			if (columnName == null)
				return "No mapping for: " + reportName + "." + attributes[i];
			columns[i] = columnName;
		}
		String idColumnName = attributeMapping.getProperty(reportName + ".id");
		if (idColumnName == null)
			return "No mapping for: " + reportName + ".id";
		// Quotes in the id are doubled so the literal cannot be broken out of
		String where = idColumnName + "='" + String.valueOf(taskId).replace("'", "''") + "'";
		return SQLString.createSelect(table, columns, where, null);
	}

	public boolean setAttributes(ResultSet resultSet, Properties attributeMapping, String objectName)
	{
		String[] attributes = {"id", "to", "message", "created_date", "created_by", "updated_date", "updated_by", "read_by"};
		return setAttributesGeneral(resultSet, attributeMapping, attributes, objectName);
	}

	/**
	 * Copies each mapped column into a temporary XMLContainer under "<reportName>.<attribute>". A
	 * null column becomes "", and other values are passed through PEUtil.unencode. The fields are
	 * assigned only at the end by setAttributes. So a missing mapping, which returns false, or an
	 * exception, which is caught and also returns false, leaves the object unchanged.
	 */
	public boolean setAttributesGeneral(ResultSet resultSet, Properties attributeMapping, String[] attributes, String reportName)
	{
		XMLContainer xml = new XMLContainer();
		try
		{
			for (int i = 0; i < attributes.length; i++)
			{
				String columnName = attributeMapping.getProperty(reportName + "." + attributes[i]);
				if (columnName == null)
					return false;
				String columnValueStr = resultSet.getString(columnName);
				String attributeName = attributes[i];
				if (columnValueStr == null)
				{
					xml.setAttribute(reportName + "." + attributeName, "");
				}
				else
				{
					String columnValue = PEUtil.unencode(columnValueStr);
					xml.setAttribute(reportName + "." + attributeName, columnValue);
				}
			}
			setAttributes(xml, reportName);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public String getUniqueId()
	{
		// Returns the same value as getId.
		return id;
	}


}
