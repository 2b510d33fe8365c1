package pe;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

//--------------------------------------------------------------------
/**
 * Cell renderer with images for tasks
 */
public class TaskTreeCellRenderer extends DefaultTreeCellRenderer
{
  // media cache 1MB
  private MediaCache mediaCache = new MediaCache(1000*1000);
  private String changeFlagDate = null;
  // contains properties where task status is used as a string. Depending on
  // content another icon will be used
  private Properties iconProperties = null;

  //---------------------------------------------------------------------
  public TaskTreeCellRenderer(Properties prop)
  {
    iconProperties = prop;
  }

  /**
   * This parses a comma-separated list such as "1=a.png, 2=b.png". Entries without exactly one '='
   * are dropped, and keys and values are trimmed.
   */
  public TaskTreeCellRenderer(String prop)
  {
    iconProperties = new Properties();
    Vector v = PEUtil.splitString(prop, ',', '"', '"', false, false);
    for (int i = 0; i < v.size(); i++)
    {
      String property = (String) v.elementAt(i);
      Vector propertyVector = PEUtil.splitString(property, '=');
      if (propertyVector.size() == 2)
      {
        String key = (String) propertyVector.elementAt(0);
        String value = (String) propertyVector.elementAt(1);
        iconProperties.put(key.trim(), value.trim());
      }
    }
  }

  /**
  * Implementation of the interface TreeCellRenderer
  */
  public Component getTreeCellRendererComponent(JTree tree,
                                                Object value,
                                                boolean sel,
                                                boolean expanded,
                                                boolean leaf,
                                                int row,
                                                boolean hasFocus)
  {
    // let super set whatever is needed, like selection color etc
    super.getTreeCellRendererComponent(tree,value,sel,expanded,leaf,row,hasFocus);
    // add the icon depending on status
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
    // Every node's user object must be a Task, or this cast throws.
    Task t = (Task)node.getUserObject();
    String iconName = null;
    if (iconProperties != null)
    {
      // Icons from the properties take precedence. The built-in naming is used only when the
      // properties give no name.
      iconName = PEUtil.getTaskIconNameFromProperties(t, iconProperties, changeFlagDate);
    }

    if (iconName == null)
    {
      iconName = PEUtil.getTaskIconName(t, changeFlagDate);
    }

    // Icon paths are relative to the working directory. A null from getImageIcon leaves the cell
    // without an icon.
    ImageIcon icon = getImageIcon("icons/"+iconName);
    setIcon(icon);

    return this;
  }

  //---------------------------------------------------------------------

  public String getChangeFlagDate() {
    return changeFlagDate;
  }

  public void setChangeFlagDate(String changeFlagDate) {
    this.changeFlagDate = changeFlagDate;
  }

  //---------------------------------------------------------------------
  /**
  * Returns the image for the given path, from the media cache if present
  * @param iconPath the icon file
  * @return ImageIcon the found image or null
  */
  private ImageIcon getImageIcon(String iconPath)
  {
    byte[] file = mediaCache.getCachedFile(iconPath);
    if (file == null)
    { // read from file
      try
      {
        // File.length() gives 0 for a missing file. The open in getMediaFile then fails, so the
        // method returns null.
        int length = getFileLength(iconPath);
        // the file should be read using the media cache
        byte dest[] = new byte[length];
        // getMediaFile checks the cache again and stores the bytes it reads.
        if (getMediaFile(iconPath, dest, true) == -1) return null;
        return new ImageIcon(dest);
      }
      catch (Exception e)
      {
        return null;
      }
    }
    else
    { // return the cache version
      return new ImageIcon(file);
    }
  }

  //---------------------------------------------------------------------
  /**
  * Opens a file for reading and reads the contents in to a byte array.
  * The array is sent as a parameter and it has to be large enough to take
  * the contents of the file.
  * @param filename name of the file including path
  * @param dest array for the file contents
  * @return the number of bytes read, or -1 if failed to open the file
  */
  private int getMediaFile(String filename, byte[] dest, boolean useCache)
  {
    try
    {
      if (useCache)
      {
        byte[] file = mediaCache.getCachedFile(filename);
        // The cached bytes are used only when their length matches dest exactly, so dest is filled
        // completely.
        if (file != null && dest.length == file.length)
        { // copy contents in to dest
          for (int i = 0; i < file.length; i++)
          {
            dest[i] = file[i];
          }
          return file.length;
        }
      }
      FileInputStream in = new FileInputStream(filename);
      int length = in.read(dest);
      in.close();
      if (useCache)
      { // add this file to cache
        // The cache keeps dest itself as the cached array.
        mediaCache.addToCache(filename, dest);
      }
      return length;
    }
    catch (Exception e)
    {
      return -1;
    }

  }

  //---------------------------------------------------------------------
  /**
  * Returns the length of a file
  * @param filename name of the file including path
  * @return the bytelength of the file
  */
  private int getFileLength(String filename)
  {
    File file = new File(filename);
    return (int)file.length();
  }
  //---------------------------------------------------------------------
}
