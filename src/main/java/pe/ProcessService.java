package pe;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Vector;

//*****************************************************************************************
/**
*  Class which processes service commands
*  Grammer:
*  <pre>
*  'command' [dir] command-including-parameters
*  'call' service-name [param1 [param2 [param3]]]
*  'sql' dbclass connect-string sql-statement
*  'get' url
*  'load' file-path
*  'save' file-url content-xml
*  'wait' file-url | milliseconds
*  'remove' file-url
*  'post' url request-data
*  </pre>
*  Values can be enclosed in double quotes, to embed spaces in the value.
*  Also, if values does not contain spaces then they can be enclosed in double quotes anyway
*/
//*****************************************************************************************

public class ProcessService {

    // *************************************************************************************
    /**
	*  Process the command held in the task's goal description
	*  @param remoteServer The remote server used to execute the request
	*  @param currentUserId	Current userid
	*  @param currentPassword	Current password
    */
    // *************************************************************************************


    public String process( Task task, Client remoteServer, String currentUserId, String currentPassword )
    {	return process( task, remoteServer, null, currentUserId, currentPassword );
    }

    public String process( Task task, Client remoteServer, Services services, String currentUserId, String currentPassword )
    {
        String commandNoTags = task.goalDescr.trim();
        Vector commands = PEUtil.splitString( commandNoTags, ' ', '"', '"', false, false, true );

	    if  ( commands.size() == 0 )
		{
			return ( "0 No command specified" );
		}

		String command = (String) commands.elementAt( 0 );
        
        if ( "command".equalsIgnoreCase( command ) )
	    {	
			return ( processCommand( commands ) );
	    }

		if ( "call".equalsIgnoreCase( command ) )
	    {
	        return ( processCall( commands, remoteServer, services, currentUserId, currentPassword ) );
	    }

		if ( "sql".equalsIgnoreCase( command) )
	    {
			return( executeSql( commands, task ) );
	    }

		if  ( "get".equalsIgnoreCase( command ) )
	    {
			return ( processGet( commands ) );
	    }

		if  ( "load".equalsIgnoreCase( command ) )
	    {
			return ( processLoad( commands ) );
	    }

		if  ( "save".equalsIgnoreCase( command ) )
	    {
			return ( processSave( commands ) );
	    }

		if  ( "wait".equalsIgnoreCase( command ) )
	    {
			return ( processWait( commands ) );
	    }

		if  ( "remove".equalsIgnoreCase( command ) )
	    {
			return ( processRemove( commands ) );
	    }

		if  ( "post".equalsIgnoreCase( command ) )
	    {
			return ( processPost( commands ) );
	    }

		return "-100 Unknown command: " + command;
	}

	// *************************************************************************************
    /**
	*  Process a command
	*  @param commands Vector with parameters for command
	*  @return String Parameters to the callers dialog
    */
    // *************************************************************************************



	private String processCommand( Vector commands )
    {	
        if ( commands.size() < 2 )
        {
            return ( "-102 No command to execute" );
        }

        String workingDirectory = null;
        String commandString    = null;

        if ( commands.size() == 2 )
        {
            commandString = (String) commands.elementAt( 1 );
        }
        else
        {
            workingDirectory = (String) commands.elementAt( 1 );
            commandString    = (String) commands.elementAt( 2 );
        }

        StringBuffer out   = new StringBuffer();
        StringBuffer error = new StringBuffer();
        CommandCall commandCall = new CommandCall( out, error );

        try
        {
            int ret = commandCall.call( commandString, workingDirectory );

            if ( ret == 0 )
            {
                return out.toString();
            }

            return error.toString();
        }
        catch ( Exception e )
        {
            return ( "-102 Failed to execute command: " + e.toString() );
        }
    }

	// *************************************************************************************
    /**
	*  Process a service call
	*  @param commands Vector with parameters for service
	*  @param remoteServer The remote server. If this is null then services is used
	*  @param services The local services. only used if remoteServer is null
	*  @param currentUserId	Current userid
	*  @param currentPassword	Current password
	*  @return String Parameters to the callers dialog
    */
    // *************************************************************************************
    
