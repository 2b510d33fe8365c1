package jwo;

import java.util.Vector;

/**
 * Represents a select/option field.<br><br>
 * Its list shows all added options as text.
 * <p>
 * A list box can either be a dropdown menu or a static one whose size can be
 * set with setSize.
 * If a value is set in the method setSize, the list show the set number of
 * elements and a scroll bar.
 * <p>
 * For every option added to the list, an event can be added, too. This is done
 * with the method addClickEvent() of the option.
 * 
 * @see jwo.ListItem
 * @see jwo.Event
 */
public class ListBox extends WebObject
{

  private String size = null;
  private boolean multiple = false;
  protected boolean enabled = true;
  protected String toolTip = null;
  
  public String getToolTip()
  {
    return toolTip;
  }
  
  public void setToolTip(String toolTip)
  {
    this.toolTip = toolTip;
  }

  /**
   * Adds an option to the list.
   */
  public void add(ListItem o)
  {
    this.children.add(o);
  }

  /**
   * Sets the number of shown lines.<p>
   * If null or 0 is set, the list is shown as dropdown menu.
   */
  public void setSize(String size)
  {
    this.size = size;
  }

  /**
   * Gets the number of shown lines.
   */
  public String getSize()
  {
    return size;
  }

  /**
   * Sets whether multiple options can be selected.
   */
  public void setMultipleSelect(boolean multiple)
  {
    this.multiple = multiple;
  }

  /**
   * Gets whether multiple options can be selected.
   */
  public boolean isMultipleSelect()
  {
    return multiple;
  }

  /**
   * Returns the list box represented by the HTML code.
   */
  public String toHtml()
  {
    StringBuffer buf = new StringBuffer();

    appendHead(buf, "select");

    appendParameter(buf, "name", getName());
    appendParameter(buf, "size", size);
    if (multiple)
    {
      appendParameter(buf, "multiple");
    }
    if (!isEnabled())
    {
      appendParameter(buf, "disabled");
    }
    appendParameter(buf, "style", getStyle());
    appendParameter(buf, "class", getStyleClass());
    appendParameter(buf, "title", getToolTip());

    appendTail(buf, false);

    // Now insert the html code of the children
    for (int i = 0; i < children.size(); i++)
    {
      WebObject wo = (WebObject) children.elementAt(i);
      buf.append(wo.toHtml());
    }

    appendEndTag(buf, "select", false);

    return buf.toString();
  }

  /**
   * Sets the value of this object by selecting the matching ListItem.
   */
  public void setValue(String value)
  {
    setSelectedListItem(value);
  }

  /**
   * Sets the values of this object by selecting the matching ListItems.
   */
  public void setValues(String[] values)
  {
    for (int i = 0; i < children.size(); i++)
    {
      ListItem childOption = (ListItem) children.elementAt(i);
      boolean selected = false;
      for (int j = 0; j < values.length; j++)
      {
        if (values[j] != null && values[j].equals(childOption.getValue()))
        {
          selected = true;
        }
      }
      childOption.setSelected(selected);
    }
  }

  /**
   * Sets as selected the ListItem with the specified value.
   * 
   * @param value The value of the ListItem
   */
  public void setSelectedListItem(String value)
  {
    if (value == null)
    {
      return;
    }

    for (int i = 0; i < children.size(); i++)
    {
      ListItem childOption = (ListItem) children.elementAt(i);

      if (value.equals(childOption.getValue()))
      {
        childOption.setSelected(true);
      }
      else
      {
        childOption.setSelected(false);
      }
    }
  }
  
  /**
   * Sets as selected the ListItem at the specified index.
   * @param index
   */
  public void setSelectedIndex(int index)
  {
    for (int i = 0; i < children.size(); i++)
    {
      ListItem childOption = (ListItem) children.elementAt(i);

      if (i == index)
      {
        childOption.setSelected(true);
      }
      else
      {
        childOption.setSelected(false);
      }
    }
  }
  
  /**
   * Gets the ListItems in this object that are selected.<br>
   * This method should only be used on multi listboxes.
   * 
   * @return A vector of ListItem instances
   */
  public Vector getSelectedListItems()
  {
    // Create vector
    Vector selectedOptions = new Vector();

    // Find selected options
    for (int i = 0; i < children.size(); i++)
    {
      ListItem childOption = (ListItem) children.elementAt(i);

      if (childOption.isSelected())
      {
        selectedOptions.add(childOption);
      }
    }

    return selectedOptions;
  }

  /**
   * Gets the first selected ListItem in this object.<br>
   * If none is selected, the first ListItem is returned, or null if there is none.
   * 
   * @return A ListItem
   */
  public ListItem getFirstSelectedListItem()
  {
    Vector selected = getSelectedListItems();
    if (selected.size() == 0)
    {
      if (children.size()>0)
      {
        return (ListItem)children.elementAt(0);
      }
      return null;
    }
    else
    {
      return (ListItem) selected.elementAt(0);
    }
  }
  
  public int getFirstSelectedIndex()
  {
    for (int i = 0; i < children.size(); i++)
    {
      ListItem childOption = (ListItem) children.elementAt(i);
      if (childOption.isSelected())
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns whether this box is enabled or not
   * 
   * @return True or false
   */
  public boolean isEnabled()
  {
    return enabled;
  }

  /**
   * Sets whether this box is enabled or not.
   * 
   * @param enabled True or false
   */
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public ListItem getListItemAt(int index)
  {
    if ((index>=0)&&(index<children.size()))
    {
      return (ListItem)children.get(index);
    }
    return null;
  }
  
  public void removeListItemAt(int index)
  {
    if ((index>=0)&&(index<children.size()))
    {
      children.remove(index);
    }
  }
  
  public void removeSelectedListItem()
  {
    int i = getFirstSelectedIndex(); 
    if (i>-1)
    {
      removeListItemAt(i);
    }
  }
  
  /**
   * Gets a list of values from child values, one after another divided by ;<br>
   * This method is mainly for the transfer of selections between two listboxes
   * 
   * @return String values
   */
  public String getChildItemValues()
  {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < children.size(); i++)
    {
      ListItem child = (ListItem) children.elementAt(i);
      if (i > 0)
      {
        b.append(';');
      }
      b.append(child.value);
    }
    return b.toString();
  }
}
