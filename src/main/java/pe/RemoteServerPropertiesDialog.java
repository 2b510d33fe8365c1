/*
 * Edits a properties file of remote server and proxy connection settings in a modal dialog.
 * showDialog sizes and centres the window and builds a tool bar and two tabbed panels with
 * absolute positions; building the panels fills the user list from the Client's "getUsers" service
 * and then loads the fields from the file under PEUtil.getDataRootPath(). Save writes every field
 * back with storeProperties and sets the flag that closedOk reports, while Cancel or closing the
 * window leaves it false. The Update Users button points the Client at the typed address, port,
 * domain and security mode just long enough to fetch users, then puts the old settings back.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.Border;

//
// Remote Server Properties dialog.
//
public class RemoteServerPropertiesDialog extends JDialog implements ActionListener
{
   // Static constants.
   private static final int WIDTH = 410;
   /**
    * The dialog is made non-resizable at this size, and the absolute positions in
    * createAdvancedPanel are laid out to fit it.
    */
   private static final int HEIGHT = 320;
   
   // Tool bar buttons and input fields.
   private JButton saveButton;
   private JButton cancelButton;
   private JTextField serverAddress;
   private JTextField portNumber;
   /**
    * The selected index is what is stored as security_mode and passed to Client.setSecurityMode;
    * index 0 is "No encryption" and 1 is "SSL".
    */
   private JComboBox securityMode;
   private JTextField updateInterval;
   private JTextField proxyServerAddress;
   private JTextField proxyServerPort;
   /**
    * Items are OptionItem objects whose value is the user id, filled by populateUnits from the
    * remote server.
    */
   private JComboBox userId;            // Basic user info.
   private JPasswordField password;
   private String propertyFileName;
   private JTextField domain;
   private JTextField proxyUserId;          // Proxy login info.
   private JPasswordField proxyPassword;
   private JTextField proxyUrl;
   private Client remoteServer;
   private JButton updateUsersButton;   // Update users from server.
   /**
    * Written back as user_id when the combo has no selection, for example when the server could
    * not be reached and the list is empty, so a save keeps the id read from the file.
    */
   private String storedUserId = "1";   // User id read from the property file.
      
   // Parent/dialog state.
   JFrame parentFrame;
   
   // If the user closed the dialog with ok.
   protected boolean closeOk = false;
   
   //
   // Constructor.
   //
   public RemoteServerPropertiesDialog(JFrame parent, String propertyFileName, Client remoteServer)
   {  
      // The true argument makes the dialog modal, so setVisible(true) in showDialog blocks until
      // Save, Cancel or closing hides it.
      super(parent, "", true);
      this.parentFrame = parent;
      this.propertyFileName = propertyFileName;
      this.remoteServer = remoteServer;
      setTitle("Remote Server Properties");
   }
   

   //
   // Show dialog.
   //
   public void showDialog()
   {
      // initDialog builds the GUI, which also loads the properties; on false the dialog is
      // disposed without ever being shown.
      if (!initDialog()) 
      {
         dispose();
         setVisible(false);
         return;
      }
      else
      {
         // Returns only after the dialog is hidden, so callers can then ask closedOk how it was
         // closed.
         setVisible(true);
      }
   }

   
   //
   // Initialize the dialog.
   // Returns false if failed.
   //
   private boolean initDialog()
   {
      // Set size.
      setSize(WIDTH, HEIGHT);
      
      // Place in the middle of parent.
      Rectangle r = parentFrame.getBounds();
      // Centres over the parent, e.g. a parent at x 0 and 800 wide gives (800 - 410) / 2 = 195; a
      // parent 300 wide gives -55, which is clamped to 10 below.
      int x = r.x + (r.width - getSize().width) / 2;
      int y = r.y + (r.height - getSize().height) / 2;
      if (x < 10) x = 10;
      if (y < 10) y = 10;
      setLocation(x, y);
      
      // Make dialog window non-resizable.
      setResizable(false);

      // Register window listener.
      addWindowListener(new WindowEventHandler());

      // Builds all widgets and, through createAdvancedPanel, loads the property file into them
      // before the dialog becomes visible.
      createGUI();
       
      return true;
   }

   
   //
   // Widget event handler.
   //
   public void actionPerformed(ActionEvent e)
   {
      Object src = e.getSource();
      if (src == saveButton)
      {
         // Runs before dispose so the fields are read while the dialog is intact; a failed write
         // only shows an error dialog, and closeOk is still set to true.
         storeProperties();
         dispose();
         closeOk = true;
         setVisible(false);
      }
      if (src == cancelButton)
      {
         dispose();
         closeOk = false;
         setVisible(false);
      }
      if (src == updateUsersButton && remoteServer != null)
      {
         // The live settings are saved so that the typed values are used only for the one getUsers
         // call and unsaved edits never stay on the shared Client.
         String oldServerAddress = remoteServer.getServerAddress();
         int oldServerPort = remoteServer.getServerPort();
         String oldDomain = remoteServer.getDomain();
         int oldSecurityMode = remoteServer.getSecurityMode();
         remoteServer.setServerAddress(serverAddress.getText());
         // PEUtil.string2Int turns the typed port text into a number for the Client.
         remoteServer.setServerPort(PEUtil.string2Int(portNumber.getText()));
         remoteServer.setDomain(domain.getText());
         remoteServer.setSecurityMode(securityMode.getSelectedIndex());
         // If the call fails, populateUnits returns before clearing, so the existing user list
         // stays.
         populateUnits(userId);
         // Restore back in case we do not save with ok.
         remoteServer.setServerAddress(oldServerAddress);
         remoteServer.setServerPort(oldServerPort);
         remoteServer.setDomain(oldDomain);
         remoteServer.setSecurityMode(oldSecurityMode);
      }
   }

   
   //
   // Returns true if user closed dialog with ok, 
   // closeOk set in actionPerformed().
   //
   public boolean closedOk()
   {
      return closeOk;
   }
   
   
   //
   // Load property file.
   //
   public void loadProperties()
   {
      // Stays null if loading fails, which is why the failure branch ends the program instead of
      // falling through to the reads below.
      Properties properties = null;
      try
      {
         FileInputStream in = new FileInputStream(PEUtil.getDataRootPath() + propertyFileName);
         try
         {
            properties = new Properties();
            properties.load(in);
         }
         finally
         {
            in.close();
         }
      } 
      catch (Exception e)
      {
         // Any failure, such as a missing file or a read error, shows the message and then exits
         // the whole application with status 0.
         errorDialog("Error",
                     "Failed to load the " + propertyFileName + " file." + e.getMessage());
         dispose();
         System.exit(0);
      }

      // Each key falls back to the default given here when the file lacks it.
      serverAddress.setText(properties.getProperty("server_address", "127.0.0.1"));
      portNumber.setText(properties.getProperty("port_number", "1234"));
      domain.setText(properties.getProperty("domain", ""));
      // A non-numeric value becomes 0 through string2Int; JComboBox.setSelectedIndex throws
      // IllegalArgumentException for an index outside -1 to the item count minus one, so only "0"
      // and "1" are valid here.
      securityMode.setSelectedIndex(string2Int(properties.getProperty("security_mode", "0")));
      updateInterval.setText(properties.getProperty("update_interval", "300"));
      proxyServerAddress.setText(properties.getProperty("proxy_server_address", ""));
      proxyServerPort.setText(properties.getProperty("proxy_port_number", "8080"));
      password.setText(properties.getProperty("password", ""));
      proxyUserId.setText(properties.getProperty("proxy_user_id", ""));
      proxyPassword.setText(properties.getProperty("proxy_password", ""));
      proxyUrl.setText(properties.getProperty("proxy_script_url", ""));

      // User info.
      String id = properties.getProperty("user_id", "1");
      // Kept so storeProperties can write the same id back when the list has no selection.
      storedUserId = id;
      // Selects the item whose id matches; if none matches, the combo keeps its current selection,
      // which for a default model is the first user added.
      for (int i = 0; i < userId.getItemCount(); i++)
      {
         OptionItem o = (OptionItem)userId.getItemAt(i);
         // Compares with equals against the string from the file, so the item values must be
         // strings for a match.
         if (o.getValue().equals(id))
         {
             userId.setSelectedIndex(i);
         }
      }
   }

   
   //
   // Saves property file.
   //
   public void storeProperties()
   {
      // A fresh object is filled, so keys in the file that are not set below are dropped when the
      // file is rewritten.
      Properties properties = new Properties();
      
      // Basic set up.
      properties.setProperty("server_address", serverAddress.getText());
      properties.setProperty("port_number", portNumber.getText());
      properties.setProperty("domain", domain.getText());
      // The index is stored as text, "0" or "1", matching what loadProperties parses back.
      properties.setProperty("security_mode", int2String(securityMode.getSelectedIndex()));
      properties.setProperty("update_interval", updateInterval.getText());

      // User.
      OptionItem item = (OptionItem)userId.getSelectedItem();
      // Null when the list is empty because no users were fetched.
      if (item != null)
      {
         String s = (String)item.getValue();
         properties.setProperty("user_id", s);
      } else
      {
         // Keeps the user id that was read from the property file.
         properties.setProperty("user_id", storedUserId);
      }
      
      // The main password is saved as typed, while the proxy user id, password and URL below are
      // trimmed of surrounding blanks.
      properties.setProperty("password", password.getText());
      
      // Proxy.
      properties.setProperty("proxy_server_address", proxyServerAddress.getText());
      properties.setProperty("proxy_port_number", proxyServerPort.getText());
      properties.setProperty("proxy_user_id", proxyUserId.getText().trim());
      properties.setProperty("proxy_password", (new String(proxyPassword.getPassword())).trim());
      properties.setProperty("proxy_script_url", proxyUrl.getText().trim());
      
      // Store the file.
      try
      {
         // Now store properties.
         FileOutputStream out = new FileOutputStream(PEUtil.getDataRootPath() + propertyFileName);
         try
         {
            // A null comment still leaves Properties.store writing its timestamp comment line at
            // the top of the file.
            properties.store(out, null);
         }
         finally
         {
            out.close();
         }
      }
      catch (Exception ex)
      {
         errorDialog("Error",
                     "Failed to store the " + propertyFileName + " file. " + ex.getMessage());
      }
   }
   

   //
   // Disable things not used depending on other
   // setting values.
   //
   public void disableFunctions()
   {
      // Mode 0 turns off the proxy address and port fields and mode 1 turns them on; any other
      // index, such as -1 with no selection, leaves them unchanged.
      int mode = securityMode.getSelectedIndex();

      switch (mode)
      {
         case 0:
            proxyServerAddress.setEnabled(false);
            proxyServerPort.setEnabled(false);
            break;
            
         case 1:
            proxyServerAddress.setEnabled(true);
            proxyServerPort.setEnabled(true);
            break;
      }
   }
   

   //
   // Window events handler.
   //
   class WindowEventHandler extends WindowAdapter
   {
      public void windowClosing(WindowEvent e)
      {
         // Disposes without touching closeOk, so closedOk keeps its false value after the window
         // is closed.
         dispose();
         setVisible(false);
      }
   }

   
   //
   // Create panels.
   //
   private void createGUI()
   {
      // The tool bar goes north and the tabbed settings panel fills the centre.
      getContentPane().setLayout(new BorderLayout());
        
      // Create tool bar.
      JToolBar tb = createToolBar(getBackground());
      tb.setFloatable(false);
      
      // Create tabbed pane.
      JPanel p = createAdvancedPanel();
      
      // Add main components.
      getContentPane().add(tb, BorderLayout.NORTH);
      getContentPane().add(p, BorderLayout.CENTER);
   }

   
   //
   // Create GUI.
   // Returns the component.
   //
   private JPanel createAdvancedPanel()
   {
      // cx is the left margin, h the row height and cy the running top of the next row; each label
      // is 150 wide, so its field starts at x 160.
      int cx = 10;
      int h = 30;
      int t = 290;
      int cy = 10;
      JPanel container = new JPanel(new BorderLayout());
      JTabbedPane tp = new JTabbedPane();
      container.add(tp, BorderLayout.CENTER);
      JPanel serverPanel = new JPanel(null);
      tp.add("Server", serverPanel);
      
      serverAddress = createTextField(serverPanel, "Remote Server Address",
                                      cx, cy, 150, 200);
      serverAddress.setToolTipText("Address to remote server.");
      // Each row moves cy down by h, giving rows at y 10, 40, 70 and so on.
      cy += h;
      
      portNumber = createTextField(serverPanel, "Remote Server Port",
                                   cx, cy, 150, 80);
      portNumber.setToolTipText("The port number used by the remote server.");
      cy += h;

      // Domain name.
      domain = createTextField(serverPanel, "Domain", cx, cy, 150, 200);
      domain.setToolTipText("Domain or blank if default domain.");
      cy += h;
            
      // Security mode.
      securityMode = createComboBox(serverPanel, "Security Mode", cx, cy, 150, 200);
      securityMode.setToolTipText("Specifies the security mode of the communication with the remote server.");
      // The order of these items fixes the numbers stored as security_mode, so inserting an item
      // would shift saved values.
      securityMode.addItem("No encryption");
      securityMode.addItem("SSL");
      cy += h;
      
      updateInterval = createTextField(serverPanel, "Update Interval",
                                       cx, cy, 150, 80);
      updateInterval.setToolTipText("The time in seconds between updates.");
      cy += h;
      
      // User & password.
      userId = createComboBox(serverPanel, "User", cx, cy, 150, 200);
      userId.setToolTipText("User to use when communicating with remote server.");
      // Populated with users from the remote server.
      populateUnits(userId);
      updateUsersButton = createButton(this, "Update Users", "icons/update_small.png", getBackground());
      // Placed at x 370, just right of the combo, which spans x 160 to 360.
      updateUsersButton.setBounds(370, cy, 20, 20);
      serverPanel.add(updateUsersButton);
      cy += h;
      password = createPasswordField(serverPanel, "Password",
                                     cx, cy, 150, 200);
      password.setToolTipText("Password to use when communicating with remote server.");

      JPanel proxyPanel = new JPanel(null);
      tp.add("Proxy", proxyPanel);
      // The proxy tab is a separate panel, so its rows start again at the top.
      cy = 10;
      
      proxyServerAddress = createTextField(proxyPanel, "Proxy Server Address",
                                           cx, cy, 150, 200);
      proxyServerAddress.setToolTipText("Address to proxy server. Blank if not used.");
      cy += h;
      
      proxyServerPort = createTextField(proxyPanel, "Proxy Server Port",
                                        cx, cy, 150, 80);
      proxyServerPort.setToolTipText("Port no to proxy server (if any).");
      cy += h;
      proxyUserId = createTextField(proxyPanel, "Proxy User Id",
                                          cx, cy, 150, 200);
      proxyUserId.setToolTipText(
            "Some proxies require a user id and password to log in. Blank if not used.");
      cy += h;
      proxyPassword = createPasswordField(proxyPanel, "Proxy Password",
                                        cx, cy, 150, 200);
      proxyPassword.setToolTipText(
            "Some proxies require a user id and password to log in. Blank if not used.");
      cy += h;
      proxyUrl = createTextField(proxyPanel, "Proxy Script URL",
                                        cx, cy, 150, 200);
      proxyUrl.setToolTipText(
            "An URL to an automatic proxy configuration script. Blank if not used.");

      // Must run after every field above is created, since it writes into all of them.
      loadProperties();
            
      return container;
   }

   
   //
   // Create a button.
   //
   private JButton createButton(Container parent, String label, String iconFilename, Color bg)
   {
      // A relative file name is resolved against the working directory; if the file cannot be
      // loaded, the button shows no image.
      ImageIcon icon = new ImageIcon(iconFilename);
      JButton button = new JButton(icon);
      // The button carries only an icon, so the label is shown only as the tooltip.
      button.setToolTipText(label);
      button.setMargin(new Insets(2, 5, 2, 5));
      button.setVerticalTextPosition(AbstractButton.BOTTOM);
      button.setHorizontalTextPosition(AbstractButton.CENTER);
      button.setBorderPainted(false);
      button.setBackground(bg);
      Border empty = BorderFactory.createEmptyBorder(2, 5, 2, 5);
      button.setBorder(empty);
      // The parent must implement ActionListener; both callers pass this dialog, so clicks reach
      // actionPerformed.
      button.addActionListener((ActionListener)parent);
      return (button);
   }

   
   //
   // Create tool bar. Returns the component.
   //
   private JToolBar createToolBar(Color bg)
   {
      JToolBar toolBar = new JToolBar();
      toolBar.setBackground(bg);
      
      Container container = this;
      // Both buttons report to this dialog, where actionPerformed tells them apart by comparing
      // the event source.
      saveButton = createButton(container, "Save", "icons/ok.png", bg);
      cancelButton = createButton(container, "Cancel", "icons/cancel.png", bg);
      toolBar.add(saveButton);
      toolBar.add(cancelButton);
      
      return toolBar;
   }

   
   //
   // Create label.
   //
   private JLabel createLabel(Container parent, String label, int x, int y, int widthLabel)
   {
      JLabel nameLabel = new JLabel(label);
      // Labels are a fixed 20 pixels high, the same height as the fields.
      nameLabel.setBounds(x, y, widthLabel, 20);
      parent.add(nameLabel);
      return nameLabel;
   }

   
   //
   // Create text field.
   //
   private JTextField createTextField(Container parent, String label, int x, int y, int widthLabel, int widthTextField)
   {
      JLabel nameLabel = new JLabel(label, JLabel.LEFT);
      nameLabel.setBounds(x, y, widthLabel, 20);
      parent.add(nameLabel);
      JTextField t = new JTextField();
      // The field starts where the label ends, at x + widthLabel, on the same row.
      t.setBounds(x + widthLabel, y, widthTextField, 20);
      parent.add(t);
      return t;
   }

   
   //
   // Create text area with a label above it.
   //
   private JTextArea createTextArea(Container parent, String label, int x, int y, int width, int height)
   {
      JLabel nameLabel = new JLabel(label, JLabel.LEFT);
      nameLabel.setBounds(x, y, width, 20);
      parent.add(nameLabel);
      JTextArea t = new JTextArea(1, 1);
      t.setLineWrap(true);
      t.setWrapStyleWord(true);
      t.setFont(getFont());
      JScrollPane sp = new JScrollPane(t);
      sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      // The scroll pane sits under the 20 pixel label, so its height is reduced by 20 to keep the
      // total at the requested height.
      sp.setBounds(x, y + 20, width, height - 20);
      parent.add(sp);
      return t;
   }

   
   //
   // Create combo.
   //
   private JComboBox createComboBox(Container parent, String label, int x, int y, int widthLabel, int widthChoice)
   {
      JLabel nameLabel = new JLabel(label, JLabel.LEFT);
      nameLabel.setBounds(x, y, widthLabel, 20);
      parent.add(nameLabel);
      JComboBox c = new JComboBox();
      c.setBounds(x + widthLabel, y, widthChoice, 20);
      parent.add(c);
      return c;
   }

   
   //
   // Create radio button.
   //
   private JRadioButton createRadioButton(Container parent, String label, int x, int y, int widthLabel)
   {
      JRadioButton c = new JRadioButton(label);
      // The extra 20 pixels of width leave room for the radio indicator beside the text.
      c.setBounds(x, y, widthLabel + 20, 20);
      c.setBackground(parent.getBackground());
      parent.add(c);
      return c;
   }

   
   //
   // Convert int to string.
   //
   private String int2String(int i)
   {
      return Integer.toString(i);
   }

   
   //
   // Convert string to int.
   // Returns 0 if wrong format.
   //
   private int string2Int(String s)
   {
      // Returns 0 for null or non-numeric text.
      return string2Int(s, 0);
   }

   
   //
   // Converts string to int. If error
   // use instead the otherwise value.
   //
   private int string2Int(String s, int otherwise)
   {
      try
      {
         // Integer.parseInt throws NumberFormatException for null, blanks or non-digits, and the
         // catch maps these to the fallback.
         return (Integer.parseInt(s)); 
      } 
      catch (Exception e)
      {  
         return (otherwise);
      }
   }

   
   //
   // Takes an string and an otherValue. If
   // the string is not in correct format, replace
   // with a string of the otherwise value.
   //
   private String toIntString(String s, 
                              int otherwise)
   {
      // For example, "42" with fallback 5 gives "42", "abc" gives "5", and " 7" also gives "5"
      // because parseInt does not trim spaces.
      return int2String(string2Int(s, otherwise));
   }

   
   //
   // Posts an error message by a by opening
   // a dialog.
   //
   private void errorDialog(String title, String text)
   {
      // Modal, and parented to this dialog, so the caller waits until the message is dismissed.
      JOptionPane.showMessageDialog(this, 
                                       text, 
                                       title, 
                                       JOptionPane.ERROR_MESSAGE);
   }
   
   
   //
   // Create password field with label.
   // Can handle null parent.
   //
   protected JPasswordField createPasswordField(Container parent, String label, int x, int y, int widthLabel, int widthTextField)
   {
      JLabel nameLabel = new JLabel(label, JLabel.LEFT);
      nameLabel.setBounds(x, y, widthLabel, 20);
      // With a null parent the label and field are built and positioned but not added to any
      // container.
      if (parent != null) parent.add(nameLabel);
      JPasswordField t = new JPasswordField();
      t.setBounds(x + widthLabel, y, widthTextField, 20);
      // Each typed character is shown as an asterisk.
      t.setEchoChar('*');
      if (parent != null) parent.add(t);
      return t;
   }

   
   //
   // Get the users by asking remote server
   // for the unit tree in XML format.
   // The users are inserted into the combo box.
   //
   private void populateUnits(JComboBox list)
   {
      // Without a client the list is left as it is.
      if (remoteServer == null) return;
      
      // Call service and get XML to parse.
      String response = remoteServer.callService("getUsers");
      // A failed response returns before the list is cleared, so existing items stay.
      if (!PEUtil.responseOk(response)) return;   // This will not overwrite existing list content.
      Unit unitTree = new Unit(response);
      if (list == null) return;
      // Cleared before refilling, so repeated updates do not duplicate users.
      list.removeAllItems();

      // Add each user as an item with name and id.
      Vector units = unitTree.getUsers();
      for (int i = 0; i < units.size(); i++)
      {
         User user = (User)units.elementAt(i);
         // The name is what the combo shows, and the id is what loadProperties matches and
         // storeProperties saves.
         list.addItem(new OptionItem(user.name, user.id));
      }
   }

}