	private String processCall( Vector commands, Client remoteServer, Services services, String currentUserId, String currentPassword )
    {
        if ( commands.size() < 2 )
        {
            return ( "-103 No service specified" );
        }

        String command = (String) commands.elementAt( 1 );
        HTTPRequest request;
        request = new HTTPRequest();
        request.setCommand( command );

        for ( int i=0; i<commands.size()-2; i++ )
        {
            String param = (String) commands.elementAt( i+2 );
            request.addParameter( "param" + ( i+1 ), param ); 
        }

        //
        //  Execute the service on the remote server (or on the local services if remote is not defined)
        //
        if  (   remoteServer != null )
        {
            String response = remoteServer.callOnOffLineService( request );
            return response;
        }

        if  ( services!= null )
        {   request.addParameter( "user_id", currentUserId );
            request.addParameter( "password", currentPassword );
            request.addParameter( "guid", PEUtil.createGUID() );
            String response = services.serviceCommand( request );
            return response;
        }

        return ( "-112 No remote server" );
	}

	// *************************************************************************************
    /**
	*  Process GET command
	*  @param commands Vector with parameters for GET
	*  @return String Parameters to the callers dialog
    */
    // *************************************************************************************
    

	private String processGet( Vector commands )
    {
        if ( commands.size() < 2 )
        {
            return ( "-106 Too few parameters" ); 
        }

		String urlString = (String) commands.elementAt( 1 );

	    URL url = null;

		try
		{
			url = new URL( urlString );
		}
		catch ( MalformedURLException e )
		{
			return "-107 Malformed URL";
		}

		StringBuffer buf = new StringBuffer();

        try
        {
            URLConnection conn  = url.openConnection();
            conn.setRequestProperty ( "User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)" );
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
            String line;

            while ( ( line = rd.readLine() ) != null )
            {
				buf.append( line + "\r\n" );
            }

			rd.close();
			return buf.toString();
        }
        catch ( Exception e )
        {
            return "-111 Failed to read response: " + e.toString();
		}
    }

	// *************************************************************************************
    /**
	*  Process sql command
	*  @param commands Vector with parameters for database actions
	*  @return String Parameters to the callers dialog
    */
    // *************************************************************************************
    

	private String executeSql( Vector commands, Task task )
    {
        if ( commands.size() < 4 )
        {
            return ( "-106 Too few parameters" ); 
        }
        
		String driverClass       = (String) commands.elementAt( 1 );
		String connectionString  = (String) commands.elementAt( 2 );
		String sql               = (String) commands.elementAt( 3 );

        DatabaseManager db      = new DatabaseManager();
        Connection databaseConnection;

        try
        {
            databaseConnection = db.connect( driverClass, connectionString );
        }
        catch ( Exception e )
        {
            return "-104 Failed to connect to database: " + e.toString();
        }

        if ( databaseConnection == null )
        {
            return ( "-104 Failed to connect to database" );  
        }

        try
        {
            PreparedStatement ps = databaseConnection.prepareStatement( sql );

            if ( ps.execute() )
            {
                ResultSet rs              = ps.getResultSet();
                ResultSetMetaData meta    = rs.getMetaData();
                int noCols                = meta.getColumnCount();
                String titleStr           = "";
                
                for ( int col=1; col<=noCols; col++ )
                {
                    String colName = meta.getColumnName( col );

                    if ( !"".equals( titleStr ) )
                    {   
                        titleStr += ",";
                    }
                    
                    titleStr += colName;
                }

                String textStr = titleStr;

                while ( rs.next() )
                {
                    String rowStr = "";

                    for ( int col=1; col<=noCols; col++ )
                    {
                        int colType = meta.getColumnType( col );
                        String value = "";

                        switch ( colType )
                        {
                        case Types.BIGINT: 
                        case Types.INTEGER: 
                            value = PEUtil.int2String( rs.getInt( col ) );
                            break;

                        case Types.FLOAT:
                            value = PEUtil.double2String( rs.getFloat( col ) );
                            break;

                        case Types.DOUBLE:
                            value = PEUtil.double2String( rs.getDouble( col ) );
                            break;

                        default:
                            value = PEUtil.removeCarrigeReturnsLineFeeds( rs.getString( col ) );
                        }              

                        if ( !"".equals( rowStr ) )
                        {
                            rowStr += ",";
                        }

                        if ( value.indexOf( '"' )>=0 )
						{
                            rowStr += "\"" + value.replace( '"', '\'' ) + "\"";
						}
						else
						{
							if ( value.indexOf( ',' )>=0 )
							{
								rowStr += "\"" + value + "\"";
							}
							else
							{
								rowStr += value;
							}
						}
                    }

                    textStr += "\r\n" + rowStr;
                }

                return textStr;
            }
            else
            {
                return "0 SQL executed ok";
            }
        }
        catch ( Exception e )
        {
            return "-105 SQL Exception: " + e.getMessage();
        }
    }

