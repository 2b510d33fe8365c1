/*
 * Shows a modal dialog where the user picks one node from a hierarchy of users, workers and groups
 * fetched from a remote service, and edits that hierarchy through service calls. showDialog sizes
 * and centres the dialog from stored properties, builds the toolbar and tree, then fills the tree
 * by calling "getUsers" and copying the returned Unit hierarchy into DefaultMutableTreeNode
 * objects. Each change (edit, insert, paste, move, reorder, delete) calls a named service on
 * projectClient.client and then rebuilds the whole tree, keeping expanded nodes and reselecting a
 * unit by id. Closing with Ok, Enter, a double click or Select stores the chosen node in
 * selectedNode, which getSelectedUnit reads afterwards.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Acts as the listener for its own tree, toolbar buttons, popup items and keyboard actions.
 * actionPerformed tells them apart by event source or by action command string.
 */
public class UnitTree extends JDialog implements MouseListener, ActionListener
{
    private JTree unitTree;                  // The tree object showing the unit tree
    /**
     * Replaced on every rebuild by the Unit parsed from the "getUsers" response. The placeholder
     * set in createUnitTreePanel stays only if that call fails.
     */
    private Unit rootUnit;                  // The root unit of the tree
    /**
     * The same node object is kept for the life of the dialog: each rebuild removes its children,
     * adds new ones and swaps its user object.
     */
    private DefaultMutableTreeNode rootNode; // Root node for tree showing users
    private XMLContainer xmlContainer;       // Container for xml data
    private ProjectClient projectClient;               // Client frame to which this dialog belongs
    /**
     * Holds the node itself, not a copy of its Unit. After a rebuild it still points at the Unit
     * taken from the earlier tree, which paste and move read only for its type, fields and id.
     */
    private DefaultMutableTreeNode copiedNode;  // Copied node, stored here in copy and paste
    /**
     * The dialog's result: set to the chosen node on Ok, double click or Select, and to null on
     * Cancel, Escape or the window close button.
     */
    private DefaultMutableTreeNode selectedNode; // The last selected node
    /**
     * Decides which two pseudo-user nodes updateUnitTree places at the top of the root. It must be
     * set before showDialog, because the tree is built while the dialog is being shown.
     */
    private boolean filterMode = false;// If setFilter mode this variable is true
    /**
     * Kept in a field so the Runnable passed to invokeLater can read the click position after the
     * handler has returned.
     */
    private MouseEvent lastMouseEvent;            // The last mouse event
    /**
     * Static, so every UnitTree dialog shares one value. getMenuNode falls back to it when the
     * tree has no selection, even if the node belongs to an earlier tree or another dialog.
     */
    private static DefaultMutableTreeNode lastSelectedNode = null;

    // Menu
    private JPopupMenu popup;           // Popup menu
    private JMenuItem editItem;         // Popup menu item edit
    private JMenuItem addUserItem;      // Popup menu item add user
    private JMenuItem addWorkerItem;      // Popup menu item add worker
    private JMenuItem addGroupItem;      // Popup menu item add group
    private JMenuItem moveUpItem;          // Move unit up the tree
    private JMenuItem moveDownItem;        // Move unit down the tree
    private JMenuItem copyItem;         // Popup menu item copy unit
    private JMenuItem pasteItem;        // Popup menu item paste unit
    private JMenuItem deleteItem;       // Popup menu item  delete unit
    private JMenuItem pasteRefItem;     // Create reference to copied unit
    private JMenuItem moveItem;         // Move to unit

    // Simple popup menu
    private JPopupMenu popupSimple;     // Popup menu with just a select option
    /**
     * The only item of popupSimple, the menu the mouse handlers actually show.
     */
    private JMenuItem  selectItem;      // Selects the unit


    // Tool bar buttons
    private JButton okButton;          // Ok button
    private JButton cancelButton;      // Cancel button
    private JButton editButton;          // Edit button
    private JButton upButton;          // Move up button
    private JButton downButton;          // Move down button


    //***************************************************************************************************

    /**
     * Creates the dialog
     */
    public UnitTree(ProjectClient projectClient, java.awt.Dialog parent)
	{
        // Modal, so setVisible(true) in showDialog blocks until the dialog hides itself. A caller
        // can therefore read getSelectedUnit as soon as showDialog returns.
        super(parent, true);
        this.projectClient = projectClient;
        setTitle(translate("id_select_reource")); // Select unit in tree
    }

    //***************************************************************************************************

    /**
     * Creates the dialog
     */
    public UnitTree(ProjectClient projectClient, JFrame parent)
	{
        // Same as the Dialog-owned constructor, but with a frame as owner. The dialog is again
        // modal.
        super(parent, true); // parent/ modal true
        this.projectClient = projectClient;
        setTitle(translate("id_select_reource")); // Select unit in tree
    }

    //***************************************************************************************************

