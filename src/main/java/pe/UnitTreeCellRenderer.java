/*
 * Draws the unit tree with an icon for each kind of unit. The default renderer first sets the
 * label text and selection colours, then the icon is replaced according to the runtime class of
 * the Unit held in the node.
 */
package pe;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class UnitTreeCellRenderer extends DefaultTreeCellRenderer {

    /**
     * ImageIcon loads these by file path relative to the working directory, and each renderer
     * instance loads its own set.
     */
    ImageIcon folderIcon = new ImageIcon("icons/folder_small.png");
    ImageIcon userIcon = new ImageIcon("icons/user_small.png");
    ImageIcon workerIcon = new ImageIcon("icons/role_small.png");
    ImageIcon groupIcon = new ImageIcon("icons/users_small.png");
    ImageIcon userRefIcon = new ImageIcon("icons/user_ref_small.png");
    ImageIcon onlineUserIcon = new ImageIcon("icons/user_online_small.png");

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
                                                  int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        // Both casts expect a DefaultMutableTreeNode that holds a Unit, and anything else throws
        // ClassCastException. A null user object fails every instanceof test and gets the folder
        // icon.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
        Unit u = (Unit) node.getUserObject();

        if (u instanceof User) {
            User user = (User) u;

            if (user.online == 1) {
                setIcon(onlineUserIcon);
            } else {
                setIcon(userIcon);
            }
        } else if (u instanceof Worker) {
            setIcon(workerIcon);
        } else if (u instanceof Group) {
            setIcon(groupIcon);
        } else if (u instanceof UserRef) {
            setIcon(userRefIcon);
        } else {
            setIcon(folderIcon);
        }
        return this;
    }
}
