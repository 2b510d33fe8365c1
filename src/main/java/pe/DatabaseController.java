/*
 * Keeps one JDBC connection and a table/column mapping, and uses them to load and save task trees,
 * unit trees, flat object lists and a size-capped history list. initDatabase must succeed before
 * any other method is called, because it loads both properties files and opens the connection that
 * every query uses. Sync methods first read the existing row ids into a Hashtable of
 * DatabaseRowItem. They then walk the in-memory objects, inserting, updating or reloading each one
 * and marking matched rows as checked, and finally delete the rows left unchecked. Trees are
 * loaded as flat rows and rebuilt by linking each row to the row whose id equals its parentId,
 * starting from id "0".
 */
package pe;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
* A controller for the Database. 
*/
public class DatabaseController {

	// Database
	private Properties databaseProperties;
	/**
	 * Maps keys of the form "object.attribute" (for example "task.table_name") to table and column
	 * names; it stays null until loadDatabaseProperties has read the mapping file.
	 */
	private Properties databaseMappingProperties;
	/**
	 * The single connection shared by every query method; initDatabase sets it and closeDatabase
	 * releases it.
	 */
	private Connection databaseConnection;

    /**
    * The Services node
    */
    private Services services = null;

    /**
     * Only stores the Services node, whose flowLog receives every error message; no database work
     * happens until initDatabase.
     */
    DatabaseController(Services services)
	{
        this.services = services;
	}
	
