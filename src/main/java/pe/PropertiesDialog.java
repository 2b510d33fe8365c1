/*
 * Shows a fixed-size modal dialog for editing the client settings kept in
 * projectClient.properties. showDialog centres the window on its owner and builds the toolbar and
 * an absolute-layout form, and the form builder ends by calling loadProperties to fill every
 * control, using a default for each missing key. Ok (button or Ctrl+O) calls storeProperties,
 * which writes every control back as a string ("yes"/"no" for check boxes, seconds for the
 * interval), and sets closeOk. Cancel (button or Escape) and closing the window hide the dialog
 * without storing anything. Because the dialog is modal, callers read closedOk once showDialog
 * returns.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
  * Properties dialog.
  */
public class PropertiesDialog extends JDialog implements ActionListener {
  /**
   * The size is fixed: the dialog is made non-resizable and every control is placed at absolute
   * coordinates inside this area.
   */
  private static final int WIDTH = 520;
  private static final int HEIGHT = 380;

  /**
   * Owner window, and the source of the properties, translations and cursor changes this dialog
   * uses.
   */
  private ProjectClient projectClient;

  private JButton saveButton;
  private JButton cancelButton;

  private JComboBox language;
  private JComboBox updateInterval;
  private JTextField webBrowser;

  private JCheckBox synchronization;
  private JCheckBox showMainToolbar;
  private JCheckBox playNewMessageSound;
  private JCheckBox updateOnSave;
  private JCheckBox updateTaskTreeOnSave;

  private JButton browseButton;
  private JButton browseWebBrowserButton;

  private JTextField linkRootPath;
  private JButton linkRootPathButton;

  private JCheckBox commitAndUpdateOnUpdate;

  /**
   * Only the Ok path sets this to true; Cancel sets it to false, and closing the window leaves it
   * at its initial false.
   */
  protected boolean closeOk = false;

  /**
   * Passes the client as owner with modal set to true. No controls exist until showDialog builds
   * them.
   */
  public PropertiesDialog(ProjectClient projectClient){
    super(projectClient, "", true);
    this.projectClient = projectClient;
    setTitle(translate("id_properties"));
  }

  /**
   * Shows the wait cursor while the form is built. Because the dialog is modal, setVisible(true)
   * does not return until the dialog is hidden, so closedOk is meaningful once this method
   * returns.
   */
  public void showDialog(){
    projectClient.setWaitCursor();
    if (!initDialog()){
      projectClient.setNormalCursor();
      dispose();
      setVisible(false);
      return;
    }
    projectClient.setNormalCursor();
    setVisible(true);
  }

  /**
   * Centres on the owner. For example, an owner at x=100 with width 1000 gives x = 100 +
   * (1000-520)/2 = 340; an owner at x=0 with width 400 gives -60, which is clamped to 10 so the
   * dialog stays on screen.
   */
  private boolean initDialog(){
    // Default size.
    setSize(WIDTH, HEIGHT);

    // Position it at parent center.
    Rectangle r = projectClient.getBounds();
    int x = r.x + (r.width - getSize().width) / 2;
    int y = r.y + (r.height - getSize().height) / 2;
    if (x < 10) x = 10;
    if (y < 10) y = 10;
    setLocation(x, y);

    setResizable(false);
    addWindowListener(new WindowEventHandler());
    createGUI();

    return true;
  }

  /**
   * Toolbar clicks are matched by source, and the root-pane key bindings are matched by their "Ok"
   * and "Cancel" command strings. Save stores the values before hiding, so they are already in the
   * properties when the blocked caller resumes.
   */
  public void actionPerformed(ActionEvent e){
    String actionCommand = e.getActionCommand();
    Object src = e.getSource();

    if (src == saveButton || actionCommand.equals("Ok")){
      storeProperties();
      dispose();
      closeOk = true;
      setVisible(false);
    }
    if (src == cancelButton || actionCommand.equals("Cancel")){
      dispose();
      closeOk = false;
      setVisible(false);
    }

    // If the chooser is cancelled it returns null and the text field keeps its value.
    if (src == browseButton){
      String filename = browseFile("exe", "Executable File", null);
      if (filename != null){
        webBrowser.setText(filename);
      }
    }
    if (src == linkRootPathButton){
      // Uses directory-only mode, so the chosen directory path replaces the field text; a
      // cancelled chooser leaves the field unchanged.
      String dir = browseDir("exe", "Executable File", null);
      if (dir != null){
        linkRootPath.setText(dir);
      }
    }      
  }