	// *************************************************************************************
    /**
	*  Process LOAD command
	*  @param commands Vector with parameters for LOAD
	*  @return String Parameters to the callers dialog
    */
    // *************************************************************************************
    

	private String processLoad( Vector commands )
    {
        if ( commands.size() < 2 )
        {
            return ( "-106 Too few parameters" ); 
        }

		String filePath = (String) commands.elementAt( 1 );				// File path
		String file = PEUtil.loadXmlFile( filePath );
		
		if ( file == null )
		{
			return ( "-109 Failed to load file: " + filePath ); 
		}

		return file;
    }

	// *************************************************************************************
    /**
	*  Process WAIT command
	*  @param commands Vector with parameters for WAIT
	*  @return String Parameters to the callers dialog
    */
    // *************************************************************************************
    

	private String processWait( Vector commands )
    {
        if ( commands.size() < 2 )
        {
            return ( "-106 Too few parameters" ); 
        }

		String filePath = (String) commands.elementAt( 1 );				// File path

		if ( PEUtil.isPositiveIntString( filePath ) )
		{
			try
			{
				int milliseconds = PEUtil.string2Int( filePath );
				Thread.sleep( milliseconds );
			}
			catch ( Exception e )
			{
				// No action
			}
		}
		else
		{
			File file = new File( filePath );

            if  ( !file.exists() )
            {
                return ""; 
            }
        }

		return "0 Done";
    }

	// *************************************************************************************
    /**
	*  Process REMOVE command
	*  @param commands Vector with parameters for REMOVE
	*  @return String Parameters to the callers dialog
    */
    // *************************************************************************************
    

	private String processRemove( Vector commands )
    {
        if ( commands.size() < 2 )
        {
            return ( "-106 Too few parameters" ); 
        }

		String filePath = (String) commands.elementAt( 1 );				// File path
		
		File file = new File( filePath );

        if  ( file.delete() )
        {
			return ( "0 Removed file or directory: " + filePath ); 
        }

        return ( "-108 Failed to remove file or directory: " + filePath ); 
    }

	// *************************************************************************************
    /**
	*  Process SAVE command
	*  @param commands Vector with parameters for SAVE
	*  @return String Parameters to the callers dialog
    */
    // *************************************************************************************
    

	private String processSave( Vector commands )
    {
        if ( commands.size() < 3 )
        {
            return ( "-106 Too few parameters" ); 
        }

		String  filePath = (String) commands.elementAt( 1 );			// File path
		String  text     = (String) commands.elementAt( 2 );			// File content
		
		if ( PEUtil.saveXMLFile( filePath, PEUtil.addCarrigeReturns( text ) ) )
		{
			return ( "0 Saved file: " + filePath ); 
		}

		return ( "-110 Failed to save file: " + filePath );
    }




	// *************************************************************************************
    /**
	*  Process POST command
	*  @param commands Vector with parameters for POST
	*  @return String Parameters to the callers dialog
    */
    // *************************************************************************************

	private String processPost( Vector commands )
    {
        if ( commands.size() < 3 )
        {
            return ( "-106 Too few parameters" ); 
        }

		String urlString = (String) commands.elementAt( 1 );
		String requestData = (String) commands.elementAt( 2 );

	    URL url = null;

		try
		{
			url = new URL( urlString );
		}
		catch ( MalformedURLException e )
		{
			return "-107 Malformed URL: " + e.toString();
		}

		StringBuffer buf = new StringBuffer();

        try
        {
            URLConnection conn  = url.openConnection();
            conn.setRequestProperty ( "User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)" );

            if ( conn instanceof java.net.HttpURLConnection )
            {
                HttpURLConnection httpConnection = ( java.net.HttpURLConnection ) conn;
                httpConnection.setRequestMethod( "POST" );
            }
            
            conn.setDoOutput ( true );
            OutputStreamWriter wr = new OutputStreamWriter ( conn.getOutputStream () );
            wr.write( requestData );
            wr.flush();

            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;

            while ( ( line = rd.readLine() ) != null )
            {
				buf.append( line + "\r\n" );
            }

			wr.close();
			rd.close();

			return buf.toString();
        }
        catch ( Exception e )
        {
            return "-111 Failed to read response: " + e.toString();
		}
    }
    
}







//*****************************************************************************************
//  E N D   O F   C L A S S
//*****************************************************************************************