    /**
     * Showing the dialog, initiating first.
     */
    public void showDialog()
	{
        // Clears any copy from an earlier showing, so paste and move stay disabled until Copy is
        // used again.
        copiedNode = null;
        // Builds a fresh content pane, menus and tree each time the dialog is shown.
        initDialog();

        // Blocks here, because the dialog is modal, until a close path calls setVisible(false).
        setVisible(true);
    }

    //***************************************************************************************************

    /**
     *  Setting the filter mode
     *  In filter mode also Unassigned and Current user are shown.
     *  True here is a filter mode.
     */
    public void setFilterMode(boolean filterMode)
	{
        this.filterMode = filterMode;
    }

    //***************************************************************************************************

    private boolean initDialog()
	{
        // The dialog is centred on the client frame's bounds, not on the screen.
        Rectangle r = projectClient.getBounds();

        // Must run before the position is computed, because the centring below uses getSize().
        loadProperties();

        // Example: client at x=100 with width 800 and dialog width 300 gives x = 100 + (800 - 300)
        // / 2 = 350. The same formula is applied to the height for y.
        int x = r.x + (r.width - getSize().width) / 2;
        int y = r.y + (r.height - getSize().height) / 2;

        // A dialog wider or taller than the client would get a negative offset. Example: r.x=0,
        // width 200, dialog 300 gives -50, which is clamped to 10 so the title bar stays on
        // screen.
        if (x < 10)
            x = 10;

        if (y < 10)
            y = 10;

        setLocation(x, y);

        setResizable(true);

        // Add listener to close window button
        addWindowListener(new WindowEventHandler());

        // createGUI also fills the tree from the service. The popup menus are created afterwards,
        // and their items are only touched later from mouse events.
        createGUI();
        createMenu();

        return true;
    }

    //***************************************************************************************************

    class WindowEventHandler extends WindowAdapter
	{
        /**
         * The window close button behaves like Cancel: the size is saved and the result is
         * cleared, so getSelectedUnit returns null.
         */
        public void windowClosing(WindowEvent e)
		{
            storeProperties();
            selectedNode = null;
            setVisible(false);
        }
    }

    //***************************************************************************************************

    /**
     * @return  The selected unit, null if none selected or the selected unit is not a Unit.
     */
    public Unit getSelectedUnit()
	{
        // Returns null when the dialog was cancelled or closed, or when Ok was used with nothing
        // to select.
        if (selectedNode == null)
            return null;

        // The cast holds because every node in this tree is built with a Unit or a subclass as its
        // user object.
        Unit selectedUnit = (Unit) selectedNode.getUserObject();

        // A node whose Unit reports isAUnit() is rejected and yields null. Only the other kinds
        // are handed back to the caller.
        if (selectedUnit.isAUnit())
            return null;
        else
            return selectedUnit;
    }

    //***************************************************************************************************

    public void loadProperties()
	{
    	// Falls back to 300 by 400 when no size has been stored yet. Values are kept as strings
    	// and converted with string2Int.
    	String w = projectClient.properties.getProperty("unit_tree.w", "300");
    	String h = projectClient.properties.getProperty("unit_tree.h", "400");
    	setSize(projectClient.string2Int(w), projectClient.string2Int(h));
    }

    //***************************************************************************************************

    public void storeProperties()
	{
        // Saves only width and height. The position is not stored, because initDialog recomputes
        // it from the client's bounds on every showing.
        Rectangle r = getBounds();
    	projectClient.properties.setProperty("unit_tree.w", projectClient.int2String(r.width));
    	projectClient.properties.setProperty("unit_tree.h", projectClient.int2String(r.height));
    }

    //***************************************************************************************************

    public void mouseClicked(MouseEvent e)
	{

        // Single mouse click, unused
        if (e.getClickCount() == 1)
		{
        } // Double click means get selected unit
        else if (e.getClickCount() == 2)
		{
        	// Double click accepts the node, like Ok. Because setToggleClickCount(0) is set in
        	// createUnitTreePanel, a double click never expands or collapses the node.
        	storeProperties();
            selectedNode = getMenuNode();
            setVisible(false);
        }
    }

    //***************************************************************************************************

    public void mousePressed(MouseEvent e)
	{
        // Both mousePressed and mouseReleased check isPopupTrigger, because Swing platforms differ
        // in which of the two events carries the popup trigger.
        if (e.isPopupTrigger())
		{
            // A click outside every row gives no path and is ignored, so no menu appears over
            // empty space.
            TreePath selPath = unitTree.getPathForLocation(e.getX(), e.getY());
            if (selPath == null)
                return;

            // Select the menu node here
            unitTree.setSelectionPath(selPath);

            // Enable menu items according to selection
            enableMenuItems();

            // The popup is shown through invokeLater, after the current mouse event has finished,
            // using the stored event's coordinates relative to the tree.
            lastMouseEvent = e;
            // Show menu on request
            javax.swing.SwingUtilities.invokeLater(new Runnable()
			{
                public void run()
				{
                    // Shows the select-only menu. Choosing its item closes the dialog with this
                    // node, the same as Ok.
                    popupSimple.show(unitTree, lastMouseEvent.getX(), lastMouseEvent.getY());
                }
            });
        }
    }

