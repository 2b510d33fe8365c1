/*
 * Edits the settings of the task-list report, which are kept in the project client's properties:
 * which task attributes show as columns and in what order, the attribute to sort on, and the sort
 * direction. createMainPanel builds two tabs of absolutely positioned controls, and fillData
 * depends on those controls already existing when it reads the properties into them. saveData
 * writes the values back under keys that start with reportTitleId. actionPerformed edits the
 * column list in place and then hands every event on to the base dialog.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

public class YourTaskListDialog extends StandardDialog
{
  //Input
  private SimpleJComboBox sortTypeCombo;
  private SimpleJComboBox sortOrderCombo;
  private SimpleJComboBox addVisibleFieldsCombo;
  private SimpleJList     visibleFieldsList;
  private JButton         addVisibleFieldButton;
  private JButton         clearVisibleFieldButton;
  private JButton         moveUpButton;
  private JButton         moveDownButton;
  /**
   * Prefix for every property key this dialog reads and writes, giving keys such as
   * "id_your_task_list.sort_type".
   */
  private String          reportTitleId = "id_your_task_list";

  public YourTaskListDialog(ProjectClient projectClient)
  {
    super(projectClient);
  }
  
  protected String getDialogTitle()
  {
    return translate("id_your_task_list_properties");
  }
  
  protected Dimension getDialogSize()
  {
    return new Dimension(310, 450);
  }

  protected boolean isDialogModal()
  {
    return true;
  }

  protected boolean fillData()
  {
    // The columns are stored as one semicolon-separated string of raw attribute names. An entry is
    // skipped if it has no attribute id or no translation, so it is dropped at the next save.
    String visibleColumns = projectClient.properties.getProperty(reportTitleId+".visible_columns", "");
    Vector fields = PEUtil.splitString(visibleColumns, ';');
    for (int i = 0; i < fields.size(); i++)
    {
      String   field = (String)fields.elementAt(i);
      String   attributeId = Task.getAttributeId(field);
      if (attributeId != null)
      {
        String name = translate(attributeId);
        if (name != null)
        {
          OptionItem item = new OptionItem(name, field);
          visibleFieldsList.addItem(item);
        }
      }
    }

    String sortType = projectClient.properties.getProperty(reportTitleId+".sort_type", "");
    // The combo is filled before the stored sort type is selected, so the stored value has an item
    // to match.
    addAllFields(sortTypeCombo, true);
    sortTypeCombo.setSelectedValue(sortType);

    // The stored "0" or "1" is used directly as an index, so it must follow the order of the two
    // items added below: "1" selects low to high.
    int sortUp = PEUtil.string2Int(projectClient.properties.getProperty(reportTitleId+".sort_up", "0"));
    sortOrderCombo.addItem(new OptionItem(translate("id_high_to_low"), "0"));
    sortOrderCombo.addItem(new OptionItem(translate("id_low_to_high"), "1"));
    sortOrderCombo.setSelectedIndex(sortUp);
    return true;
  }

  protected boolean saveData()
  {
    projectClient.properties.setProperty(reportTitleId+".sort_type", (String)sortTypeCombo.getSelectedValue());
    // The option's value string ("0" or "1") is saved here, and fillData reads it back as the
    // index.
    projectClient.properties.setProperty(reportTitleId+".sort_up", (String)sortOrderCombo.getSelectedValue());
    // The list's values are joined with ';', the same separator that fillData splits on.
    projectClient.properties.setProperty(reportTitleId+".visible_columns", visibleFieldsList.getItems(';'));

    return true;
  }

  protected boolean cancelDialog()
  {
    return true;
  }

  protected JPanel createMainPanel(Color bg)
  {
    JPanel container = new JPanel(new BorderLayout());
    container.setBackground(Color.WHITE);

    // Rows are h = 30 pixels apart, and the buttons sit at x = t0 + 210 = 220, just right of the
    // 200-pixel-wide combo and list.
    int h = 30;
    int cy = 10;
    int t0 = 10;
    int t1 = 150;
    int t2 = 240;

    Color backColor = getBackground();

    JTabbedPane tp = new JTabbedPane();

    JPanel showPanel = new JPanel(null);
    cy = 10;
    addVisibleFieldsCombo = createSimpleComboBox(showPanel, "", t0, cy, 0, 200);
    addAllFields(addVisibleFieldsCombo, true);
    addVisibleFieldButton = createButton(this, "id_visible_field_button", "icons/new_small.png", backColor);
    addVisibleFieldButton.setBounds(t0+210, cy, 20, 20);
    showPanel.add(addVisibleFieldButton);

    cy += h;

    // createList puts a 20-pixel label at cy and the list below it, so the buttons are placed at
    // cy + 20. With cy = 40 the list starts at 60 and the clear, up and down buttons land at 60,
    // 90 and 120.
    visibleFieldsList = createList(showPanel, "id_show", t0, cy, 200, 270);
    visibleFieldsList.setToolTipText(translate("id_visible_fields"));
    clearVisibleFieldButton = createButton(this, "id_clear_visible_field_button", "icons/delete_small.png", backColor);
    clearVisibleFieldButton.setBounds(t0+210, cy+20, 20, 20);
    cy += h;
    moveUpButton = createButton(this, "id_move_up_button", "icons/up_small.png", backColor);
    moveUpButton.setBounds(t0+210, cy+20, 20, 20);
    showPanel.add(moveUpButton);
    cy += h;
    moveDownButton = createButton(this, "id_move_down_button", "icons/down_small.png", backColor);
    moveDownButton.setBounds(t0+210, cy+20, 20, 20);
    showPanel.add(moveDownButton);
    showPanel.add(clearVisibleFieldButton);

    tp.add(translate("id_show"), showPanel);

    JPanel sortPanel = new JPanel(null);
    sortPanel.setBackground(backColor);
    cy = 10;
    sortTypeCombo = createSimpleComboBox(sortPanel, "id_sort_on", t0, cy, 120, 140);
    cy += h;
    sortOrderCombo = createSimpleComboBox(sortPanel, "id_sort_order", t0, cy, 120, 140);
    tp.add(translate("id_sort"), sortPanel);

    container.add(tp, BorderLayout.CENTER);

    // Releasing Delete while the list has focus sends the command "DeleteField" to
    // actionPerformed, which handles it the same way as the clear button.
    KeyStroke deleteField = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true);
    visibleFieldsList.registerKeyboardAction(this, "DeleteField", deleteField, JComponent.WHEN_FOCUSED);

    return container;
  }

  /**
   * The caller's height applies to the scroll pane only, so the whole control takes height + 20
   * pixels. Horizontal scrolling is turned off, so a long name cannot widen the view.
   */
  protected SimpleJList createList(Container parent, String label, int x, int y, int width, int height) 
  {
    JLabel nameLabel = new JLabel(translate(label), JLabel.LEFT);
    nameLabel.setBounds(x, y, width, 20);
    if (parent != null)
      parent.add(nameLabel);
    SimpleJList t = new SimpleJList();
    t.setModel(new DefaultListModel());

    JScrollPane sp = new JScrollPane(t);
    sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    sp.setBounds(x, y+20, width, height);
    parent.add(sp);
    return t;
  }

  public void actionPerformed(ActionEvent e)
  {
    String actionCommand = e.getActionCommand();
    Object src = e.getSource();

    // The checks are separate ifs that compare the event source by identity or match the action
    // command.
    if (src == addVisibleFieldButton)
    {
      // The whole OptionItem is added, so the list holds the same translated-name and
      // raw-attribute pairs that fillData builds.
      OptionItem selectedOption = (OptionItem)addVisibleFieldsCombo.getSelectedItem();
      visibleFieldsList.addItem(selectedOption);
    }
    if ((src == clearVisibleFieldButton) || ("DeleteField".equals(actionCommand)))
    {
      visibleFieldsList.removeSelectedItems();
    }
    if (src == moveUpButton)
    {
      visibleFieldsList.moveSelectedItemUp();
    }
    if (src == moveDownButton)
    {
      visibleFieldsList.moveSelectedItemDown();
    }

    super.actionPerformed(e);
  }

  /**
   * extended picks the full attribute set over the basic one. The raw names are sorted before
   * translation, so the display order follows the raw names, not the translated labels. Each item
   * shows the translated label and carries the raw name as its value.
   */
  private void addAllFields(JComboBox combo, boolean extended)
  {
    Vector attributesVector;
    if (extended)
    {
      String[] attributes = Task.getTaskAttributes();
      attributesVector = new Vector(attributes.length);
      for (int i = 0; i < attributes.length; i++)
        attributesVector.add(attributes[i]);
    }
    else
    {
      String[] attributes = Task.getBasicAttributes();
      attributesVector = new Vector(attributes.length);
      for (int i = 0; i < attributes.length; i++)
        attributesVector.add(attributes[i]);
    }
    Collections.sort(attributesVector);
    for (int i = 0; i < attributesVector.size(); i++)
    {
      String attribute = (String)attributesVector.elementAt(i);
      String attributeId = Task.getAttributeId(attribute);
      combo.addItem(new OptionItem(translate(attributeId), attribute));
    }
  }

}
