/*
 * Builds a license key administration window, plus a command-line path that prints a trial key.
 * With the arguments "createTrialLicense <version>", main derives a YYMM date from the current
 * month, builds a trial key and prints it. Otherwise the constructor opens a frame whose menu
 * items all report to actionPerformed. Key generation collects fields through a chain of input
 * dialogs, checking each before asking for the next, then hands them to createLicenseKey. That
 * method joins the fields, appends a LicenseKey checksum and encrypts the result with a secret
 * chosen by product version; the parse items hand a typed key to LicenseKey.parseLicenseKey
 * instead.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

//*****************************************************************************************
/**
* Main Admin tool for the Project Engine
*
*/
//*****************************************************************************************

public class ProjectAdmin extends JFrame implements ActionListener {

    public Client client;
    /**
     * Fills the centre of the content pane; it is created in the constructor before the menu
     * exists.
     */
    public JDesktopPane desktop;

    /**
     * actionPerformed tells menu events apart by comparing the event source by identity against
     * these fields, so createMenu must have assigned them before any event arrives.
     */
    private MenuItem exitItem,licenseKeyItem,parseComLicenseItem,parseScmLicenseItem,parseEntLicenseItem,parseProfLicenseItem;

	/**
	 * Static so that main can format the current month before any window or instance exists; it
	 * yields a six-digit year followed by month.
	 */
	private static SimpleDateFormat simpleYearMonth = new SimpleDateFormat( "yyyyMM" );

	// *************************************************************************************
    /**
	* Configure UI. This should be done before creating any other Swing objects
    */
    // *************************************************************************************