    //***************************************************************************************************

    public void mouseReleased(MouseEvent e)
	{
        // Same as mousePressed, for platforms where the release event is the popup trigger.
        if (e.isPopupTrigger())
		{
            TreePath selPath = unitTree.getPathForLocation(e.getX(), e.getY());
            if (selPath == null)
                return;

            // Select the menu node here
            unitTree.setSelectionPath(selPath);

            // Enable menu items according to selection
            enableMenuItems();

            lastMouseEvent = e;
            // Show menu on request
            javax.swing.SwingUtilities.invokeLater(new Runnable()
			{
                public void run()
				{
                    popupSimple.show(unitTree, lastMouseEvent.getX(), lastMouseEvent.getY());
                }
            });
        }
    }

    //***************************************************************************************************

    public void mouseEntered(MouseEvent e){}
    public void mouseExited(MouseEvent e){}

    //***************************************************************************************************

    public void actionPerformed(ActionEvent e)
	{
        // The branches below are separate ifs, not else-if, so every test runs for each event.
        // Keyboard actions arrive with the commands "Ok" and "Cancel" registered in createGUI, and
        // with no matching source.
        String actionCommand = e.getActionCommand();
        Object src = e.getSource();

        // Enter and the Ok button both store the size and the node under the menu (or the
        // remembered last node), then hide the dialog.
        if ((src == okButton) || ("Ok".equals(actionCommand)))
		{
        	storeProperties();
            selectedNode = getMenuNode();
            setVisible(false);
        }


        // Escape and the Cancel button clear the result before hiding, so getSelectedUnit returns
        // null.
        if ((src == cancelButton) || ("Cancel".equals(actionCommand)))
		{
        	storeProperties();
            selectedNode = null;
            setVisible(false);
        }

        if ((src == editItem) || (src == editButton) || ("Edit".equals(actionCommand)))
		{
    		// With no menu unit, editUnit gets null, fails every instanceof test and does nothing.
    		editUnit(getMenuUnit());
    	}

        if (src == addUserItem)
		{
            insertUser(getMenuUnit());
            // Report tables are reloaded after an add attempt whether the add dialog was
            // confirmed, cancelled or failed at the service.
            projectClient.loadReportTables();
        }

        if (src == addGroupItem)
		{
            insertGroup(getMenuUnit());
            projectClient.loadReportTables();
        }

        if (src == addWorkerItem)
		{
            insertWorker(getMenuUnit());
           projectClient.loadReportTables();
        }

        if ((src == moveUpItem) || (src == upButton))
		{
            Unit menuUnit = getMenuUnit();
            if (menuUnit!=null)
			{
    		    // Reordering is done by the service, using only the unit's id.
    		    String response = projectClient.client.callService("moveUnitUp", menuUnit.id);
    	    	if (!projectClient.responseOk(response))
    			{
    	    		projectClient.errorLog(translate("id_err_service_failed"), response, true, this);
    		    }
    	    	// The tree is rebuilt even after a failed call, and the unit under the menu is
    	    	// reselected by id.
    	    	updateUnitTree();
            }
        }

        if ((src == moveDownItem) || (src == downButton))
		{
            Unit menuUnit = getMenuUnit();
            if (menuUnit!=null)
			{
    		    String response = projectClient.client.callService("moveUnitDown", menuUnit.id);
    	    	if (!projectClient.responseOk(response))
    			{
    	    		projectClient.errorLog(translate("id_err_service_failed"), response, true, this);
    		    }
    	    	updateUnitTree();
            }
        }

        if (src == copyItem)
		{
            // Copy only remembers the node. Nothing is sent to the service until paste,
            // paste-reference or move is chosen.
            copiedNode = getMenuNode();
        }

        if (src == pasteItem)
		{
            DefaultMutableTreeNode menuNode = getMenuNode();
            // Paste needs both a copied node and a target node. The target unit is read again
            // through getMenuUnit.
            if ((copiedNode != null) && (menuNode != null))
			{
                Unit copiedUnit = (Unit) copiedNode.getUserObject();
                pasteUnit(getMenuUnit(), copiedUnit);
            }
        }

        if (src == pasteRefItem)
		{
            DefaultMutableTreeNode menuNode = getMenuNode();
            if ((copiedNode != null) && (menuNode != null))
			{
                Unit copiedUnit = (Unit) copiedNode.getUserObject();
                pasteUserRef(getMenuUnit(), copiedUnit);
            }
        }

        if (src == moveItem)
		{
            DefaultMutableTreeNode menuNode = getMenuNode();
            // Move uses the copied node as the unit to move and the node under the menu as its new
            // parent.
            if ((copiedNode != null) && (menuNode != null))
			{
                Unit copiedUnit = (Unit) copiedNode.getUserObject();
                moveUnit(getMenuUnit(), copiedUnit);
            }
        }

        if ((src == deleteItem) || "Delete".equals(actionCommand))
		{
            DefaultMutableTreeNode menuNode = getMenuNode();
            // deleteNode asks for confirmation before calling the service.
            if (menuNode != null)
                deleteNode(menuNode);
        }
        if (src == selectItem)
		{
        	// Same effect as Ok, reached from the simple popup menu.
        	storeProperties();
            selectedNode = getMenuNode();
            setVisible(false);
        }

    }

