package pe;

import java.sql.ResultSet;
import java.util.Properties;

// Interface for a class to be able to create SQL statements
public interface IDatabaseSerializable
{
	/**
	 * All methods take the same attributeMapping, so the SQL built and the ResultSet read use one
	 * mapping.
	 */
	public String createSqlUpdate(Properties attributeMapping, String tableName);
	public String createSqlInsert(Properties attributeMapping, String tableName);
	public String createSqlSelect(Properties attributeMapping, String tableName,
			String whereClause);
	public boolean setAttributes(ResultSet rs, Properties attributeMapping, String tableName);
	public String getUniqueId();
}
