/*
 * Shows a modal dialog, centred on its ProjectClient parent, that edits the server and proxy
 * connection settings on two tabs. Each call to showDialog builds the components, fills them from
 * projectClient.properties and then blocks until the dialog is hidden. The Connect button, Enter,
 * Escape, Work offline and the window close box all end in actionPerformed or WindowEventHandler,
 * which set closeOk and hide the dialog. Only the OK path writes the fields back to the properties
 * first. The caller then reads closedOk and the getters. Getters and loadProperties need the
 * fields, which exist only once showDialog has built the GUI.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * ActionListener serves the toolbar buttons and the Enter/Escape key bindings; ItemListener serves
 * the security mode combo box.
 */
public class ConnectDialog extends JDialog implements ActionListener,ItemListener {

  private static final int WIDTH=400;
  private static final int HEIGHT=320;

  private JButton okButton;
  private JButton cancelButton;
  private ProjectClient projectClient;
  private Vector userUnits=null;
  /**
   * Stays false unless the OK path ran; cancel, Escape and the window close box reset it to false.
   */
  private boolean closeOk=false;

  // Private server fields
  private JTextField serverAddress;
  private JTextField serverPort;
  private JTextField domain;
  /**
   * Its selected index is the stored security mode: 0 for "No encryption", 1 for "SSL", following
   * the order the items are added in createConnectPanel.
   */
  private JComboBox securityMode;
  
  private JTextField proxyServerAddress;
  private JTextField proxyServerPort;
  private JTextField proxyUserId;
  private JPasswordField proxyPassword;
  private JTextField proxyUrl;
  
  // These properties are used to see if the server address has changed.
  private String oldServerAddress;
  private String oldServerPort;
  private String oldDomain;
  
  // Constructor
  public ConnectDialog(ProjectClient parent) {
    // The true flag makes the dialog modal, so setVisible(true) in showDialog blocks. The title is
    // set afterwards because translate needs projectClient, which can only be assigned after the
    // super call.
    super(parent,"",true);
    this.projectClient=parent;

    setTitle(translate("id_connect_dialog"));
    setSize(WIDTH,HEIGHT);

    Rectangle r=parent.getBounds();
    // Centres the dialog on the parent, e.g. parent x=100, width=800 gives 100+(800-400)/2=300.
    setLocation(r.x+(r.width-getSize().width)/2,r.y+(r.height-getSize().height)/2);
    setResizable(false);

    addWindowListener(new WindowEventHandler());
  }

  public String getProxyUserId() {
    return proxyUserId.getText();
  }
  
  public String getProxyPassword() {
    // getPassword returns a char array, so it is turned into a String here.
    return new String(proxyPassword.getPassword());
  }

  public String getProxyUrl() {
    return proxyUrl.getText();
  }

  public void showDialog() {
    // Builds the components, which also loads the current properties, before the modal show blocks
    // this call.
    createGUI(projectClient);
    setVisible(true);
  }

  public String getServerAddress() {
    return serverAddress.getText();
  }
  
  public int getServerPort() {
    return PEUtil.string2Int(serverPort.getText());
  }
  
  public String getDomain() {
    return domain.getText();
  }
  
  public int getSecurityMode() {
    return securityMode.getSelectedIndex();
  }

  public String getProxyServerAddress() {
    // Empty text maps to null so callers can test for "no proxy"; text made only of spaces is
    // returned unchanged.
    if ("".equals(proxyServerAddress.getText())) return null;
    return proxyServerAddress.getText();
  }
  
  public int getProxyServerPort() {
    return PEUtil.string2Int(proxyServerPort.getText());
  }
  
  // ActionListener implementation
  // **********************************************************
  public void actionPerformed(ActionEvent e) {
    // Button clicks are matched by source; the Enter/Escape bindings from createGUI arrive with
    // the commands "Ok" and "Cancel" instead.
    String actionCommand=e.getActionCommand();
    Object src=e.getSource();

    if (src==okButton||"Ok".equals(actionCommand)) {
      // Properties are stored before hiding, so they are already saved when the blocked showDialog
      // call returns to the caller.
      storeProperties();
      closeOk=true;
      setVisible(false);
    }
    if (src==cancelButton||"Cancel".equals(actionCommand)) {
      closeOk=false;
      setVisible(false);
    }
  }