    //***************************************************************************************************
    // Edit user or object
    //***************************************************************************************************

    private void editUnit(Unit unit)
	{
        // Stays false when the unit is none of User, Worker or Group, or when the edit dialog is
        // cancelled. In both cases nothing is sent and the tree is left unchanged.
        boolean closedOk = false;
		Unit newUnit=null;
		if (unit instanceof User)
		{
            // The dialog edits a copy made by the copy constructor, so cancelling leaves the Unit
            // held by the tree node untouched.
            newUnit = new User((User)unit);
            UserDialog userDialog = new UserDialog(projectClient, (User)newUnit, false);
            userDialog.showDialog();
            closedOk = userDialog.closedOk();
		}
		if (unit instanceof Worker)
		{
            newUnit = new Worker((Worker)unit);
            WorkerDialog workerDialog = new WorkerDialog(projectClient, (Worker)newUnit, false);
            workerDialog.showDialog();
            closedOk = workerDialog.closedOk();
		}
		if (unit instanceof Group)
		{
            newUnit = new Group((Group)unit);
            GroupDialog groupDialog = new GroupDialog(projectClient, (Group)newUnit, false);
            groupDialog.showDialog();
            closedOk = groupDialog.closedOk();
		}
		if (closedOk)
		{
		    // Only the local variable is reassigned. The tree node keeps the old object until
		    // updateUnitTree rebuilds the tree from the service.
		    unit = newUnit;

            // Write to database here ......
            String response = projectClient.client.callService("updateUnit", unit.toXMLString());
        	if (!projectClient.responseOk(response))
			{
        		projectClient.errorLog(translate("id_err_service_failed"), response, true, this);
        		return;
	        }
            // The rebuild reselects the node under the menu by its id, which the edit copy kept.
            updateUnitTree();
		}
    }

    //***************************************************************************************************

    private void insertUser(Unit parent)
	{
        // Without a node under the menu there is no parent, so nothing happens.
        if (parent == null)
            return;

        User newUser = new User();

        // The new User is filled in by the dialog. The boolean differs from the false passed when
        // editing an existing user in editUnit.
        UserDialog userDialog = new UserDialog(projectClient, newUser, true);

        userDialog.showDialog();

        if (userDialog.closedOk())
		{
            // Write to database here ......
            String response = projectClient.client.callService("insertUnit", parent.id, newUser.toXMLString());
        	if (!projectClient.responseOk(response))
			{
        		projectClient.errorLog(translate("id_err_service_failed"), response, true, this);
    		    return;
    	    }

            // Selects the inserted user by the id held in newUser, after the rebuild has fetched
            // it from the service.
            updateUnitTree(newUser.id);
        }
    }

    //***************************************************************************************************

    private void insertWorker(Unit parent)
	{
        // Same flow as insertUser, for a Worker.
        if (parent == null)
            return;

        Worker newWorker = new Worker();

        WorkerDialog workerDialog = new WorkerDialog(projectClient, newWorker, true);

        workerDialog.showDialog();

        if (workerDialog.closedOk())
		{
            // Write to database here ......
            String response = projectClient.client.callService("insertUnit", parent.id, newWorker.toXMLString());
        	if (!projectClient.responseOk(response))
			{
        		projectClient.errorLog(translate("id_err_service_failed"), response, true, this);
    		    return;
    	    }

            updateUnitTree(newWorker.id);
        }
    }

    //***************************************************************************************************

    private void insertGroup(Unit parent)
	{
        // Same flow as insertUser, for a Group.
        if (parent == null)
            return;

        Group newGroup = new Group();

        GroupDialog groupDialog = new GroupDialog(projectClient, newGroup, true);

        groupDialog.showDialog();

        if (groupDialog.closedOk())
		{
            // Write to database here ......
            String response = projectClient.client.callService("insertUnit", parent.id, newGroup.toXMLString());
        	if (!projectClient.responseOk(response))
			{
        		projectClient.errorLog(translate("id_err_service_failed"), response, true, this);
    		    return;
    	    }

            updateUnitTree(newGroup.id);
        }
    }

    //***************************************************************************************************

    private void pasteUserRef(Unit parent, Unit copy)
	{
        // Only a User can be referenced. A copied Worker or Group, or a missing target, does
        // nothing.
        if ((parent == null) || (!(copy instanceof User)))
            return;

        UserRef newUserRef = new UserRef();
        // The reference stores the referenced user's id and name. Its own id is whatever UserRef's
        // constructor gives it, and that id is used to reselect it.
        newUserRef.userId = copy.id;
        newUserRef.name = copy.name;

        // Write to database here ......
        String response = projectClient.client.callService("insertUnit", parent.id, newUserRef.toXMLString());
    	if (!projectClient.responseOk(response))
		{
    		projectClient.errorLog(translate("id_err_service_failed"), response, true, this);
		    return;
	    }

        updateUnitTree(newUserRef.id);
    }