	/**
	 * Reads settings/database.properties and then settings/database_mapping.properties under
	 * PEUtil.getDataRootPath(). If the first read throws, the mapping file is never read; if the
	 * second throws, the result is false even though databaseProperties is already loaded.
	 */
	private boolean loadDatabaseProperties()
	{
		try {
			FileInputStream in = new FileInputStream(PEUtil.getDataRootPath() + "settings/database.properties");
			databaseProperties = new Properties();
			databaseProperties.load(in);
			in.close();
		} catch (Exception ex) {
			return false;
		}
		try {
			FileInputStream in = new FileInputStream(PEUtil.getDataRootPath() + "settings/database_mapping.properties");
			databaseMappingProperties = new Properties();
			databaseMappingProperties.load(in);
			in.close();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Runs property loading, key lookup and connecting in order, and logs a distinct message at
	 * each stage before returning false, so the log shows which step stopped it.
	 */
	public boolean initDatabase()
	{
		if (loadDatabaseProperties() == false) {
			services.flowLog("Failed to load database properties");
			return false;
		}

		// DatabaseManager loads the driver class by name and asks DriverManager for a connection
		// built from the connection string.
		DatabaseManager db = new DatabaseManager();
		String driverClass = databaseProperties.getProperty("driver_class");
		String connectionString = databaseProperties.getProperty("connection_string");
		// Both keys must be present in database.properties; an empty value passes this check and
		// is left for the driver to reject.
		if (driverClass == null || connectionString == null) {
			services.flowLog("No driver or connection string");
			return false;
		}
		
		try {
			databaseConnection = db.connect(driverClass, connectionString);
		} catch (Exception ex) {
			services.flowLog("Failed to connect to database: " + ex.toString());
			return false;
		}
		// Checked apart from the catch because connect may return without throwing and still yield
		// no connection.
		if (databaseConnection == null) {
			services.flowLog("Failed to connect to database");
			return false;
		}
		return true;
	}
	
	public void closeDatabase()
	{
		// Guards the case where initDatabase never obtained a connection; errors from close are
		// swallowed because nothing uses the connection afterwards.
		if (databaseConnection != null) {
			try {
				databaseConnection.close();
			} catch (Exception ex) {
			}
		}
	}

	
	/**
	 * The three steps must run in this order: snapshot the id and updated date of every task row,
	 * sync the tree while marking the rows it sees, then delete the rows it did not see. A failure
	 * in either earlier step returns before any row is deleted.
	 */
	public boolean syncTaskTree(Task t)
	{
		// Retrieve row items
		Hashtable rowItems = new Hashtable();
		// The keys of rowItems are the ids read from the table, so looking up t.id below tells
		// whether the task already has a row.
		if (getRowItems("task", "task_tree", rowItems, null) == false)
			return false;
		// Synchronize
		if (syncTaskTreeRecursive(t, rowItems) == false)
			return false;
		// Adjust database, delete old records
		return deleteRows(rowItems, "task");
	}
	
	/**
	 * For each task there are three outcomes: with no row, it issues an INSERT; if the in-memory
	 * updatedDate is equal to or later than the row's, an UPDATE; if it is earlier, it reloads the
	 * task from the database. A failure on this node returns at once, so its children are not
	 * visited.
	 */
	private boolean syncTaskTreeRecursive(Task t, Hashtable rowItems)
	{
		boolean allOk = true;
		
		// Check existence of item
		DatabaseRowItem rowItem = (DatabaseRowItem)rowItems.get(t.id);
		if (rowItem == null) {
			// Add new record
			String sql = t.createSqlInsert(databaseMappingProperties, "task");
			// createSqlInsert can signal a missing mapping with null or with text starting "No
			// mapping"; either case stops before anything is executed.
			if (sql == null || sql.startsWith("No mapping")) {
				services.flowLog("No mapping found");
				return false;
			}
			try {
				PreparedStatement ps = databaseConnection.prepareStatement(sql);
				ps.execute();
				ps.close();
			} catch (Exception ex) {
				services.flowLog("SQL Exception: " + ex.getMessage());
				return false;
			}
		} else {
			// Marks the row as still backed by a task in memory, so deleteRows leaves it in place.
			rowItem.setChecked(true);
			// compareTo on strings orders them character by character, so which branch runs
			// depends on the stored date format sorting that way. A tie (result 0) takes the
			// UPDATE path.
			if (t.updatedDate.compareTo(rowItem.getUpdatedDate()) >= 0) {
				// Update record
				String sql = t.createSqlUpdate(databaseMappingProperties, "task");
				if (sql == null || sql.startsWith("No mapping")) {
					services.flowLog("No mapping found");
					return false;
				}
				try {
					PreparedStatement ps = databaseConnection.prepareStatement(sql);
					ps.execute();
					ps.close();
				} catch (Exception ex) {
					services.flowLog("SQL Exception: " + ex.getMessage());
					return false;
				}
			} else if (t.updatedDate.compareTo(rowItem.getUpdatedDate()) < 0) {
				// Update task instance from database record
				String sql = t.createSqlSelect(databaseMappingProperties, "task", t.id);
				// The SELECT is built for this task's id alone.
				if (sql == null || sql.startsWith("No mapping")) {
					services.flowLog("No mapping found");
					return false;
				}
				try {
					PreparedStatement ps = databaseConnection.prepareStatement(sql);
					ps.execute();
					// Only the first row of the result is read, and its values overwrite this
					// task's attributes in place through the mapping.
					ResultSet rs = ps.getResultSet();
					rs.next();
					t.setAttributes(rs, databaseMappingProperties, "task");
					ps.close();
				} catch (Exception ex) {
					services.flowLog("SQL Exception: " + ex.getMessage());
					return false;
				}
			}
		}

		// Call children to synchronize
		for (int i = 0; i < t.getChildren().size(); i++) {
			// Recursion is depth-first; a failing child makes the overall result false, but the
			// remaining siblings are still synced.
			Task child = (Task)t.getChildren().elementAt(i);
			boolean r = syncTaskTreeRecursive(child, rowItems);
			if (r == false) {
				allOk = false;
			}
		}
		
		// A false result makes syncTaskTree skip deleteRows, so no rows are removed after a
		// partial sync.
		return allOk;
	}
	
	
	/**
	 * Reads every task row ordered by child_order, using a blank Task only to build the SELECT,
	 * then links the rows into a tree. Returns null on a mapping or SQL failure, and also when no
	 * row has id "0".
	 */
	public Task loadTaskTree()
	{
		Hashtable tasks = new Hashtable();	// Hashtable<String id, Task t>
		Vector taskVector = new Vector();	// Vector<Task>
		
		// Create abstract instance
		Task dummyTask = new Task();
		// Create SQL string
		String sql = dummyTask.createSqlSelect(databaseMappingProperties, "task", null, "child_order", true);
		// The log message includes sql itself, which prints as "null" when no statement was
		// produced.
		if (sql == null || sql.startsWith("No mapping") == true) {
			services.flowLog("Failed to create SELECT statement: " + sql);
			return null;
		}
		
		// Execute SELECT
		try {
			PreparedStatement ps = databaseConnection.prepareStatement(sql);
			ps.execute();
			ResultSet rs = ps.getResultSet();
			while (rs.next()) {
				Task t = new Task();
				t.setAttributes(rs, databaseMappingProperties, "task");
				// tasks gives lookup by id, while taskVector keeps the child_order sequence so
				// that children are attached in that order.
				tasks.put(t.id, t);
				taskVector.add(t);
			}
			ps.close();
		} catch (Exception ex) {
			services.flowLog("SQL Exception: " + ex.getMessage());
			return null;
		}

		// Create task tree by iterating from top node and adding sub nodes from database table
		return createTaskTreeRecursive(tasks, taskVector, "0");
	}
	
	/**
	 * Finds the node by id, then scans the whole vector for rows whose parentId equals that id and
	 * recurses into each. Every call scans all rows, so 100 tasks cost about 10,000 comparisons.
	 * Rows whose parent chain does not reach "0" are left out of the tree.
	 */
	private Task createTaskTreeRecursive(Hashtable tasks, Vector taskVector, String taskId)
	{
		Task t = (Task)tasks.get(taskId);
		if (t == null)
			return null;
		for (int i = 0; i < taskVector.size(); i++) {
			Task childTask = (Task)taskVector.elementAt(i);
			// t.id cannot be null here because t was found under that key; a null
			// childTask.parentId simply fails the equals test.
			if (t.id.equals(childTask.parentId)) {
				Task child = createTaskTreeRecursive(tasks, taskVector,  childTask.id);
				t.addChild(child);
			}
		}
		return t;
	}

	/**
	 * Issues one DELETE per row that was never marked checked, binding the id as a parameter. The
	 * table and id column are looked up only when an unchecked row is met. It stops at the first
	 * failure, and rows already deleted stay deleted.
	 */
	private boolean deleteRows(Hashtable rowItems, String objectName)
	{
		// Iterate through hash set and delete all entries who has not been "checked"
		Enumeration keys = rowItems.keys();
		while (keys.hasMoreElements()) {
			String id = (String)keys.nextElement();
			DatabaseRowItem rowItem = (DatabaseRowItem)rowItems.get(id);
			if (rowItem.isChecked() == false) {
				// Execute DELETE
				String table = databaseMappingProperties.getProperty(objectName + ".table_name");
				if (table == null) {
					services.flowLog("No mapping found");
					return false;
				}
				String idColumnName = databaseMappingProperties.getProperty(objectName + ".id");
				if (idColumnName == null) {
					services.flowLog("No mapping found");
					return false;
				}
				// An id column named "id" gives "id=?"; SQLString.createDelete combines this with
				// the table name into the final statement.
				String where = idColumnName + "=?";
				String sql = SQLString.createDelete(table, where);
				try {
					PreparedStatement ps = databaseConnection.prepareStatement(sql);
					// The id is bound rather than concatenated, so its text is passed to the
					// driver as a value.
					ps.setString(1, id);
					ps.execute();
					ps.close();
				} catch (Exception ex) {
					services.flowLog("SQL Exception: " + ex.getMessage());
					return false;
				}
			}
		}
		return true;
	}


	/**
	 * Builds "SELECT id, updated_date FROM table ORDER BY child_order" from four mapping keys
	 * under objectName, all of which must exist. Results go into either or both destinations, and
	 * a null destination is skipped. Missing keys are logged; a failure to prepare or execute
	 * returns false without a log entry.
	 */
	public boolean getRowItems(String objectName, 
									String tableName,
									Hashtable destHashtable,
									Vector destVector)
	{
		Hashtable rowItems = new Hashtable();
		
		// Create SQL string
		
		PreparedStatement ps;
		try {
			String table = databaseMappingProperties.getProperty(objectName + ".table_name");
			if (table == null) {
				services.flowLog("No mapping for: " + objectName + ".table_name");
				return false;
			}
			String idColumnName = databaseMappingProperties.getProperty(objectName + ".id");
			if (idColumnName == null) {
				services.flowLog("No mapping for: " + objectName + ".id");
				return false;
			}
			String updatedDateColumnName = databaseMappingProperties.getProperty(objectName + ".updated_date");
			if (updatedDateColumnName == null) {
				services.flowLog("No mapping for: " + objectName + ".updated_date");
				return false;
			}
			String childOrderColumnName = databaseMappingProperties.getProperty(objectName + ".child_order");
			if (childOrderColumnName == null) {
				services.flowLog("No mapping for: " + objectName + ".child_order");
				return false;
			}
			
			// Execute SELECT
			ps = databaseConnection.prepareStatement("SELECT " + idColumnName + ", " + updatedDateColumnName + " FROM " + table + " ORDER BY " + childOrderColumnName);
		} catch (Exception ex) {
			return false;
		}
		
		try {
			ps.execute();
			ResultSet rs = ps.getResultSet();
			while (rs.next()) {
				// Both columns pass through PEUtil.unencode before being used as the key and the
				// comparison date.
				String id  = PEUtil.unencode(rs.getString(1));
				String updatedDate = PEUtil.unencode(rs.getString(2));
				DatabaseRowItem item = new DatabaseRowItem(id, updatedDate);
				if (destHashtable != null) {
					// With duplicate ids, the Hashtable keeps the last row while the Vector keeps
					// all of them.
					destHashtable.put(id, item);
				}
				if (destVector != null) {
					destVector.add(item);
				}
			}
			ps.close();
		} catch (Exception ex) {
			return false;
		}

		return true;
	}


	/**
	 * Like getRowItems but selects ids only, with an optional ordering; every failure, including
	 * SQL errors, is logged.
	 */
	public boolean getRowItemIds(String objectName, 
								   String tableName,
								   Hashtable destHashtable,
								   Vector destVector,
								   String orderByField)
	{
		Hashtable rowItems = new Hashtable();

		// Create SQL string
		try {
			String table = databaseMappingProperties.getProperty(objectName + ".table_name");
			if (table == null) {
				services.flowLog("No mapping found");
				return false;
			}
			String idColumnName = databaseMappingProperties.getProperty(objectName + ".id");
			if (idColumnName == null) {
				services.flowLog("No mapping found");
				return false;
			}
			
			// Execute SELECT
			PreparedStatement ps;
			if (orderByField == null) {
				ps = databaseConnection.prepareStatement("SELECT " + idColumnName + " FROM " + table);
			} else {
				// orderByField is an attribute name resolved through the mapping, so "name" with
				// objectName "report" orders by the column mapped to "report.name".
				String orderBy = databaseMappingProperties.getProperty(objectName + "." + orderByField);
				if (orderBy == null) {
					services.flowLog("No mapping found");
					return false;
				}
				ps = databaseConnection.prepareStatement("SELECT " + idColumnName + " FROM " + table + " ORDER BY " + orderBy);
			}
			ps.execute();
			ResultSet rs = ps.getResultSet();
			while (rs.next()) {
				String id  = PEUtil.unencode(rs.getString(1));
				// The updated date is left empty, because callers of this method only match or
				// load by id.
				DatabaseRowItem item = new DatabaseRowItem(id, "");
				if (destHashtable != null)
					destHashtable.put(id, item);
				if (destVector != null)
					destVector.add(item);
			}
			ps.close();
		} catch (Exception ex) {
			services.flowLog("SQL Exception: " + ex.getMessage());
			return false;
		}

		return true;
	}


	/**
	 * Runs the same snapshot, sync and delete sequence as syncTaskTree over the rows mapped under
	 * the "unit" prefix.
	 */
	public boolean syncUnitTree(Unit u)
	{
		// Retrieve row items
		Hashtable rowItems = new Hashtable();
		if (getRowItems("unit", "users", rowItems, null) == false)
			return false;
		// Synchronize
		if (syncUnitTreeRecursive(u, rowItems) == false)
			return false;
		// Adjust database, delete old records
		return deleteRows(rowItems, "unit");
	}
	
	/**
	 * Follows the same decision as syncTaskTreeRecursive. Unit builds its INSERT and UPDATE from
	 * the mapping alone, and only a null result is treated as a missing mapping there; the reload
	 * path also checks for the "No mapping" prefix.
	 */
	private boolean syncUnitTreeRecursive(Unit u, Hashtable rowItems)
	{
		boolean allOk = true;
		
		// Check existence of item
		DatabaseRowItem rowItem = (DatabaseRowItem)rowItems.get(u.id);
		if (rowItem == null) {
			// Add new record
			String sql = u.createSqlInsert(databaseMappingProperties);
			if (sql == null) {
				services.flowLog("No mapping found");
				return false;
			}
			try {
				PreparedStatement ps = databaseConnection.prepareStatement(sql);
				ps.execute();
				ps.close();
			} catch (Exception ex) {
				services.flowLog("SQL Exception: " + ex.getMessage());
				return false;
			}
		} else {
			rowItem.setChecked(true);
			if (u.updatedDate.compareTo(rowItem.getUpdatedDate()) >= 0) {
				// Update record
				String sql = u.createSqlUpdate(databaseMappingProperties);
				if (sql == null) {
					services.flowLog("No mapping found");
					return false;
				}
				try {
					PreparedStatement ps = databaseConnection.prepareStatement(sql);
					ps.execute();
					ps.close();
				} catch (Exception ex) {
					services.flowLog("SQL Exception: " + ex.getMessage());
					return false;
				}
			} else if (u.updatedDate.compareTo(rowItem.getUpdatedDate()) < 0) {
				// Update Unit instance from database record
				String sql = Unit.createSqlSelect(databaseMappingProperties, u.id);
				// Unit.createSqlSelect is static and selects the single row for this unit's id.
				if (sql == null || sql.startsWith("No mapping")) {
					services.flowLog("No mapping found");
					return false;
				}
				try {
					PreparedStatement ps = databaseConnection.prepareStatement(sql);
					ps.execute();
					ResultSet rs = ps.getResultSet();
					rs.next();
					u.setAttributes(rs, databaseMappingProperties);
					ps.close();
				} catch (Exception ex) {
					services.flowLog("SQL Exception: " + ex.getMessage());
					return false;
				}
			}
		}

		// Call children to synchronize
		for (int i = 0; i < u.getChildrenVector().size(); i++) {
			// Children come from getChildrenVector; the same depth-first rule applies, so one
			// failing child does not stop its siblings.
			Unit child = (Unit)u.getChildrenVector().elementAt(i);
			boolean r = syncUnitTreeRecursive(child, rowItems);
			if (r == false) {
				allOk = false;
			}
		}
		
		return allOk;
	}
	

	/**
	 * The first column of each row names the unit type, which picks the class to create: unit,
	 * user, worker, group or user_ref. Rows of any other type are skipped, and since linking only
	 * descends from reached nodes, their descendants are absent from the tree as well.
	 */
	public Unit loadUnitTree()
	{
		Hashtable units = new Hashtable();	// Hashtable<String id, Unit u>
		Vector unitVector = new Vector();	// Vector<Unit>
		
		// Create SQL string
		String sql = Unit.createSqlSelect(databaseMappingProperties, null, "child_order");
		if (sql == null || sql.startsWith("No mapping") == true) {
			services.flowLog("Failed to create SELECT statement: " + sql);
			return null;
		}
		
		// Execute SELECT
		try {
			PreparedStatement ps = databaseConnection.prepareStatement(sql);
			ps.execute();
			ResultSet rs = ps.getResultSet();
			while (rs.next()) {
				Unit u = null;
				// Relies on the SELECT from Unit.createSqlSelect placing the type column first.
				String unitType = rs.getString(1);
				if ("unit".equals(unitType)) {
					u = new Unit();
				} else if ("user".equals(unitType)) {
					u = new User();
				} else if ("worker".equals(unitType)) {
    				u = new Worker();
				} else if ("group".equals(unitType)) {
					u = new Group();
				} else if ("user_ref".equals(unitType)) {
					u = new UserRef();
				} else {
					continue;
				}
				u.setAttributes(rs, databaseMappingProperties);
				units.put(u.id, u);
				unitVector.add(u);
			}
			ps.close();
		} catch (Exception ex) {
			services.flowLog("SQL Exception: " + ex.getMessage());
			return null;
		}

		// Create unit tree by iterating from top node and adding sub nodes from database table
		return createUnitTreeRecursive(units, unitVector, "0");
	}
	
	/**
	 * Uses the same linking scheme as createTaskTreeRecursive: it looks up the node by id and
	 * recurses into every row whose parentId matches, in vector order.
	 */
	private Unit createUnitTreeRecursive(Hashtable units, Vector unitVector, String unitId)
	{
		Unit u = (Unit)units.get(unitId);
		if (u == null) {
			return null;
		}
		for (int i = 0; i < unitVector.size(); i++) {
			Unit child = (Unit)unitVector.elementAt(i);
			if (u.id.equals(child.parentId)) {
				Unit unit = createUnitTreeRecursive(units, unitVector, child.id);
				u.addChild(unit);
			}
		}
		return u;
	}


	/**
	 * A flat sync with no date comparison: items without a row are inserted, items with a row are
	 * always updated, and rows that match no item are deleted at the end. Items are matched by
	 * getUniqueId against the ids read under objectName.
	 */
	public boolean syncDatabaseVector(Vector items, String tableName, String objectName)
	{
		// Retrieve row items
		Hashtable rowItems = new Hashtable();
		if (getRowItemIds(objectName, tableName, rowItems, null, null) == false)
			return false;
		
		// Iterate through vector and synchronize
		for (int i = 0; i < items.size(); i++) {
			// Every element must implement IDatabaseSerializable for this cast to succeed.
			IDatabaseSerializable item = (IDatabaseSerializable)items.elementAt(i);
			// Check existence of item
			DatabaseRowItem rowItem = (DatabaseRowItem)rowItems.get(item.getUniqueId());
			if (rowItem == null) {
				// Add new record
				String sql = item.createSqlInsert(databaseMappingProperties, objectName);
				if (sql == null) {
					services.flowLog("No mapping found");
					return false;
				}
				try {
					PreparedStatement ps = databaseConnection.prepareStatement(sql);
					ps.execute();
					ps.close();
				} catch (Exception ex) {
					services.flowLog("SQL Exception: " + ex.getMessage());
					return false;
				}
			} else {
				// Matched rows are rewritten on every call, whatever their stored date.
				rowItem.setChecked(true);
				// Update record
				String sql = item.createSqlUpdate(databaseMappingProperties, objectName);
				if (sql == null) {
					services.flowLog("No mapping found");
					return false;
				}
				try {
					PreparedStatement ps = databaseConnection.prepareStatement(sql);
					ps.execute();
					ps.close();
				} catch (Exception ex) {
					services.flowLog("SQL Exception: " + ex.getMessage());
					return false;
				}
			}
		}
		// Adjust database, delete old records
		return deleteRows(rowItems, objectName);
	}


	// Returns current reports vector
	public Vector loadReportVector()
	{
		// Loads report ids ordered by the column mapped to "report.name", then runs one SELECT per
		// id, so N reports cost N+1 queries. Any failure returns null, and the objects already
		// read are dropped.
		Hashtable tasks = new Hashtable();	// Hashtable<String id, Task t>
		Vector objectVector = new Vector();	// Vector<Object>

		Vector rowItems = new Vector();		// Vector<DatabaseRowItem>
		if (getRowItemIds("report", "reports", null, rowItems, "name") == false)
			return null;		
		
		// Create objects from passed items
		for (int i = 0; i < rowItems.size(); i++) {
			DatabaseRowItem item = (DatabaseRowItem)rowItems.elementAt(i);
			Report o = new Report();
			// Create SQL string
			String sql = o.createSqlSelect(databaseMappingProperties, "report", item.getId());
			if (sql == null || sql.startsWith("No mapping") == true) {
				services.flowLog("Failed to create SELECT statement: " + sql);
				return null;
			}
			// Execute SELECT
			try {
				PreparedStatement ps = databaseConnection.prepareStatement(sql);
				ps.execute();
				ResultSet rs = ps.getResultSet();
				// Each per-id SELECT is expected to return its row, whose values are copied into
				// the new Report.
				rs.next();
				o.setAttributes(rs, databaseMappingProperties, "report");
				tasks.put(item.getId(), o);
				objectVector.add(o);
				ps.close();
			} catch (Exception ex) {
				services.flowLog("SQL Exception: " + ex.getMessage());
				return null;
			}
		}
		
		return objectVector;
	}


	// Returns a messages vector
	public Vector loadMessageVector()
	{
		// Same pattern as loadReportVector, but no ordering is requested, so messages come in
		// whatever order the database returns.
		Hashtable tasks = new Hashtable();	// Hashtable<String id, Task t>
		Vector objectVector = new Vector();	// Vector<Object>

		Vector rowItems = new Vector();		// Vector<DatabaseRowItem>
		if (getRowItemIds("message", "messages", null, rowItems, null) == false)
			return null;		
		
		// Create objects from passed items
		for (int i = 0; i < rowItems.size(); i++) {
			DatabaseRowItem item = (DatabaseRowItem)rowItems.elementAt(i);
			InstantMessage o = new InstantMessage();
			// Create SQL string
			String sql = o.createSqlSelect(databaseMappingProperties, "message", item.getId());
			if (sql == null || sql.startsWith("No mapping") == true) {
				services.flowLog("Failed to create SELECT statement: " + sql);
				return null;
			}
			// Execute SELECT
			try {
				PreparedStatement ps = databaseConnection.prepareStatement(sql);
				ps.execute();
				ResultSet rs = ps.getResultSet();
				rs.next();
				o.setAttributes(rs, databaseMappingProperties, "message");
				tasks.put(item.getId(), o);
				objectVector.add(o);
				ps.close();
			} catch (Exception ex) {
				services.flowLog("SQL Exception: " + ex.getMessage());
				return null;
			}
		}
		
		return objectVector;
	}


	// Returns history items vector
	public Vector loadHistoryVector(int maxSize)
	{
		// Selects all rows under the "history_task" mapping and keeps at most maxSize of them.
		// With maxSize 3 and five rows it returns the first three; with two rows the third next()
		// returns false and the two are returned early. A maxSize of zero or less returns an empty
		// vector.
		Hashtable tasks = new Hashtable();	// Hashtable<String id, Task t>
		Vector objectVector = new Vector();	// Vector<Object>

		ResultSet rs = null;
		Task object = new Task();
		// Create SQL string
		String sql = object.createSqlSelect(databaseMappingProperties, "history_task", null);
		if (sql == null || sql.startsWith("No mapping") == true) {
			services.flowLog("Failed to create SELECT statement: " + sql);
			return null;
		}
		// Execute SELECT
		try {
			PreparedStatement ps = databaseConnection.prepareStatement(sql);
			ps.execute();
			rs = ps.getResultSet();
			
			// Read at most maxSize records
			for (int i = 0; i < maxSize; i++) {
				Task o = new Task();
				// The early exit closes the statement itself, because the close after the loop is
				// skipped on this path.
				if (rs.next() == false) {
					ps.close();
					return objectVector;
				}
				o.setAttributes(rs, databaseMappingProperties, "history_task");
				tasks.put(o.id, o);
				objectVector.add(o);
			}
			ps.close();
		} catch (Exception ex) {
			services.flowLog("SQL Exception: " + ex.getMessage());
			return null;
		}
		
		return objectVector;
	}


	// Inserts a task instance to the database
	public boolean insertDatabaseTask(String tableName, String objectName, Task t)
	{
		// objectName picks the mapping prefix, such as "task" or "history_task", which decides the
		// target table and columns.
		String sql = t.createSqlInsert(databaseMappingProperties, objectName);
		if (sql == null) {
			services.flowLog("No mapping found");
			return false;
		}
		try {
			PreparedStatement ps = databaseConnection.prepareStatement(sql);
			ps.execute();
			ps.close();
		} catch (Exception ex) {
			services.flowLog("SQL Exception: " + ex.getMessage());
			return false;
		}
		return true;
	}
    
    
    // Returns null if OK, and an error message if not OK
    public String checkAttributeMapping()
    {
    	// Task table
        if (databaseMappingProperties.getProperty("task.table_name") == null)
        	return "No mapping for: task.table_name";
        // Only the first missing key is reported; a caller has to correct it and call again to
        // find the next one.
        if (databaseMappingProperties.getProperty("task.parent_id") == null)
        	return "No mapping for: task.parent_id";
        if (databaseMappingProperties.getProperty("task.child_order") == null)
        	return "No mapping for: task.child_order";
        // The same attribute list is checked under both the task and history_task prefixes, so
        // both mappings must cover every basic attribute.
        String[] attributes = Task.getBasicAttributes();
        for (int i = 0; i < attributes.length; i++) {
            String columnName = databaseMappingProperties.getProperty("task." + attributes[i]);
            if (columnName == null) {
            	return "No mapping for: task." + attributes[i];
            }
        }

    	// History task table
        if (databaseMappingProperties.getProperty("history_task.table_name") == null)
        	return "No mapping for: history_task.table_name";
        if (databaseMappingProperties.getProperty("history_task.parent_id") == null)
        	return "No mapping for: history_task.parent_id";
        if (databaseMappingProperties.getProperty("history_task.child_order") == null)
        	return "No mapping for: history_task.child_order";
        for (int i = 0; i < attributes.length; i++) {
            String columnName = databaseMappingProperties.getProperty("history_task." + attributes[i]);
            if (columnName == null) {
            	return "No mapping for: history_task." + attributes[i];
            }
        }
        // A null result means every required key for both prefixes is present.
        return null;
    }
    
    
}
