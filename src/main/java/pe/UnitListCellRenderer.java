/*
 * Draws each list entry as the unit's label with an icon chosen by its runtime type, using a
 * separate icon for users whose online flag is 1.
 */
package pe;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

public class UnitListCellRenderer extends DefaultListCellRenderer {
    ImageIcon folderIcon;
    /**
     * ImageIcon given a file name loads it from that path, so these relative paths are resolved
     * against the process's working directory.
     */
    ImageIcon userIcon = new ImageIcon("icons/user_small.png");
    ImageIcon workerIcon = new ImageIcon("icons/role_small.png");
    ImageIcon groupIcon = new ImageIcon("icons/users_small.png");
    ImageIcon userRefIcon = new ImageIcon("icons/user_ref_small.png");
    ImageIcon onlineUserIcon = new ImageIcon("icons/user_online_small.png");

    public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus) {
        // The superclass sets the text from the value's toString, which for a Unit is its name,
        // and sets the selection colours; only the icon is changed afterwards.
        super.getListCellRendererComponent(list, value, index,
                                           isSelected, cellHasFocus);
        // The cast expects only Unit objects in the list; any other value throws
        // ClassCastException.
        Unit u=(Unit)value;
        if(u instanceof User){
            User user = (User)u;
            if(user.online == 1){
                setIcon(onlineUserIcon);
            }
            else{
                setIcon(userIcon);
            }
        }
        else if(u instanceof Worker){
            setIcon(workerIcon);
        }
        else if(u instanceof Group){
            setIcon(groupIcon);
        }
        else if(u instanceof UserRef){
            setIcon(userRefIcon);
        }
        else{
            // Any other kind of Unit falls back to the plain user icon.
            setIcon(userIcon);
        }
        return this;
    }
}