    static
    {
        try{
            // Runs when the class loads, ahead of main, so every Swing component picks up the
            // system look; a failure is ignored and the default look stays.
            UIManager.setLookAndFeel (UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e){};
    }

    // *************************************************************************************
    /**
	 *  Entry point. "createTrialLicense <version>" prints a trial license key,
	 *  otherwise the admin window is opened
    */
    // *************************************************************************************
    
    public static void main (String[] args)
    {
		// Only the two-argument form is checked; one argument, or an unknown first argument, falls
		// through to opening the window.
		if ( args.length>1 )
		{
			String param = args[0];
			String productVersion = args[1];

			if ( "createTrialLicense".equals( param ) )
			{
				String currentDateString = simpleYearMonth.format( new Date() );
				// Moves the current yyyyMM value forward through PEUtil.increaseDate; the next
				// line relies on the result keeping the six-character yyyyMM form.
				String nextMonth         = PEUtil.increaseDate( currentDateString, simpleYearMonth, 3, 5 );
				// Dropping the first two characters turns yyyyMM into the four-character YYMM form
				// that the generation dialog also asks for.
				String yearMonth         = nextMonth.substring( 2 ); 
				// Builds a trial key (type "0") for customer "001" with five users; the version
				// argument is not checked, so an unknown value gets the final encryption branch.
				String licenseKey        = createLicenseKey( "0", "001", yearMonth, "5", productVersion );
				
				flowLog( licenseKey );
				return;
			}
		}

        // The constructor makes the window visible itself, so the instance needs no further call.
        new ProjectAdmin();
    }

    // *************************************************************************************
    /**
	 *  This constructs the main client window
    */
    // *************************************************************************************
    
    public ProjectAdmin()
    {
        setSize (600, 400);

        addWindowListener( new WindowEventHandler() );

        setTitle( "Project Engine Administration Tool" );
        getContentPane().setBackground( Color.white );
        getContentPane().setLayout( new BorderLayout( 0, 0 ) );
        desktop = new JDesktopPane();
        desktop.setBackground( Color.white );
        getContentPane().add( desktop, "Center" );

        ImageIcon taskRedIcon = new ImageIcon( "icons/taskred.gif");
        setIconImage( taskRedIcon.getImage() );

        // Called before setVisible so the menu bar and its item fields exist once the user can
        // interact.
        createMenu();
        repaint();
        setVisible(true);
    }

    // *************************************************************************************
    /**
	 *  Process menu events
    */
    // *************************************************************************************
    
    public void actionPerformed (ActionEvent e)
    {
        // Each branch below tests the source separately; the items are distinct objects, so at
        // most one branch matches.
        Object src = e.getSource();

        if ( src==exitItem )
        {
            setVisible(false);
            dispose();
            System.exit(0);
        }

        if ( src==licenseKeyItem )
        {
			// A cancelled dialog returns null, which matches no version and therefore ends in the
			// invalid-version message.
			String productVersion = inputDialog( "Generate License Key", "Enter product version (pro=Professional, ent=Enterprise, scm=Enterprise SCM, com=Commonware)" );

			if ( "pro".equals( productVersion ) || "ent".equals( productVersion ) || "scm".equals( productVersion ) || "com".equals( productVersion ) )
			{
				
			}
			else
			{
				showDialog( "Invalid product version",  "Invalid product version: " + productVersion );
				return;
			}

			String licenseType = inputDialog( "Generate License Key", "Enter license type (0=trial, 1=normal, 2=floating)" );

			if ( "0".equals( licenseType ) || "1".equals( licenseType ) || "2".equals( licenseType ) )
			{
				
			}
			else
			{
				showDialog( "Invalid license type",  "No license type: " + licenseType );
				return;
			}

			String customerId = inputDialog( "Generate License Key", "Enter customer id (III)" );

			if ( customerId.length()!=3 )
			{
				showDialog( "Invalid Customer Id",  "Customer id must be three characters" );
				return;
			}

			String date;

			// A trial stores an expiration date and other types store an upgrade date, but both go
			// through the same setExpirationDate field.
			if ( "0".equals( licenseType ) )
			{
				date = inputDialog( "Generate License Key", "Enter expiration date (YYMM)" );
			}
			else
			{
				date = inputDialog( "Generate License Key", "Upgrade to date (YYMM)" );
			}

			// Only the length is checked here, not whether the four characters form a valid YYMM.
			if ( date.length()!=4 )
			{
				showDialog( "Invalid Date",  "Date must be 4 characters" );
				return;
			}

			String users = inputDialog( "Generate License Key", "Enter maximum number of users" );

			// The count must convert to at least 1; the raw string, not iUsers, is passed on and
			// converted again inside createLicenseKey.
			int iUsers = PEUtil.string2Int( users );

			if ( iUsers<1 )
			{
				showDialog( "Maximum no users",  "Maximum number of users must be >0" );
				return;
			}

			// The key appears in an input field prefilled with it, so the text can be selected and
			// copied; the value returned by the dialog is ignored.
			inputDialog("Generate License Key","Generated License Key",createLicenseKey( licenseType, customerId, date, users, productVersion ) );
        }

		if ( src==parseComLicenseItem )
        {
			String licenseKeyStr = inputDialog( "Parse Commonware License Key", "Enter license key" );
            // Each parse branch uses a fresh LicenseKey and passes the version code that picks the
            // matching decryption, then displays its toString.
            LicenseKey licenseKey = new LicenseKey();
			licenseKey.parseLicenseKey( licenseKeyStr, "com" );
			showDialog( "Parse License Key", licenseKey.toString() );
        }


		if ( src==parseScmLicenseItem )
        {
			String licenseKeyStr = inputDialog( "Parse Enterprise SCM License Key", "Enter license key" );
            LicenseKey licenseKey = new LicenseKey();
			licenseKey.parseLicenseKey( licenseKeyStr, "scm" );
			showDialog( "Parse License Key", licenseKey.toString() );
        }


		if ( src==parseEntLicenseItem )
        {
			String licenseKeyStr = inputDialog( "Parse Enterprise License Key", "Enter license key" );
            LicenseKey licenseKey = new LicenseKey();
			licenseKey.parseLicenseKey( licenseKeyStr, "ent" );
			showDialog( "Parse License Key", licenseKey.toString() );
        }


		if ( src==parseProfLicenseItem )
        {
			String licenseKeyStr = inputDialog( "Parse Professional License Key", "Enter license key" );
            LicenseKey licenseKey = new LicenseKey();
			licenseKey.parseLicenseKey( licenseKeyStr, "pro" );
			showDialog( "Parse License Key", licenseKey.toString() );
        }

    }

		
	/**
	 * Turns the dialog or trial strings into a LicenseKey so that both entry paths share the
	 * public overload below.
	 */
	private static String createLicenseKey( String licenseType, String customerId, String expirationDate, String noUsers, String licenseVersion )
	{
		LicenseKey licenseKey = new LicenseKey();
		licenseKey.setLicenseType( licenseType );
		licenseKey.setCustomerId( customerId );
		licenseKey.setExpirationDate( expirationDate );
		licenseKey.setNoUsers( PEUtil.string2Int( noUsers ) );
		return createLicenseKey( licenseKey, licenseVersion );
	}

	
	public static String createLicenseKey( LicenseKey licenseKey, String licenseVersion )
	{		
		// The fields are joined with no separators; the checks on the dialog path keep them at
		// one, three and four characters, and the user count is formatted by PEUtil.toZeroString
		// with width 4.
		String key = licenseKey.getLicenseType() + licenseKey.getCustomerId() + licenseKey.getExpirationDate() + PEUtil.toZeroString( licenseKey.getNoUsers(), 4 );
		// The checksum is computed over the joined text and appended before encryption, so it is
		// encrypted together with the fields.
		String checksum = licenseKey.createChecksum( key );

		// The version picks the encryption secret; anything that is not pro, ent or scm, including
		// com, uses the last one.
		if ( "pro".equals( licenseVersion ) )
		{
			return Crypto.encrypt( "<PRO_LICENSE_SECRET>", key + checksum );
		}

		if ( "ent".equals( licenseVersion ) )
		{
			return Crypto.encrypt( "<ENT_LICENSE_SECRET>", key + checksum );
		}

		if ( "scm".equals( licenseVersion ) )
		{
			return Crypto.encrypt( "<SCM_LICENSE_SECRET>", key + checksum );
		}

		return Crypto.encrypt( "<COM_LICENSE_SECRET>", key + checksum );
	}





    // *************************************************************************************
    /**
	 *  Window Event Handler
    */
    // *************************************************************************************

    class WindowEventHandler extends WindowAdapter 
    {
        /**
         * Closing the window exits the JVM the same way as the Exit menu item.
         */
        public void windowClosing(WindowEvent e) 
        {
            setVisible(false);
            dispose();
            System.exit(0);
        }
    }

    // *************************************************************************************
    /**
	 *  Create application menu
    */
    // *************************************************************************************

    public void createMenu()
    {
        // Uses an AWT MenuBar attached through setMenuBar, and registers this frame as the
        // listener for every item.
        MenuBar menu = new MenuBar();

        Menu fileMenu = new Menu( "File" );

        exitItem = new MenuItem( "Exit" );
        exitItem.addActionListener( this );
        fileMenu.add( exitItem );

        menu.add( fileMenu );

        Menu viewMenu = new Menu( "View" );

        licenseKeyItem = new MenuItem( "Generate license key" );
        licenseKeyItem.addActionListener( this );
        viewMenu.add( licenseKeyItem );

        parseProfLicenseItem = new MenuItem( "Parse Professional License key" );
        parseProfLicenseItem.addActionListener( this );
        viewMenu.add( parseProfLicenseItem );

        parseEntLicenseItem = new MenuItem( "Parse Enterprise License key" );
        parseEntLicenseItem.addActionListener( this );
        viewMenu.add( parseEntLicenseItem );

        parseScmLicenseItem = new MenuItem( "Parse Enterprise SCM License key" );
        parseScmLicenseItem.addActionListener( this );
        viewMenu.add( parseScmLicenseItem );

        parseComLicenseItem = new MenuItem( "Parse Commonware License key" );
        parseComLicenseItem.addActionListener( this );
        viewMenu.add( parseComLicenseItem );

        menu.add( viewMenu );

        setMenuBar( menu );
    }

    public String int2String( int i )
    {
        return Integer.toString( i );
    }

    public int string2Int( String s )
    {
        return string2Int( s, 0 );
    }

    /**
     * Returns otherwise for null or for text Integer.parseInt rejects; for example "12x" with the
     * default overload gives 0.
     */
    public int string2Int( String s, int otherwise )
    {
        if  ( s==null )
        {
            return otherwise;
        }

        try
        {
            return Integer.parseInt( s );
        }
        catch ( Exception e )
        {
            return otherwise;
        }
    }

    public void showDialog( String title, String text )
    {
        JOptionPane.showMessageDialog( this, text, title, JOptionPane.INFORMATION_MESSAGE );
    }


    /**
     * Starts the text field empty.
     */
    public String inputDialog( String title, String text )
    {
        return inputDialog( title, text, "" );
    }


    public String inputDialog( String title, String text, String initialValue )
    {
        // With no selection values the pane shows a free text field; the result is null when the
        // user cancels.
        return (String) JOptionPane.showInputDialog( this, text, title, JOptionPane.QUESTION_MESSAGE, null, null, initialValue );
    }

    /**
     * Writes to standard output, which is how the command-line trial path delivers its key.
     */
    public static void flowLog( String text )
    {
        System.out.println( text );
    }

    /**
     * Delegates to PEUtil so callers holding the frame can use the same conversion.
     */
    public String hideInvalidChars( String s )
    {
        return PEUtil.hideInvalidChars( s );
    }

    public String showInvalidChars( String s )
    {
        return PEUtil.showInvalidChars( s );
    }

}

//*****************************************************************************************
//  E N D   O F   C L A S S
//*****************************************************************************************