  public boolean closedOk(){
    return closeOk;
  }

  /**
   * Each key has its own default. A language string that is not in the list leaves the first item,
   * "English", selected, because the combo box is not editable.
   */
  public void loadProperties(){
    language.setSelectedItem(projectClient.properties.getProperty("language", "English"));

    // The stored value is in seconds. For example, the default 180 selects "3 minutes"; see
    // selectComboItem for values that fall between options.
    selectComboItem(updateInterval, PEUtil.string2Int(projectClient.properties.getProperty("update_interval", "180")));

    webBrowser.setText(projectClient.properties.getProperty("web_browser", "explorer"));

    // Only the exact string "yes" checks a box; any other stored value leaves it unchecked.
    setCheckBoxValue(synchronization, projectClient.properties.getProperty("synchronization", "yes"));
    setCheckBoxValue(showMainToolbar, projectClient.properties.getProperty("show_main_toolbar", "yes"));
    setCheckBoxValue(playNewMessageSound, projectClient.properties.getProperty("play_new_message_sound", "yes"));
    setCheckBoxValue(updateOnSave, projectClient.properties.getProperty("update_on_save", "no"));
    setCheckBoxValue(updateTaskTreeOnSave, projectClient.properties.getProperty("update_task_tree_on_save", "yes"));

    linkRootPath.setText(projectClient.properties.getProperty("link_root_path", ""));

    setCheckBoxValue(commitAndUpdateOnUpdate, projectClient.properties.getProperty("commit_and_update_on_update", "no"));
  }

  /**
   * Writes every key, including keys for hidden controls. The interval writes the option's seconds
   * string rather than its label, so "10 minutes" is stored as "600".
   */
  public void storeProperties(){
    projectClient.properties.setProperty("language", (String)language.getSelectedItem());

    OptionItem o1 = (OptionItem)updateInterval.getSelectedItem();
    projectClient.properties.setProperty("update_interval", (String)o1.getValue());

    projectClient.properties.setProperty("web_browser", webBrowser.getText());

    projectClient.properties.setProperty("synchronization", getCheckBoxValue(synchronization));
    projectClient.properties.setProperty("show_main_toolbar", getCheckBoxValue(showMainToolbar));
    projectClient.properties.setProperty("play_new_message_sound", getCheckBoxValue(playNewMessageSound));
    projectClient.properties.setProperty("update_on_save", getCheckBoxValue(updateOnSave));
    projectClient.properties.setProperty("update_task_tree_on_save", getCheckBoxValue(updateTaskTreeOnSave));

    projectClient.properties.setProperty("link_root_path", linkRootPath.getText());

    projectClient.properties.setProperty("commit_and_update_on_update", getCheckBoxValue(commitAndUpdateOnUpdate));
  }

  /**
   * This is the inverse of setCheckBoxValue, so a load followed by a store keeps each flag
   * unchanged.
   */
  private String getCheckBoxValue(JCheckBox c){
    if (c.isSelected()){
      return "yes";
    }
    else{
      return "no";
    }
  }

  private void setCheckBoxValue(JCheckBox c, String value){
    c.setSelected("yes".equals(value));
  }

  /**
   * Closing the window by its frame hides it without storing. On opening, focus goes to the
   * language box.
   */
  class WindowEventHandler extends WindowAdapter {
    public void windowClosing(WindowEvent e){
      dispose();
      setVisible(false);
    }

    public void windowOpened(WindowEvent e){
      language.requestFocusInWindow();
    }
  }