    //***************************************************************************************************

    private void pasteUnit(Unit parent, Unit copy)
	{
        Unit newUnit=null;
        if (parent == null)
            return;
        // The new object is chosen by the copy's runtime type, so the pasted unit has the same
        // class. Any other type returns without a service call.
        if (copy instanceof User)
		{
            newUnit = new User();
    	}
        else if (copy instanceof Worker)
		{
            newUnit = new Worker();
    	}
        else if (copy instanceof Group)
		{
            newUnit = new Group();
	    }
        else
        {
        	return;
        }
		// assign copies the source's data, then a fresh GUID replaces the id. Without it the copy
		// and the original would share an id, and searchUnitTreeRec, which returns the first
		// match, could select the wrong node.
		newUnit.assign(copy);
		newUnit.id = PEUtil.createGUID();

        // Write to database here ......
        String response = projectClient.client.callService("insertUnit", parent.id, newUnit.toXMLString());
    	if (!projectClient.responseOk(response))
		{
    		projectClient.errorLog(translate("id_err_service_failed"), response, true, this);
		    return;
	    }

        updateUnitTree(newUnit.id);
    }

    //***************************************************************************************************

    private void moveUnit(Unit parent, Unit move)
	{
        // move comes from copiedNode and is never null here, because actionPerformed calls this
        // only when copiedNode is set.
        if (parent == null)
            return;

        // Write to database here ......
        String response = projectClient.client.callService("moveUnit", move.id, parent.id);
    	if (!projectClient.responseOk(response))
		{
    		projectClient.errorLog(translate("id_err_service_failed"), response, true, this);
		    return;
	    }

        // The moved unit keeps its id, so it can be reselected at its new place.
        updateUnitTree(move.id);
    }

    //***************************************************************************************************
    // GUI screen creation
    //***************************************************************************************************