  // True if the dialog was closed with the connect button
  public boolean closedOk() {
    // Only meaningful after showDialog has returned.
    return closeOk;
  }

  /**
   * Load the dialog properties from the project client configuration
   */
  public void loadProperties() {
      // The second argument is the default used when the key is absent from the properties.
      serverAddress.setText(projectClient.properties.getProperty("server_address","127.0.0.1"));
      serverPort.setText(projectClient.properties.getProperty("port_number","1234"));
      domain.setText(projectClient.properties.getProperty("domain",""));
      // Stored mode text is turned back into a combo index. The item listener is already attached,
      // so a change of index here runs disableFunctions.
      securityMode.setSelectedIndex(PEUtil.string2Int(projectClient.properties.getProperty("security_mode","0")));
      
      proxyServerAddress.setText(projectClient.properties.getProperty("proxy_server_address",""));
      proxyServerPort.setText(projectClient.properties.getProperty("proxy_port_number","8080"));
      proxyUserId.setText(projectClient.properties.getProperty("proxy_user_id",""));
      proxyPassword.setText(projectClient.properties.getProperty("proxy_password",""));
      proxyUrl.setText(projectClient.properties.getProperty("proxy_script_url",""));
      
      // Taken after the fields are filled, so they hold exactly what was shown to the user.
      oldServerAddress=serverAddress.getText();
      oldServerPort=serverPort.getText();
  }

  /**
   * Save the dialog properties into the properties store.
   */
  public void storeProperties() {
      // Address, port and the proxy values are trimmed before storing; the domain is stored as
      // typed.
      projectClient.properties.setProperty("server_address",serverAddress.getText().trim());
      projectClient.properties.setProperty("port_number",serverPort.getText().trim());
      projectClient.properties.setProperty("domain",domain.getText());
      projectClient.properties.setProperty("security_mode",PEUtil.int2String(securityMode.getSelectedIndex()));
      
      projectClient.properties.setProperty("proxy_server_address",proxyServerAddress.getText().trim());
      projectClient.properties.setProperty("proxy_port_number",proxyServerPort.getText().trim());
      projectClient.properties.setProperty("proxy_user_id",proxyUserId.getText().trim());
      projectClient.properties.setProperty("proxy_password",new String(proxyPassword.getPassword()).trim());
      projectClient.properties.setProperty("proxy_script_url",proxyUrl.getText().trim());
      
      // Only an address or port change clears the client's sync log; a domain or proxy change does
      // not.
      if (!oldServerAddress.equals(serverAddress.getText()) || !oldServerPort.equals(serverPort.getText())) {
          projectClient.client.clearSyncLog();
      }
  }

  /**
   * Closing from the window frame counts as cancel and stores nothing.
   */
  class WindowEventHandler extends WindowAdapter {
    public void windowClosing(WindowEvent e) {
      closeOk=false;
      setVisible(false);
    }

    public void windowOpened(WindowEvent e) {
      // Puts the caret in the first server field once the window is on screen.
      serverAddress.requestFocusInWindow();
    }
  }

  public void itemStateChanged(ItemEvent e) {
      if (e.getSource() == securityMode) {
          disableFunctions();
      }
  }
  
  /**
   * Mode 0 enables the proxy user, password and URL fields, and mode 1 (SSL) disables them. Any
   * other index leaves them as they are. Proxy address and port stay enabled in every mode.
   */
  public void disableFunctions() {
      int mode = securityMode.getSelectedIndex();
      switch (mode) {
      case 0:
          proxyUserId.setEnabled(true);
          proxyPassword.setEnabled(true);
          proxyUrl.setEnabled(true);
          break;
      case 1:
          proxyUserId.setEnabled(false);
          proxyPassword.setEnabled(false);
          proxyUrl.setEnabled(false);
          break;
      default:
      }
  }