  /**
   * The toolbar sits above the form. Escape and Ctrl+O fire on key release and are registered
   * WHEN_IN_FOCUSED_WINDOW, so they reach actionPerformed whichever control has focus.
   */
  private void createGUI(){
    getContentPane().setLayout(new BorderLayout());

    Color backColor = this.getBackground();

    JToolBar tb = createToolBar(Color.white);
    tb.setFloatable(false);

    JPanel p = createAdvancedPanel(backColor);

    getContentPane().add(tb, BorderLayout.NORTH);
    getContentPane().add(p, BorderLayout.CENTER);

    KeyStroke cancel = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
    KeyStroke ok = KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_MASK, true);
    rootPane.registerKeyboardAction(this, "Cancel", cancel, JComponent.WHEN_IN_FOCUSED_WINDOW);
    rootPane.registerKeyboardAction(this, "Ok", ok, JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  /**
   * Uses no layout manager. A 128-pixel icon sits at the left, and the rows start at x=158 and
   * move down h=30 pixels each: language at y=10, interval at 40, browser at 70, link root at 100,
   * then check boxes from 130 to 280.
   */
  private JPanel createAdvancedPanel(Color bg){
    int h = 30;
    int t = 290;
    int cx = 158;
    int cy = 10;
    JPanel container = new JPanel(null);
    container.setBackground(bg);

    ImageIcon picture = new ImageIcon("icons/settings_large.png");
    JLabel pictureLabel = new JLabel(picture);
    pictureLabel.setBounds(10, 10, 128, 128);
    container.add(pictureLabel);

    language = createComboBox(container, "id_language", cx, cy, 140, 160);
    language.setToolTipText(translate("id_language_tooltip"));

    // These strings are stored as-is under "language", so they must match the saved values exactly
    // for loadProperties to select them.
    language.addItem("English");
    language.addItem("US-English");
    language.addItem("Swedish");
    language.addItem("German");
    language.addItem("Dutch");
    language.addItem("French");
    language.addItem("Portuguese");
    language.addItem("Spanish");

    cy += h;
    updateInterval = createComboBox(container, "id_update_interval", cx, cy, 140, 160);
    // Each option pairs a translated label with a seconds string. The list must stay in ascending
    // order for selectComboItem to pick the right entry.
    updateInterval.addItem(new OptionItem(translate("id_disabled"), "0"));
    updateInterval.addItem(new OptionItem("1 " + translate("id_minutes"), "60"));
    updateInterval.addItem(new OptionItem("2 " + translate("id_minutes"), "120"));
    updateInterval.addItem(new OptionItem("3 " + translate("id_minutes"), "180"));
    updateInterval.addItem(new OptionItem("4 " + translate("id_minutes"), "240"));
    updateInterval.addItem(new OptionItem("5 " + translate("id_minutes"), "300"));
    updateInterval.addItem(new OptionItem("10 " + translate("id_minutes"), "600"));
    updateInterval.addItem(new OptionItem("20 " + translate("id_minutes"), "1200"));
    updateInterval.addItem(new OptionItem("30 " + translate("id_minutes"), "1800"));
    updateInterval.addItem(new OptionItem("60 " + translate("id_minutes"), "3600"));

    updateInterval.setToolTipText(translate("id_update_interval_tooltip"));

    cy += h;
    webBrowser = createTextField(container, "id_web_browser", cx, cy, 140, 160);
    webBrowser.setToolTipText(translate("id_web_browser_tooltip"));

    browseButton = createButton(this, "id_browse_button", "icons/open_small.png", bg);
    // cx+310 places the button 10 pixels past the field, which ends at cx + 140 + 160.
    browseButton.setBounds(cx + 310, cy, 20, 20);
    container.add(browseButton);

    cy += h;
    linkRootPath = createTextField(container, "id_link_root_path", cx, cy, 140, 160);
    linkRootPath.setToolTipText(translate("id_link_root_path_tooltip"));

    linkRootPathButton = createButton(this, "id_link_root_path_button", "icons/open_small.png", bg);
    linkRootPathButton.setBounds(cx + 310, cy, 20, 20);
    container.add(linkRootPathButton);

    cy += h;
    synchronization = createCheckBox(container, "id_synchronization", cx, cy, 260);
    synchronization.setToolTipText(translate("id_synchronization_tooltip"));

    cy += h;
    showMainToolbar = createCheckBox(container, "id_show_main_toolbar", cx, cy, 260);
    showMainToolbar.setToolTipText(translate("id_show_main_toolbar_tooltip"));

    cy += h;
    playNewMessageSound = createCheckBox(container, "id_play_new_message_sound", cx, cy, 260);
    playNewMessageSound.setToolTipText(translate("id_play_new_message_sound_tooltip"));

    cy += h;
    updateOnSave = createCheckBox(container, "id_update_on_save", cx, cy, 260);
    updateOnSave.setToolTipText(translate("id_update_on_save_tooltip"));

    cy += h;
    updateTaskTreeOnSave = createCheckBox(container, "id_update_task_tree_on_save", cx, cy, 260);
    updateTaskTreeOnSave.setToolTipText(translate("id_update_task_tree_on_save_tooltip"));

    cy += h;
    commitAndUpdateOnUpdate = createCheckBox(container, "id_commit_and_update_on_update", cx, cy, 260);
    commitAndUpdateOnUpdate.setToolTipText(translate("id_commit_and_update_on_update_tooltip"));
    // This box is shown only for the product versions "scm" and "com", but it is still loaded and
    // stored for every version.
    if (!"scm".equals(projectClient.getProductVersion()) &&
         !"com".equals(projectClient.getProductVersion())){
      commitAndUpdateOnUpdate.setVisible(false);
    }

    // Must run after every control above exists, because it sets each of them.
    loadProperties();

    return container;
  }
    
  /**
   * The label id is used only as a tooltip, so the button shows just its icon. The parent is cast
   * to ActionListener, so it must implement that interface; this dialog does.
   */
  private JButton createButton(Container parent, String label, String iconFilename, Color bg){
    ImageIcon icon = new ImageIcon(iconFilename);
    JButton button = new JButton(icon);
    button.setToolTipText(translate(label));
    button.setMargin(new Insets(2, 5, 2, 5));
    button.setVerticalTextPosition(SwingConstants.BOTTOM);
    button.setHorizontalTextPosition(SwingConstants.CENTER);
    button.setBorderPainted(false);
    button.setBackground(bg);
    Border empty = BorderFactory.createEmptyBorder(2, 5, 2, 5);
    button.setBorder(empty);
    button.addActionListener((ActionListener)parent);
    return button;
  }

  /**
   * Both buttons report to this dialog's actionPerformed, which tells them apart by source.
   */
  private JToolBar createToolBar(Color bg){
    JToolBar toolBar = new JToolBar();
    toolBar.setBackground(bg);

    Container container = this;

    saveButton = createButton(container, "id_ok", "icons/ok.png", bg);
    cancelButton = createButton(container, "id_cancel", "icons/cancel.png", bg);

    toolBar.add(saveButton);
    toolBar.add(cancelButton);

    return toolBar;
  }

  private JLabel createLabel(Container parent, String label, int x, int y, int widthLabel){
    JLabel nameLabel = new JLabel(translate(label));
    nameLabel.setBounds(x, y, widthLabel, 20);
    parent.add(nameLabel);
    return nameLabel;
  }

  /**
   * The label takes widthLabel pixels starting at x, and the field starts where the label ends.
   */
  private JTextField createTextField(Container parent, String label, int x, int y, int widthLabel, int widthTextField){
    JLabel nameLabel = new JLabel(translate(label), SwingConstants.LEFT);
    nameLabel.setBounds(x, y, widthLabel, 20);
    parent.add(nameLabel);
    JTextField t = new JTextField();
    t.setBounds(x + widthLabel, y, widthTextField, 20);
    parent.add(t);
    return t;
  }

  /**
   * The label takes the top 20 pixels of the given height and the scroll pane the rest. Word
   * wrapping replaces horizontal scrolling.
   */
  private JTextArea createTextArea(Container parent, String label, int x, int y, int width, int height){
    JLabel nameLabel = new JLabel(translate(label), SwingConstants.LEFT);
    nameLabel.setBounds(x, y, width, 20);
    parent.add(nameLabel);

    JTextArea t = new JTextArea(1, 1);
    t.setLineWrap(true);
    t.setWrapStyleWord(true);
    t.setFont(getFont());
    JScrollPane sp = new JScrollPane(t);
    sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    sp.setBounds(x, y + 20, width, height - 20);
    parent.add(sp);
    return t;
  }

  /**
   * Same label-then-control arrangement as createTextField.
   */
  private JComboBox createComboBox(Container parent, String label, int x, int y, int widthLabel, int widthChoice){
    JLabel nameLabel = new JLabel(translate(label), SwingConstants.LEFT);
    nameLabel.setBounds(x, y, widthLabel, 20);
    parent.add(nameLabel);
    JComboBox c = new JComboBox();
    c.setBounds(x + widthLabel, y, widthChoice, 20);
    parent.add(c);
    return c;
  }

  private JRadioButton createRadioButton(Container parent, String label, int x, int y, int widthLabel){
    JRadioButton c = new JRadioButton(translate(label));
    c.setBounds(x, y, widthLabel + 20, 20);
    c.setBackground(parent.getBackground());
    parent.add(c);
    return c;
  }

  private String int2String(int i){
    return Integer.toString(i);
  }

  private int string2Int(String s){
    return string2Int(s, 0);
  }

  /**
   * Any parse failure, including null, yields the fallback. For example, "abc" with fallback 5
   * returns 5.
   */
  private int string2Int(String s, int otherwise){
    try{
      return Integer.parseInt(s);
    }
    catch(Exception e){
      return otherwise;
    }
  }

  /**
   * Normalises a numeric string: "007" becomes "7", and unparsable input becomes the fallback's
   * text.
   */
  private String toIntString(String s, int otherwise){
    return int2String(string2Int(s, otherwise));
  }

  private String hideInvalidChars(String s){
    return projectClient.hideInvalidChars(s);
  }

  private String showInvalidChars(String s){
    return projectClient.showInvalidChars(s);
  }

  protected String translate(String id){
    return projectClient.translate(id);
  }

  /**
   * Takes the parent's background so the box blends into the form.
   */
  private JCheckBox createCheckBox(Container parent, String label, int x, int y, int width){
    JCheckBox c = new JCheckBox(translate(label));
    c.setBackground(parent.getBackground());
    c.setBounds(x, y, width, 20);
    if (parent != null){
      parent.add(c);
    }
    return c;
  }

  /**
   * Picks the first item whose value is at least the requested one, which relies on ascending item
   * order. For example, 150 selects 180 ("3 minutes"), 0 selects "Disabled", and 5000 matches
   * nothing, so the last item (3600) is selected. An empty combo box is left with no selection.
   */
  private void selectComboItem(JComboBox combo, int value){
    for (int i=0; i<combo.getItemCount(); i++){
       OptionItem o = (OptionItem)combo.getItemAt(i);
       int itemValue = PEUtil.string2Int((String)o.getValue());
       if (value <= itemValue){
        combo.setSelectedIndex(i);
        return;
       }
    }
    if (combo.getItemCount() > 0){
      combo.setSelectedIndex(combo.getItemCount() - 1);
    }
  }

  /**
   * Returns the chosen file's path, or null when the chooser is not approved.
   */
  private String browseFile(String extension, String description, String startDirectory){
    JFileChooser fd = new JFileChooser();
    ExampleFileFilter filter = new ExampleFileFilter();
    filter.addExtension(extension);
    filter.setDescription(description);
    fd.setFileFilter(filter);
    fd.setFileSelectionMode(JFileChooser.FILES_ONLY);

    if (startDirectory != null){
      File start = new File(startDirectory);
      fd.setCurrentDirectory(start);
    }

    if (fd.showOpenDialog(this) != JFileChooser.APPROVE_OPTION){
      return null;
    }

    File file = fd.getSelectedFile();
    String filename = file.getPath();

    return filename;
  }

  /**
   * Returns the chosen directory's path, or null when the chooser is not approved.
   */
  private String browseDir(String extension, String description, String startDirectory){
    JFileChooser fd = new JFileChooser();
    ExampleFileFilter filter = new ExampleFileFilter();
    filter.addExtension(extension);
    filter.setDescription(description);
    fd.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

    if (startDirectory != null){
      File start = new File(startDirectory);
      fd.setCurrentDirectory(start);
    }

    if (fd.showOpenDialog(this) != JFileChooser.APPROVE_OPTION){
      return null;
    }

    File file = fd.getSelectedFile();
    String filename = file.getPath();

    return filename;
  }
}
