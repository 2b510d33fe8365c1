package pe;

/** The SQLString class is a utility class used
 *  to help create SQL commands.
 */

public class SQLString {

  SQLString() {
  }


  /**
   *  createSelect
   *  ------------
   *  Creates a syntactically correct SQL SELECT command.
   */
  public static String createSelect
    (String table, String[] fields, String where, String orderBy)
  {
    StringBuffer sqlStr = new StringBuffer();

    sqlStr.append("SELECT ");
    // A null field list selects all columns.
    if (fields != null) {
      for (int i = 0; i < fields.length; i++) {
        if (i > 0)
          sqlStr.append(",");
        sqlStr.append(fields[i]);
      }
    }
    else {
      sqlStr.append("*");
    }

    sqlStr.append(" FROM " + table);

    if (where != null)
      sqlStr.append(" WHERE " + where);

    if (orderBy != null)
      sqlStr.append(" ORDER BY " + orderBy);

    return sqlStr.toString();
  } // End createSelect()


  /**
   *  createUpdate
   *  ------------
   *  Creates a syntactically correct SQL UPDATE command
   */
  public static String createUpdate(String table, String[] fields, String values[], String where) {
    StringBuffer sqlStr = new StringBuffer();

    sqlStr.append("UPDATE " + table + " SET ");
    for (int i = 0; i < fields.length; i++){
      if (i > 0)
        sqlStr.append(",");
      sqlStr.append(fields[i]);
      sqlStr.append("='");
      // Each value is passed through PEUtil.truncateString with a limit of 4000 and wrapped in
      // single quotes as given. Report passes values already run through PEUtil.encode.
      sqlStr.append(PEUtil.truncateString(values[i], 4000));
      sqlStr.append("'");
    }

    if (where != null)
      sqlStr.append(" WHERE " + where);

    return sqlStr.toString();
  } // End createUpdate()


  /**
   *  createInsert
   *  ------------
   *  Creates a syntactically correct SQL INSERT command
   */
  public static String createInsert
    (String table, String[] fields, String[] values)
  {
    StringBuffer sqlStr = new StringBuffer();

    sqlStr.append("INSERT INTO " + table + " (");
    for (int i = 0; i < fields.length; i++) {
      if (i > 0)
        sqlStr.append(",");
      sqlStr.append(fields[i]);
    }

    sqlStr.append(") VALUES (");
    // values[i] belongs to fields[i], so both arrays must have the same length and order.
    for (int i = 0; i < values.length; i++) {
      if (i > 0)
        sqlStr.append(",");
      sqlStr.append("'");
      sqlStr.append(PEUtil.truncateString(values[i], 4000));
      sqlStr.append("'");
    }

    sqlStr.append(")");
    return sqlStr.toString();
  } // End createInsert()


  /**
   *  createDelete
   *  ------------
   *  Creates a syntactically correct SQL DELETE command
   */
  public static String createDelete(String table, String where) {
    StringBuffer sqlStr = new StringBuffer();

    sqlStr.append("DELETE FROM " + table);

    // With a null where, the command has no WHERE clause and affects every row of the table.
    if (where != null)
      sqlStr.append(" WHERE " + where);

    return sqlStr.toString();
  }

}
