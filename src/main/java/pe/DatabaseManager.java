package pe;

import java.sql.Connection;
import java.sql.DriverManager;

/**
* A class for creating a database connection
*/
public class DatabaseManager {

    /**
     * Throws whatever the driver loading or the connection attempt throws. Callers catch it.
     */
    public Connection connect(String driverClass, String connectionString) throws Exception
    {
        // Loading the class lets a driver register itself with DriverManager before getConnection
        // looks it up.
        Class.forName(driverClass).newInstance();
        return DriverManager.getConnection(connectionString);
    }

}