  // Private methods
  // **********************************************************
  private void createGUI(ProjectClient projectClient) {
    getContentPane().setLayout(new BorderLayout());
    // Create the toolbar first, bind to variables
    JToolBar tb=createToolBar(Color.white);
    // Create the User panel
    JPanel connectPanel=createConnectPanel(Color.white);

    getContentPane().add(tb,BorderLayout.NORTH);
    getContentPane().add(connectPanel,BorderLayout.CENTER);

    // The true argument binds to key release rather than key press.
    KeyStroke cancel=KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0,true);
    KeyStroke ok=KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0,true);
    // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Escape and Enter fire from whichever field has
    // focus. They are routed to actionPerformed with these command strings.
    rootPane.registerKeyboardAction(this,"Cancel",cancel,JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    rootPane.registerKeyboardAction(this,"Ok",ok,JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
  }

  private JToolBar createToolBar(Color bg) {
    JToolBar toolBar=new JToolBar();
    toolBar.setBackground(bg);
    toolBar.setFloatable(false);
    // The fields are assigned here because actionPerformed identifies clicks by comparing the
    // source with them.
    okButton=createButton(this,"id_connect","icons/ok.png",bg);
    cancelButton=createButton(this,"id_work_offline","icons/cancel.png",bg);

    toolBar.add(okButton);
    toolBar.add(cancelButton);

    return toolBar;
  }

  private JPanel createConnectPanel(Color bg) {
    // h is the row pitch; rows land at y=10, 40, 70, 100.
    int h=30;
    int cy=0;

    JPanel container=new JPanel(new BorderLayout()); // fill parent
    container.setBackground(bg);

    // Picture
    ImageIcon picture=new ImageIcon("icons/loginbar.png");
    JLabel pictureLabel=new JLabel(picture);
    pictureLabel.setBounds(0,cy,395,44);
    container.add(pictureLabel,BorderLayout.NORTH);

    JTabbedPane tp=new JTabbedPane();
    container.add(tp,BorderLayout.CENTER);

    // Private Server Settings
    JPanel serverPanel=new JPanel(null);
    serverPanel.setBackground(bg);
    tp.add(translate("id_server"),serverPanel);

    cy=10;
    serverAddress=createTextField(serverPanel,"id_server_address",10,cy,150,200);
    serverAddress.setToolTipText(translate("id_server_address_tooltip"));
    cy+=h;
    serverPort=createTextField(serverPanel,"id_server_port",10,cy,150,50);
    serverPort.setToolTipText(translate("id_server_port_tooltip"));
    cy+=h;
    domain=createTextField(serverPanel,"id_domain",10,cy,150,200);
    domain.setToolTipText(translate("id_domain_tooltip"));
    cy+=h;
    
    securityMode=createComboBox(serverPanel,"id_security_mode",10,cy,150,200);
    securityMode.setToolTipText(translate("id_security_mode_tooltip"));
    // The order of addition defines the index meaning used by disableFunctions and the stored
    // security_mode.
    securityMode.addItem("No encryption");
    securityMode.addItem("SSL");
    // The listener is attached after the items are added, so the automatic selection of the first
    // item does not call disableFunctions before the proxy fields exist.
    securityMode.addItemListener(this);

    // Proxy Settings 
    JPanel proxyPanel=new JPanel(null);
    proxyPanel.setBackground(bg);
    tp.add(translate("id_proxy"),proxyPanel);

    cy=10;
    proxyServerAddress=createTextField(proxyPanel,"id_proxy_server_address",10,cy,150,200);
    proxyServerAddress.setToolTipText(translate("id_proxy_server_address_tooltip"));
    cy+=h;
    proxyServerPort=createTextField(proxyPanel,"id_proxy_server_port",10,cy,150,50);
    proxyServerPort.setToolTipText(translate("id_proxy_server_port_tooltip"));
    cy+=h;
    proxyUserId=createTextField(proxyPanel,"id_proxy_user_id",10,cy,150,200);
    proxyUserId.setToolTipText(translate("id_proxy_user_id_tooltip"));
    cy+=h;
    proxyPassword=createPasswordField(proxyPanel,"id_proxy_password",10,cy,150,200);
    proxyPassword.setToolTipText(translate("id_proxy_password_tooltip"));
    cy+=h;
    proxyUrl=createTextField(proxyPanel,"id_proxy_url",10,cy,150,200);
    proxyUrl.setToolTipText(translate("id_proxy_url_tooltip"));

    // Must follow creation of every field, because loadProperties writes into all of them.
    loadProperties();
    // Needed explicitly because no item event fires when the loaded index equals the already
    // selected index 0.
    disableFunctions();
    
    return container;
  }

  /**
   * The translated label becomes only the tooltip; the button shows the icon. parent must
   * implement ActionListener or the cast fails.
   */
  private JButton createButton(Container parent,String label,String iconFilename,Color bg) {
    ImageIcon icon=new ImageIcon(iconFilename);
    JButton button=new JButton(icon);
    button.setToolTipText(translate(label));
    button.setMargin(new Insets(2,5,2,5));
    button.setVerticalTextPosition(SwingConstants.BOTTOM);
    button.setHorizontalTextPosition(SwingConstants.CENTER);
    button.setBorderPainted(false);
    button.setBackground(bg);
    Border empty=BorderFactory.createEmptyBorder(2,5,2,5);
    button.setBorder(empty);
    button.addActionListener((ActionListener)parent);
    return button;
  }

  /**
   * Puts a label at (x,y) and the list to its right at x+widthLabel, optionally wrapped in a
   * scroll pane with no horizontal bar. A null parent is tolerated only when scrollbar is false.
   */
  private UnitJList createUnitList(Container parent,String label,int x,int y,int widthLabel,int widthTextField,int height,boolean scrollbar) {        
    JLabel nameLabel=new JLabel(translate(label),JLabel.LEFT);
    nameLabel.setBounds(x,y,widthLabel,20);
    if (parent!=null) parent.add(nameLabel);
    UnitJList t=new UnitJList();
    if (scrollbar) {
        JScrollPane sp = new JScrollPane(t);
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBounds(x+widthLabel,y,widthTextField,height);
        parent.add(sp);
    } else {
        t.setBounds(x+widthLabel,y,widthTextField,height);
        if (parent!=null) parent.add(t);
    }
    return t;
  }
    
  private JTextArea createTextArea(Container parent,int x,int y,int width,int height) {
    // Read-only, word-wrapping area in the dialog's font on a white background.
    JTextArea t=new JTextArea(1,1);
    t.setLineWrap(true);
    t.setWrapStyleWord(true);
    t.setFont(getFont());
    t.setEditable(false);
    t.setBackground(Color.white);
    t.setBounds(x,y,width,height);
    parent.add(t);
    return t;
  }
  
  private void fillChoice(XMLContainer xmlContainer,Choice c,String table,String element,String attribute) {
    // Reads attributes keyed table.element.i.attribute for i=1,2,… (e.g. "t.e.1.name") and stops
    // at the first null. It adds at most 999 items.
    c.removeAll();
    for (int i=1;i<1000;i++) {
        String text=xmlContainer.getAttribute(table+"."+element+"."+Integer.toString(i)+"."+attribute);
        if (text==null) return;
        c.addItem(text);
    }    
  }
    
  /**
   * The label occupies widthLabel and the field starts right after it. For example, x=10 and
   * widthLabel=150 put the field at x=160, and a width of 200 ends it at 360.
   */
  private JTextField createTextField(Container parent,String label,int x,int y,int widthLabel,int widthTextField) {        
    JLabel nameLabel=new JLabel(translate(label),JLabel.LEFT);
    nameLabel.setBounds(x,y,widthLabel,20);
    parent.add(nameLabel);
    JTextField t=new JTextField();
    t.setBounds(x+widthLabel,y,widthTextField,20);
    parent.add(t);
    return t;
  }
  
  private JComboBox createComboBox(Container parent, String label, int x, int y, int widthLabel, int widthChoice) {        
    JLabel nameLabel=new JLabel(translate(label),JLabel.LEFT);
    nameLabel.setBounds(x,y,widthLabel,20);
    parent.add(nameLabel);
    JComboBox c=new JComboBox();
    c.setBounds(x+widthLabel,y,widthChoice,20);
    parent.add(c);
    return c;
  }
  
  
  // Translate a string.
  protected String translate(String id) {
    // All labels and tooltips go through the parent client's translation.
    return projectClient.translate(id);
  }

  protected JPasswordField createPasswordField(Container parent,String label,int x,int y,int widthLabel,int widthTextField) {        
    JLabel nameLabel=new JLabel(translate(label),JLabel.LEFT);
    nameLabel.setBounds(x,y,widthLabel,20);
    if (parent!=null) parent.add(nameLabel);
    JPasswordField t=new JPasswordField();
    t.setBounds(x+widthLabel,y,widthTextField,20);
    // Masks the typed characters with '*'.
    t.setEchoChar('*');
    if (parent!=null) parent.add(t);
    return t;
  }

}