    private void createGUI()
	{
        // Toolbar on top and the tree panel filling the rest. createUnitTreePanel already loads
        // data from the service at this point.
        getContentPane().setLayout(new BorderLayout());

        JToolBar tb = createToolBar(Color.white);
        JPanel unitTreePanel = createUnitTreePanel(Color.white);


        getContentPane().add(tb, BorderLayout.NORTH);

        getContentPane().add(unitTreePanel, BorderLayout.CENTER);

        // The true flag fires on key release. WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Enter work
        // wherever focus sits inside the dialog, sending the command "Ok" to actionPerformed.
        KeyStroke ok = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true);
        rootPane.registerKeyboardAction(this, "Ok", ok, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        KeyStroke cancel = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
        // Escape is routed the same way with the command "Cancel".
        rootPane.registerKeyboardAction(this, "Cancel", cancel, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }


    //***************************************************************************************************

    /**
     * Creates the panel with the unit tree object
     */
    private JPanel createUnitTreePanel(Color bg)
	{
        JPanel unitTreePanel = new JPanel(new BorderLayout());

        try
		{
            // Create root user tree node
            rootUnit = new Unit();
            rootNode = new DefaultMutableTreeNode(rootUnit);
            unitTree = new JTree(rootNode);
            // The root row has no expand handle.
            unitTree.setShowsRootHandles(false);
            JScrollPane unitTreeScrollPane = new JScrollPane(unitTree);
            unitTreeScrollPane.setSize(1, 2);
            unitTree.addMouseListener(this);

            // The mouse clicks are treat in the mouseClicked listener
            unitTree.setToggleClickCount(0);

            TreeSelectionModel sm = unitTree.getSelectionModel();
            // Single selection keeps getSelectionPath to one node, which getMenuNode relies on.
            sm.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

            // Create cell renderer
            UnitTreeCellRenderer renderer = new UnitTreeCellRenderer();
            unitTree.setCellRenderer(renderer);

            // Fill dynamically from database here ...........................................
            updateUnitTree();

            unitTreePanel.add(unitTreeScrollPane, BorderLayout.CENTER);
        }
		catch (Exception e)
		{
            // Any exception while building is logged, and the panel is returned possibly without
            // the tree.
            projectClient.errorLog(translate("id_err_service_failed"), e.toString(), true, this);
        }


        return unitTreePanel;
    }

    //***************************************************************************************************

    private void updateUnitTree()
	{
        // "-1" is passed when nothing is under the menu. A node is selected only if some unit's id
        // equals it.
        String id = "-1";

        Unit menuUnit = getMenuUnit();
        if (menuUnit != null)
        	id = menuUnit.id;

        updateUnitTree(id);
    }

    //***************************************************************************************************

    private void updateUnitTree(String id)
	{
        // Expanded ids must be read before the children are removed, because isExpanded works on
        // paths through the old nodes.
        Vector expandedUnitIdList = getExpandedPaths();
        rootNode.removeAllChildren();

        if (filterMode)
		{
            // In filter mode the top two entries are pseudo-users with ids "" and "current_user".
            // Otherwise they are built from the two Task constants. Either way they come before
            // the service's units.
            rootNode.add(new DefaultMutableTreeNode(new User("", translate("id_user_none"))));
            rootNode.add(new DefaultMutableTreeNode(new User("current_user", translate("id_current_user"))));
        }
        else
		{
            rootNode.add(new DefaultMutableTreeNode(new User(Task.ASSIGNED_TO_SAME_AS_PARENT, translate("id_same_as_parent"))));
            rootNode.add(new DefaultMutableTreeNode(new User(Task.ASSIGNED_TO_SAME_AS_ASSIGNED_BY, translate("id_same_as_assigned_by"))));
        }

        // If "getUsers" fails, the root keeps its previous user object and only the two
        // pseudo-user nodes are shown.
        createUnitTree(rootNode);

        // Expansion is restored by unit id, so nodes reappear expanded even though every node
        // object is new.
        expandPaths(expandedUnitIdList);

        // Selection is applied last, after the expansion has been restored.
        selectTreeNode(id);
    }

    //***************************************************************************************************

    private JToolBar createToolBar(Color bg)
	{
        // All five buttons are created, but only Ok and Cancel are placed on the toolbar.
        JToolBar toolBar = new JToolBar();
        toolBar.setBackground(bg);

        // Create buttons
        okButton=createButton(this, "id_ok", "icons/ok.png", bg);
        cancelButton=createButton(this, "id_close", "icons/cancel.png", bg);
        editButton=createButton(this, "id_edit", "icons/edit.png", bg);
        upButton=createButton(this, "id_move_up", "icons/up.png", bg);
        downButton=createButton(this, "id_move_down", "icons/down.png", bg);

        toolBar.add(okButton);
        toolBar.add(cancelButton);

        return(toolBar);
    }

    //***************************************************************************************************

    private JButton createButton(Container parent, String label, String iconFilename, Color bg)
	{
        // The icon is loaded from a relative file path, which is resolved against the process's
        // working directory.
        ImageIcon icon = new ImageIcon(iconFilename);

        JButton button = new JButton(icon);
        button.setToolTipText(translate(label));
        button.setMargin(new Insets(2, 5, 2, 5));
        button.setVerticalTextPosition(JButton.BOTTOM);
        button.setHorizontalTextPosition(JButton.CENTER );

        button.setBorderPainted(false);
        button.setBackground(bg);
        Border empty=BorderFactory.createEmptyBorder(2, 5, 2, 5);
        button.setBorder(empty);

        // The parent is cast to ActionListener, so callers must pass a Container that implements
        // it. Every call here passes this dialog.
        button.addActionListener((ActionListener) parent);
        return(button);
    }


    //***************************************************************************************************

    public void createMenu()
	{
        // The full edit menu. Its items are enabled or disabled by enableMenuItems.
        popup = new JPopupMenu("Task");

        editItem = new JMenuItem(translate("id_edit"), new ImageIcon("icons/edit_small.png"));
        editItem.addActionListener(this);
        popup.add(editItem);

        // Create menu to add user/worker/group
        JMenu addNewMenu = new JMenu(translate("id_add_new_menu"));

        addUserItem = new JMenuItem(translate("id_user"), new ImageIcon("icons/user_small.png"));
        addUserItem.addActionListener(this);
        addNewMenu.add(addUserItem);

        addWorkerItem = new JMenuItem(translate("id_worker"), new ImageIcon("icons/role_small.png"));
        addWorkerItem.addActionListener(this);
        addNewMenu.add(addWorkerItem);

        addGroupItem = new JMenuItem(translate("id_group"), new ImageIcon("icons/users_small.png"));
        addGroupItem.addActionListener(this);
        addNewMenu.add(addGroupItem);

        popup.add(addNewMenu);

        moveUpItem = new JMenuItem(translate("id_move_up"), new ImageIcon("icons/up_small.png"));
        moveUpItem.addActionListener(this);
        popup.add(moveUpItem);

        moveDownItem = new JMenuItem(translate("id_move_down"), new ImageIcon("icons/down_small.png"));
        moveDownItem.addActionListener(this);
        popup.add(moveDownItem);

        copyItem = new JMenuItem(translate("id_copy"));
        copyItem.addActionListener(this);
        popup.add(copyItem);

        pasteItem = new JMenuItem(translate("id_paste"));
        pasteItem.addActionListener(this);
        popup.add(pasteItem);

        moveItem = new JMenuItem(translate("id_move_to"));
        moveItem.addActionListener(this);
        popup.add(moveItem);

        deleteItem = new JMenuItem(translate("id_delete"), new ImageIcon("icons/delete_small.png"));
        deleteItem.addActionListener(this);
        popup.add(deleteItem);

        // Create menu to just select
        popupSimple = new JPopupMenu("User");

        selectItem = new JMenuItem(translate("id_select"));
        selectItem.addActionListener(this);
        popupSimple.add(selectItem);
    }

    //***************************************************************************************************

    public DefaultMutableTreeNode createUnitTree(DefaultMutableTreeNode rootUnitNode)
	{
        // The service returns the whole hierarchy in one response, which the Unit(String)
        // constructor turns into a Unit tree.
        String response = projectClient.client.callService("getUsers");
    	if (!projectClient.responseOk(response))
		{
    		projectClient.errorLog(translate("id_err_service_failed"), response, true, this);
		    // Returns null and leaves the root's user object as it was.
		    return null;
	    }
        rootUnit = new Unit(response);
        // The persistent root node gets the newly parsed root Unit, so searchUnitTreeRec checks
        // that Unit's id first.
        rootUnitNode.setUserObject(rootUnit);

        createUnitTreeRec(rootUnitNode, rootUnit);
        return(rootUnitNode);
    }

    //***************************************************************************************************

    private boolean createUnitTreeRec(DefaultMutableTreeNode parentNode, Unit parentUnit)
	{
        // Builds the tree depth first and keeps the child order of the Unit hierarchy. Each Unit
        // child must be a Unit, or the cast in getChildAt fails.
        for (int i = 0; i < parentUnit.getChildrenVector().size(); i++)
		{
            Unit childUnit = parentUnit.getChildAt(i);

            DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(childUnit);

            parentNode.add(newNode);
            createUnitTreeRec(newNode, childUnit);
        }

        return(true);
    }

    //***************************************************************************************************

    private void deleteNode(DefaultMutableTreeNode node)
	{
        if (node == null) return;

        // A confirmation dialog gates the delete. A negative response returns before any service
        // call.
        MessageDialog messageDialog = new MessageDialog(projectClient, this, true, true, true);

        messageDialog.setTitle(translate("id_delete"));
        messageDialog.setInformationMessage(translate("id_sure_delete_unit"));
        messageDialog.showDialog();

        if (!messageDialog.getResponse())
            return;

        Unit u = (Unit) node.getUserObject();

        // Delete unit and below in database here ......
        String response = projectClient.client.callService("deleteUnit", u.id);
    	if (!projectClient.responseOk(response))
		{
    		projectClient.errorLog(translate("id_err_service_failed"), response, true, this);
		    return;
	    }
    	// The rebuild tries to reselect the deleted unit's id. If that id is no longer in the
    	// tree, no node is selected.
    	updateUnitTree();
    }

    //***************************************************************************************************

    private void enableMenuItems()
	{
        // Both values come from getMenuNode, so they may be the static fallback node when the tree
        // has no selection.
        Unit menuUnit = getMenuUnit();
        DefaultMutableTreeNode menuNode = getMenuNode();
        // Only users, workers and groups can be copied, not the root or other plain units.
        copyItem.setEnabled((menuUnit != null) && (menuUnit.isAUser() || menuUnit.isAWorker() || menuUnit.isAGroup()));

        // Paste and move targets depend on the copied type. A copied Worker may go under a plain
        // unit or another worker, and likewise for User and Group. Only a copied User may be
        // pasted as a reference, and only under a worker or group.
        if ((copiedNode != null) && (menuNode != null))
		{
            Unit copiedUnit = (Unit) copiedNode.getUserObject();
            if (copiedUnit instanceof User)
			{
                moveItem.setEnabled(menuUnit.isAUnit() || menuUnit.isAUser());
                pasteItem.setEnabled(menuUnit.isAUnit() || menuUnit.isAUser());
                pasteRefItem.setEnabled(menuUnit.isAWorker() || menuUnit.isAGroup());
            }
            else if (copiedUnit instanceof Worker)
			{
            	moveItem.setEnabled(menuUnit.isAUnit() || menuUnit.isAWorker());
                pasteItem.setEnabled(menuUnit.isAUnit() || menuUnit.isAWorker());
                 pasteRefItem.setEnabled(false);
            }
            else if (copiedUnit instanceof Group)
			{
            	moveItem.setEnabled(menuUnit.isAUnit() || menuUnit.isAGroup());
                pasteItem.setEnabled(menuUnit.isAUnit() || menuUnit.isAGroup());
                 pasteRefItem.setEnabled(false);
            }
            else
			{
                moveItem.setEnabled(false);
                pasteItem.setEnabled(false);
                pasteRefItem.setEnabled(false);
            }
        }
        else
		{
            moveItem.setEnabled(false);
            pasteItem.setEnabled(false);
            pasteRefItem.setEnabled(false);
        }

        // Adding follows the same nesting rule: for example, a new worker is offered only under a
        // plain unit or a worker.
        addUserItem.setEnabled((menuUnit != null) && (menuUnit.isAUnit() || menuUnit.isAUser()));
        addWorkerItem.setEnabled((menuUnit != null) && (menuUnit.isAUnit() || menuUnit.isAWorker()));
        addGroupItem.setEnabled((menuUnit != null) && (menuUnit.isAUnit() || menuUnit.isAGroup()));

        // Enable menu items according to selection
        editItem.setEnabled((menuNode != rootNode));
        deleteItem.setEnabled((menuNode != rootNode));
        moveUpItem.setEnabled((menuNode != rootNode));
        moveDownItem.setEnabled((menuNode != rootNode));
   }

    //***************************************************************************************************

    private String translate(String id)
	{
        // Translate key string
        return (projectClient.translate(id));
    }

    //***************************************************************************************************

    private Vector getExpandedPaths()
	{
        // Collects the ids of expanded nodes in depth-first order, parents before their children.
        Vector paths = new Vector();
        getExpandedPathsRec(rootNode, paths);
        return paths;
    }

    //***************************************************************************************************

    private void getExpandedPathsRec(DefaultMutableTreeNode node, Vector expandedUnitIdList)
	{
        // The root itself is not tested. Children of a collapsed node are skipped, because only
        // descendants of expanded nodes are visited.
        for (int i = 0; i < node.getChildCount(); i++)
		{
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
            TreeNode tn[] = child.getPath();
            TreePath tp = new TreePath(tn);
            if (unitTree.isExpanded(tp))
			{
                // Ids rather than nodes are stored, because the nodes are thrown away by the
                // rebuild.
                Unit u = (Unit) child.getUserObject();
                expandedUnitIdList.addElement(u.id);
                getExpandedPathsRec(child, expandedUnitIdList);
            }
        }
    }

    //***************************************************************************************************

    private void expandPaths(Vector expandedUnitIdList)
	{
        // Each id is searched from the root, and the first node with that id is expanded.
        // Expanding a path also expands its ancestors.
        for (int i = 0; i < expandedUnitIdList.size(); i++)
		{
            String unitId = (String) expandedUnitIdList.elementAt(i);

            expandTreeNode(unitId);
        }
     }

    //***************************************************************************************************

    public void selectTreeNode(String unitId)
	{
        // Returns the first node in depth-first order whose Unit id equals unitId. With no match,
        // the selection is left unchanged.
        DefaultMutableTreeNode menuNode = searchUnitTreeRec(rootNode, unitId);

        if (menuNode != null)
        {
            TreeNode tn[] = menuNode.getPath();
            TreePath tp = new TreePath(tn);
            if (unitTree != null)
            	unitTree.setSelectionPath(tp);
        }
        // The children were changed directly on DefaultMutableTreeNode objects, without model
        // events, so updateUI makes the JTree drop stale rows and redraw from the rebuilt nodes.
        if (unitTree != null)
    		unitTree.updateUI();
    }

    //***************************************************************************************************

    public void expandTreeNode(String unitId)
	{
        // Same lookup as selectTreeNode, but it expands the found node instead of selecting it.
        DefaultMutableTreeNode menuNode = searchUnitTreeRec(rootNode, unitId);

        if (menuNode != null)
        {
            TreeNode tn[] = menuNode.getPath();
            TreePath tp = new TreePath(tn);
            if (unitTree != null)
        		unitTree.expandPath(tp);
        }
        if (unitTree != null)
		unitTree.updateUI();
    }

    //***************************************************************************************************

    private DefaultMutableTreeNode searchUnitTreeRec(DefaultMutableTreeNode parentNode,
                                                     String unitId)
	{
        // Depth-first, preorder search. The node is checked before its children, so for duplicate
        // ids the first one met wins.
        Unit thisUnit = (Unit) parentNode.getUserObject();
        if (thisUnit.id.equals(unitId))
            return parentNode;

        int nrChildrenToParent = parentNode.getChildCount();

        for (int i = 0; i < nrChildrenToParent; i++)
		{
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) parentNode.getChildAt(i);

            DefaultMutableTreeNode found = searchUnitTreeRec(childNode, unitId);
            if (found != null)
                return found;
        }

        return null;
    }

    //***************************************************************************************************

    private Unit getMenuUnit()
	{
        DefaultMutableTreeNode node = getMenuNode();
        if (node == null)
            return null;
        // The cast holds because every node in the tree carries a Unit.
        return (Unit) node.getUserObject();
    }

    //***************************************************************************************************

    private DefaultMutableTreeNode getMenuNode()
	{
        // Fall back to the last selected node when nothing is selected
        if (unitTree.isSelectionEmpty())
        {
            // With an empty selection, the shared static node from an earlier call is returned,
            // possibly a node from a tree that has since been rebuilt. It is null only if no
            // selection was ever read.
            return lastSelectedNode;
        }

        TreePath selPath = unitTree.getSelectionPath();
        if (selPath == null)
            return null;

        // Each call that sees a selection updates the shared fallback, so later calls with no
        // selection reuse this node.
        lastSelectedNode = (DefaultMutableTreeNode) selPath.getLastPathComponent();
        return lastSelectedNode;
    }

}
