/*
 * Provides a modal dialog for the repository connection settings: the local link root path with a
 * directory browse button, repository URL, user id, password and a proxy tab. It fills
 * StandardDialog's protected hooks for title, size, modality, main panel, focus on open and
 * loading and saving data. fillData and saveData copy between the fields and
 * projectClient.properties under "project_client.repos_*" keys and "link_root_path".
 * actionPerformed handles the browse button itself and passes every event on to the superclass.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class ConnectReposDialog extends StandardDialog implements ActionListener {

  private static final int WIDTH=450;
  private static final int HEIGHT=230;

  private JTextField reposUrl;
  private JTextField userId;
  private JPasswordField password;
  private JTextField localRootPath;
  private JButton localRootPathButton;
  private JTextField proxyServerAddress;
  private JTextField proxyServerPort;
  private JTextField proxyUserId;
  private JPasswordField proxyPassword;
    
  public ConnectReposDialog(ProjectClient projectClient) {
        super(projectClient);
  }
  
  protected String getDialogTitle() {
      return translate("id_connect_to_repository_settings");
  }
  
  /**
   * Public so the title can be re-read through translate after the dialog has been built.
   */
  public void refreshDialogTitle() {
    setTitle(getDialogTitle());
  }
  
  protected Dimension getDialogSize() {
    return new Dimension(WIDTH,HEIGHT);
  }

  protected boolean isDialogModal() {
    return true;
  }

  /**
   * Fields must already exist from createMainPanel. Absent keys fall back to empty text, or "8080"
   * for the proxy port.
   */
  protected boolean fillData() {
      reposUrl.setText(projectClient.properties.getProperty("project_client.repos_url",""));
      userId.setText(projectClient.properties.getProperty("project_client.repos_user_id",""));
      password.setText(projectClient.properties.getProperty("project_client.repos_password",""));
      localRootPath.setText(projectClient.properties.getProperty("link_root_path",""));
      proxyServerAddress.setText(projectClient.properties.getProperty("project_client.repos_proxy_server_address",""));
      proxyServerPort.setText(projectClient.properties.getProperty("project_client.repos_proxy_port_number","8080"));
      proxyUserId.setText(projectClient.properties.getProperty("project_client.repos_proxy_user_id",""));
      proxyPassword.setText(projectClient.properties.getProperty("project_client.repos_proxy_password",""));
      return true;
  }
  
  /**
   * The URL, user id, password and root path are stored as typed; only the proxy values are
   * trimmed.
   */
  protected boolean saveData() {
      projectClient.properties.setProperty("project_client.repos_url",reposUrl.getText());
      projectClient.properties.setProperty("project_client.repos_user_id",userId.getText());
      projectClient.properties.setProperty("project_client.repos_password",new String(password.getPassword()));
      projectClient.properties.setProperty("link_root_path",localRootPath.getText());
      projectClient.properties.setProperty("project_client.repos_proxy_server_address",proxyServerAddress.getText().trim());
      projectClient.properties.setProperty("project_client.repos_proxy_port_number",proxyServerPort.getText().trim());
      projectClient.properties.setProperty("project_client.repos_proxy_user_id",proxyUserId.getText().trim());
      projectClient.properties.setProperty("project_client.repos_proxy_password",new String(proxyPassword.getPassword()).trim());
      return true;
  }
  
  /**
   * Cancelling needs no extra work here, so it always reports true.
   */
  protected boolean cancelDialog() {
      return true;
  }
  
  protected JPanel createMainPanel(Color bg) {
    int h=30;
    int cy=10;

    JPanel container=new JPanel(new BorderLayout()); // fill parent
    container.setBackground(bg);

    JTabbedPane tp=new JTabbedPane();
    container.add(tp,BorderLayout.CENTER);

    // Server Settings
    JPanel serverPanel=new JPanel(null);
    serverPanel.setBackground(bg);
    tp.add(translate("id_server"),serverPanel);
    
    cy=10;
    // Row layout: the label spans x=10..160 and the field spans 160..400, leaving room for the
    // browse button at 410..430 inside the 450-wide dialog.
    localRootPath=createTextField(serverPanel,"id_link_root_path",10,cy,150,240);
    localRootPath.setToolTipText(translate("id_link_root_path_tooltip"));
    // Add browse button
    localRootPathButton=createButton(this,"id_browse_button","icons/save_small.png",bg);
    localRootPathButton.setBounds(410,cy,20,20);
    serverPanel.add(localRootPathButton);
    cy+=h;
    reposUrl=createTextField(serverPanel,"id_repos_url",10,cy,150,240);
    reposUrl.setToolTipText(translate("id_repos_url_tooltip"));
    cy+=h;
    userId=createTextField(serverPanel,"id_repos_user_id",10,cy,150,240);
    userId.setToolTipText(translate("id_repos_user_id_tooltip"));
    cy+=h;
    password=createPasswordField(serverPanel,"id_repos_password",10,cy,150,240);
    password.setToolTipText(translate("id_repos_password_tooltip"));

    // Proxy Settings 
    JPanel proxyPanel=new JPanel(null);
    proxyPanel.setBackground(bg);
    tp.add(translate("id_proxy"),proxyPanel);

    cy=10;
    proxyServerAddress=createTextField(proxyPanel,"id_proxy_server_address",10,cy,150,240);
    proxyServerAddress.setToolTipText(translate("id_proxy_server_address_tooltip"));
    cy+=h;
    proxyServerPort=createTextField(proxyPanel,"id_proxy_server_port",10,cy,150,50);
    proxyServerPort.setToolTipText(translate("id_proxy_server_port_tooltip"));
    cy+=h;
    proxyUserId=createTextField(proxyPanel,"id_proxy_user_id",10,cy,150,240);
    proxyUserId.setToolTipText(translate("id_proxy_user_id_tooltip"));
    cy+=h;
    proxyPassword=createPasswordField(proxyPanel,"id_proxy_password",10,cy,150,240);
    proxyPassword.setToolTipText(translate("id_proxy_password_tooltip"));

    return container;
  }
  
  protected void dialogIsOpened() {
      // Focus starts on the root path, the first row of the server tab.
      localRootPath.requestFocusInWindow();
  }
  
  /**
   * Unlike the side-by-side helpers, this one puts the label above the list and the scroll pane at
   * y+20, both using the same width.
   */
  private SimpleJList createSimpleJList(Container parent,String label,int x,int y,int width,int height) {        
      JLabel nameLabel=new JLabel(translate(label),JLabel.LEFT);
      nameLabel.setBounds(x,y,width,20);
      if (parent!=null) parent.add(nameLabel);
      SimpleJList t=new SimpleJList();
      JScrollPane sp = new JScrollPane(t);
      sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      sp.setBounds(x,y+20,width,height);
      parent.add(sp);
      return t;
  }
    
  public void actionPerformed(ActionEvent e) {
    String actionCommand=e.getActionCommand();
    Object src=e.getSource();

    if (src==localRootPathButton) {
        // Starts from the chooser's default directory; a cancelled choice leaves the field
        // unchanged.
        String dir = browseDir(null);
        if (dir != null) {
            localRootPath.setText(dir);
        }
    }
    
    // Runs for every event, including browse clicks, so StandardDialog still sees all actions.
    super.actionPerformed(e);
  }

  /*
   * Turn a list of unit ids into a list of unit names
   */
  private String displayUnits(String unitList) {
      String list = "";
      Vector units = PEUtil.splitString(unitList,';');
      for (int i=0; i<units.size(); i++) {
          String unitId = (String)units.elementAt(i);          
          Unit u = projectClient.unitTree.findUnit(unitId);
          if (u!=null) {
              if (list.length()>0) list+=", ";
              list += u.name;
          }
      }
      return list;
  }
  
  private String browseDir(String startDirectory) {
      JFileChooser fd=new JFileChooser();
      ExampleFileFilter filter=new ExampleFileFilter();

      // Only directories can be picked; a start directory is applied only when one is given.
      fd.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      if (startDirectory!=null) {
          File start = new File(startDirectory);
          fd.setCurrentDirectory(start);
      }
      
      int retval=fd.showOpenDialog(this);
      if (retval==JFileChooser.APPROVE_OPTION) {
        // Returns the chosen directory's path, or null when the chooser is cancelled or closed.
        return fd.getSelectedFile().getPath();
      } else {
           return null;
      }
  }
    
  public String getProxyServerAddress() {
      // Unlike ConnectDialog, empty text is returned as an empty string rather than null.
      return proxyServerAddress.getText();
  }

  public int getProxyServerPort() {
      return PEUtil.string2Int(proxyServerPort.getText());
  }
    
}
