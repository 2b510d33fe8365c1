/*
 * Shows the unit tree fetched from the server in a Swing JTree and lets the user edit, add, copy,
 * paste, move, reorder and delete units through a popup menu, a toolbar and the Enter and Delete
 * keys. Every change goes to pc.client.callService, and on success the whole tree is rebuilt by
 * updateUnitTree. updateUnitTree records which unit ids are expanded, discards the root's
 * children, rebuilds them from the "getUsers" response, re-expands those ids and selects a unit
 * id. The node that commands act on comes from getMenuNode: the current selection, or the static
 * lastSelectedNode when nothing is selected.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 Handles a tree of Units. */
public class UserPanel extends JPanel
	implements MouseListener, ActionListener
{
	/**
	 * Supplies the service client, translation, error logging and report reloading used by every
	 * command.
	 */
	private ProjectClient		pc;
	
	private JTree						unitTree;
	private Unit						rootUnit;
	private DefaultMutableTreeNode	rootNode;
	/**
	 * Node chosen with Copy; only its Unit is read later, so it stays usable after rebuilds detach
	 * the node from the tree.
	 */
	private DefaultMutableTreeNode	copiedNode;
	/**
	 * Set by the Ok and select commands and cleared by Cancel, each of which also hides the panel.
	 */
	private DefaultMutableTreeNode	selectedNode;
	/**
	 * Kept so the deferred popup display can read the coordinates of the triggering click.
	 */
	private MouseEvent				lastMouseEvent;
	/**
	 * Static, so it is shared by every UserPanel; getMenuNode falls back to it whenever the tree
	 * has no selection.
	 */
	private static DefaultMutableTreeNode	lastSelectedNode=null;
	
	private JPopupMenu				popup;
	private JMenuItem					editItem;
	private JMenuItem					addUserItem;
	private JMenuItem					addWorkerItem;
	private JMenuItem					addGroupItem;
	private JMenuItem					moveUpItem;
	private JMenuItem					moveDownItem;
	private JMenuItem					copyItem;
	private JMenuItem					pasteItem;
	private JMenuItem					deleteItem;
	private JMenuItem					pasteRefItem;
	private JMenuItem					moveItem;

	private JPopupMenu				popupSimple;
	private JMenuItem					selectItem;
	
	public UserPanel(ProjectClient pc)
	{
		this.pc = pc;
		createMenu();
		createGUI();
		setVisible(true);
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		// A double click edits the selected or last remembered unit; setToggleClickCount(0) keeps
		// the double click from also expanding or collapsing the node.
		if (e.getClickCount()==2)
		{
			editUnit(getMenuUnit());
		}
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		// Swing reports the popup trigger on press on some platforms and on release on others, so
		// mouseReleased repeats this logic.
		if (e.isPopupTrigger())
		{
			TreePath selPath = unitTree.getPathForLocation(e.getX(), e.getY());
			// A right click on empty space opens no popup and leaves the selection unchanged.
			if (selPath == null)
				return;
			// Selecting the row under the mouse first makes getMenuNode, and so enableMenuItems
			// and the chosen command, act on the clicked unit.
			unitTree.setSelectionPath(selPath);
			enableMenuItems();
			lastMouseEvent = e;
			// The popup is shown after the current event has been handled; the coordinates are
			// read from lastMouseEvent at that time.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run()
				{
					popup.show(unitTree, lastMouseEvent.getX(), lastMouseEvent.getY());
				}
			});
		}
	}
	
	@Override
	public void mouseReleased(MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			TreePath selPath = unitTree.getPathForLocation(e.getX(), e.getY());
			if (selPath == null)
				return;
			unitTree.setSelectionPath(selPath);
			enableMenuItems();
			lastMouseEvent = e;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run()
				{
					popup.show(unitTree, lastMouseEvent.getX(), lastMouseEvent.getY());
				}
			});
		}
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{ }

	@Override
	public void mouseExited(MouseEvent e)
	{ }
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		Object src = e.getSource();

		// The checks are separate ifs, not an else chain; each matches either a menu item or
		// toolbar button by source, or an action command such as those registered for the Enter
		// and Delete keys, whose source is the tree.
		if (src == okButton || "Ok".equals(actionCommand))
		{
			selectedNode = getMenuNode();
			setVisible(false);
		}
		if (src == cancelButton || "Cancel".equals(actionCommand))
		{
			selectedNode = null;
			setVisible(false);
		}
		if (src == editItem || src==editButton || "Edit".equals(actionCommand))
		{
			editUnit(getMenuUnit());
		}
		
		if (src == addUserItem)
		{
			insertUser(getMenuUnit());
			// Report tables are reloaded after every add command, even when the dialog was
			// cancelled or nothing was selected.
			pc.loadReportTables();
		}
		if (src == addGroupItem)
		{
			insertGroup(getMenuUnit());
			pc.loadReportTables();
		}
		if (src == addWorkerItem)
		{
			insertWorker(getMenuUnit());
			pc.loadReportTables();
		}
		
		if (src == moveUpItem || src==upButton)
		{
			Unit menuUnit = getMenuUnit();
			if (menuUnit!=null)
			{
				// The tree is rebuilt even when the service fails, after the failure is logged.
				String response = pc.client.callService("moveUnitUp", menuUnit.id);
				if (!pc.responseOk(response))
					pc.errorLog(translate("id_err_service_failed"), response);
				updateUnitTree();
			}
		}
		if (src == moveDownItem || src==downButton)
		{
			Unit menuUnit = getMenuUnit();
			if (menuUnit!=null)
			{
				String response = pc.client.callService("moveUnitDown", menuUnit.id);
				if (!pc.responseOk(response))
					pc.errorLog(translate("id_err_service_failed"), response);
				updateUnitTree();
			}
		}
		
		if (src == copyItem)
		{
			// Copy only remembers the node; the server is not called until Paste, Paste reference
			// or Move.
			copiedNode = getMenuNode();
		}
		if (src == pasteItem)
		{
			DefaultMutableTreeNode menuNode = getMenuNode();
			// Paste, Paste reference and Move all need an earlier Copy and a current node, which
			// becomes the new parent.
			if (copiedNode!=null && menuNode!=null)
			{
				Unit copiedUnit = (Unit)copiedNode.getUserObject();
				pasteUnit(getMenuUnit(), copiedUnit);
			}
		}
		if (src == pasteRefItem)
		{
			DefaultMutableTreeNode menuNode = getMenuNode();
			if (copiedNode!=null && menuNode!=null)
			{
				Unit copiedUnit = (Unit)copiedNode.getUserObject();
				pasteUserRef(getMenuUnit(), copiedUnit);
			}
		}
		if (src == moveItem)
		{
			DefaultMutableTreeNode menuNode = getMenuNode();
			if (copiedNode!=null && menuNode!=null)
			{
				Unit copiedUnit = (Unit)copiedNode.getUserObject();
				moveUnit(getMenuUnit(), copiedUnit);
			}
		}
		
		if (src == deleteItem || src==deleteButton || "Delete".equals(actionCommand))
		{
			DefaultMutableTreeNode menuNode = getMenuNode();
			// deleteNode asks for confirmation before calling the service.
			if (menuNode!=null)
				deleteNode(menuNode);
		}

		if (src == selectItem)
		{
			selectedNode = getMenuNode();
			setVisible(false);
		}
		
		if (src == updateButton)
		{
			updateUnitTree();
		}
	}

	/**
	 * The dialog edits a copy made by the copy constructor, so a cancelled dialog leaves the
	 * tree's Unit untouched. A unit that is not a User, Worker or Group, such as the root, leaves
	 * closedOk false and nothing happens.
	 */
	private void editUnit(Unit unit)
	{
		boolean closedOk = false;
		Unit newUnit = null;
		if (unit instanceof User)
		{
			newUnit = new User((User)unit);
			UserDialog dlg = new UserDialog(pc, (User)newUnit, false);
			dlg.showDialog();
			closedOk = dlg.closedOk();
		}
		if (unit instanceof Worker)
		{
			newUnit = new Worker((Worker)unit);
			WorkerDialog dlg = new WorkerDialog(pc, (Worker)newUnit, false);
			dlg.showDialog();
			closedOk = dlg.closedOk();
		}
		if (unit instanceof Group)
		{
			newUnit = new Group((Group)unit);
			GroupDialog dlg = new GroupDialog(pc, (Group)newUnit, false);
			dlg.showDialog();
			closedOk = dlg.closedOk();
		}
		if (closedOk)
		{
			unit = newUnit;
			// Sends the whole edited unit as XML; on failure the error is logged and the tree is
			// not rebuilt.
			String response = pc.client.callService("updateUnit", unit.toXMLString());
			if (!pc.responseOk(response))
			{
				pc.errorLog(translate("id_err_service_failed"), response);
				return;
			}
			updateUnitTree();
		}
	}
	
	/**
	 * Does nothing without a parent; otherwise the new User is filled in by the dialog and
	 * inserted under the parent's id.
	 */
	private void insertUser(Unit parent)
	{
		if (parent!=null)
		{
			User newUser = new User();
			UserDialog dlg = new UserDialog(pc, newUser, true);
			dlg.showDialog();
			if (dlg.closedOk())
			{
				String response = pc.client.callService("insertUnit", parent.id, newUser.toXMLString());
				if (!pc.responseOk(response))
				{
					pc.errorLog(translate("id_err_service_failed"), response);
					return;
				}
				// Rebuilds and then selects the node whose id matches the new object's id.
				updateUnitTree(newUser.id);
			}
		}
	}
	
	private void insertWorker(Unit parent)
	{
		if (parent!=null)
		{
			Worker newWorker = new Worker();
			WorkerDialog dlg = new WorkerDialog(pc, newWorker, true);
			dlg.showDialog();
			if (dlg.closedOk())
			{
				String response = pc.client.callService("insertUnit", parent.id, newWorker.toXMLString());
				if (!pc.responseOk(response))
				{
					pc.errorLog(translate("id_err_service_failed"), response);
					return;
				}
				updateUnitTree(newWorker.id);
			}
		}
	}
	
	private void insertGroup(Unit parent)
	{
		if (parent!=null)
		{
			Group newGroup = new Group();
			GroupDialog dlg = new GroupDialog(pc, newGroup, true);
			dlg.showDialog();
			if (dlg.closedOk())
			{
				String response = pc.client.callService("insertUnit", parent.id, newGroup.toXMLString());
				if (!pc.responseOk(response))
				{
					pc.errorLog(translate("id_err_service_failed"), response);
					return;
				}
				updateUnitTree(newGroup.id);
			}
		}
	}
	
	private void pasteUserRef(Unit parent, Unit copy)
	{
		// A reference can only be made to a User; it carries that user's id and name and is
		// inserted under the parent as a new unit.
		if (parent!=null && copy instanceof User)
		{
			UserRef newUserRef = new UserRef();
			newUserRef.userId = copy.id;
			newUserRef.name = copy.name;
			
			String response = pc.client.callService("insertUnit", parent.id, newUserRef.toXMLString());
			if (!pc.responseOk(response))
			{
				pc.errorLog(translate("id_err_service_failed"), response);
				return;
			}
			updateUnitTree(newUserRef.id);
		}
	}
	
	/**
	 * Builds a fresh object of the copied unit's type and gives it a new GUID so the pasted unit
	 * does not share the source's id. Any other type returns without a service call.
	 */
	private void pasteUnit(Unit parent, Unit copy)
	{
		Unit newUnit = null;
		if (parent!=null)
		{
			if (copy instanceof User)
				newUnit = new User();
			else if (copy instanceof Worker)
				newUnit = new Worker();
			else if (copy instanceof Group)
				newUnit = new Group();
			else return;
			newUnit.assign(copy);
			newUnit.id = PEUtil.createGUID();
			String response = pc.client.callService("insertUnit", parent.id, newUnit.toXMLString());
			if (!pc.responseOk(response))
			{
				pc.errorLog(translate("id_err_service_failed"), response);
				return;
			}
			updateUnitTree(newUnit.id);
		}
	}
	
	private void moveUnit(Unit parent, Unit move)
	{
		if (parent!=null)
		{
			// The server moves the unit under the new parent, and the rebuilt tree then selects
			// the moved unit by its unchanged id.
			String response = pc.client.callService("moveUnit", move.id, parent.id);
			if (!pc.responseOk(response))
			{
				pc.errorLog(translate("id_err_service_failed"), response);
				return;
			}
			updateUnitTree(move.id);
		}
	}

	private void createGUI()
	{
		setLayout(new BorderLayout());
		JToolBar tb = createToolBar(Color.white);
		JPanel unitTreePanel = createUnitTreePanel(Color.white);
		add(tb, BorderLayout.NORTH);
		add(unitTreePanel, BorderLayout.CENTER);

		// The true argument binds these keys on release.
		KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true);
		// Enter and Delete arrive in actionPerformed under the "Edit" and "Delete" command
		// strings.
		unitTree.registerKeyboardAction(this, "Edit", enter, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		KeyStroke delete = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true);
		unitTree.registerKeyboardAction(this, "Delete", delete, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
}

	private JPanel createUnitTreePanel(Color bg)
	{
		JPanel unitTreePanel = new JPanel(new BorderLayout());
		try
		{
			// A placeholder root Unit; createUnitTree replaces the root node's user object with
			// the decoded server root.
			rootUnit = new Unit();
			rootNode = new DefaultMutableTreeNode(rootUnit);
			unitTree = new DnDUnitJTree(rootNode, pc);
			unitTree.setShowsRootHandles(false);
			
			JScrollPane unitTreeScrollPane = new JScrollPane(unitTree);
			unitTreePanel.add(unitTreeScrollPane, BorderLayout.CENTER);
			unitTreeScrollPane.setSize(1,2);
			unitTree.addMouseListener(this);
			// A toggle count of 0 turns off expand and collapse on click, leaving double click to
			// mouseClicked.
			unitTree.setToggleClickCount(0);
			unitTree.setRootVisible(true);

			TreeSelectionModel sm = unitTree.getSelectionModel();
			sm.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			UnitTreeCellRenderer renderer = new UnitTreeCellRenderer();		
			unitTree.setCellRenderer(renderer);

			// Runs before any selection exists, so the selected id is "-1" unless lastSelectedNode
			// already holds a node.
			updateUnitTree();
			// the root was a leaf when the tree was built: open it
			unitTree.expandRow(0);
		} catch (Exception ex)
		{
			// Any exception while building the tree is logged, and the panel is returned without
			// the tree.
			pc.errorLog(translate("id_err_service_failed"), ex.toString());
		}
		return unitTreePanel;
	}

	public void updateUnitTree()
	{
		// "-1" is used when no node is known, so after the rebuild no node is selected unless one
		// has that id.
		String id = "-1";
		Unit menuUnit = getMenuUnit();
		if (menuUnit!=null)
			id = menuUnit.id;
		updateUnitTree(id);
	}

	private void updateUnitTree(String id)
	{
		// Expanded ids must be taken before the children are removed, and they are re-applied by
		// id because the rebuild creates new node objects.
		Vector expandedUnitIdList= getExpandedPaths();
		rootNode.removeAllChildren();
		// If the getUsers call fails, the root is left with no children.
		createUnitTree(rootNode);
		expandPaths(expandedUnitIdList);
		selectTreeNode(id);
	}

	private JToolBar createToolBar(Color bg)
	{
		JToolBar toolBar = new JToolBar();
		toolBar.setBackground(bg);
		updateButton = createButton(this, "id_update", "icons/update_small.png", bg);
		editButton = createButton(this, "id_edit", "icons/edit_small.png", bg);
		upButton = createButton(this, "id_move_up", "icons/up_small.png", bg);
		downButton = createButton(this, "id_move_down", "icons/down_small.png", bg);
		deleteButton = createButton(this, "id_delete", "icons/delete_small.png", bg);

		toolBar.add(updateButton);
		toolBar.add(editButton);
		toolBar.add(upButton);
		toolBar.add(downButton);
		toolBar.add(deleteButton);
		return toolBar;
	}

	private JButton updateButton;
	private JButton okButton;
	private JButton cancelButton;
	private JButton editButton;
	private JButton upButton;
	private JButton downButton;
	private JButton deleteButton;

	private JButton createButton(Container parent, String label, String iconFilename, Color bg)
	{
		// The icon path is read relative to the working directory.
		ImageIcon icon = new ImageIcon(iconFilename);
		JButton button = new JButton(icon);
		button.setToolTipText(translate(label));
		button.setMargin(new Insets(2,5,2,5)); // top, left, bottom, right
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setBorderPainted(false);
		button.setBackground(bg);
		Border empty= BorderFactory.createEmptyBorder(2,5,2,5);
		button.setBorder(empty);
		// parent must implement ActionListener; every call here passes this panel.
		button.addActionListener((ActionListener)parent);
		return button;
	}
	
	public void createMenu()
	{
		popup = new JPopupMenu("User");
		editItem = new JMenuItem(translate("id_edit"), new ImageIcon("icons/edit_small.png"));
		editItem.addActionListener(this);
		popup.add(editItem);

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
		pasteRefItem = new JMenuItem(translate("id_paste_reference"));
		pasteRefItem.addActionListener(this);
		popup.add(pasteRefItem);
		moveItem = new JMenuItem(translate("id_move_to"));
		moveItem.addActionListener(this);
		popup.add(moveItem);

		deleteItem = new JMenuItem(translate("id_delete"), new ImageIcon("icons/delete_small.png"));
		deleteItem.addActionListener(this);
		popup.add(deleteItem);

		// A second popup with only a select command, which stores the node in selectedNode and
		// hides the panel.
		popupSimple = new JPopupMenu("User");
		selectItem = new JMenuItem(translate("id_select"));
		selectItem.addActionListener(this);
		popupSimple.add(selectItem);
	}

	/**
	 Creates the Unit-tree for the user panel. */
	public DefaultMutableTreeNode createUnitTree(DefaultMutableTreeNode rootUnitNode)
	{
		// The "getUsers" response is decoded into a new root Unit, whose nested children become
		// the tree nodes.
		String response = pc.client.callService("getUsers");
		if (!pc.responseOk(response))
		{
			pc.errorLog(translate("id_err_service_failed"), response);
			return null;
		}
		rootUnit = new Unit(response);
		// Change old userobject to new decoded one
		rootUnitNode.setUserObject(rootUnit);
		
		createUnitTreeRec(rootUnitNode, rootUnit);
		return rootUnitNode;
	}

	/**
	 Creates the Unit-tree for the user panel, recursive in children. */
	private boolean createUnitTreeRec(DefaultMutableTreeNode parentNode, Unit parentUnit)
	{
		// Depth-first: each child's whole subtree is built before the next sibling, mirroring the
		// Unit children in order; the result is always true.
		for (int i=0; i<parentUnit.getChildrenVector().size(); i++)
		{
			Unit childUnit = parentUnit.getChildAt(i);
			DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(childUnit);
			parentNode.add(newNode);
			
			createUnitTreeRec(newNode, childUnit);
		}
		return true;
	}

	private void deleteNode(DefaultMutableTreeNode node)
	{
		if (node==null)
			return;
		
		// Deletion only proceeds when the confirmation dialog returns a positive response.
		MessageDialog messageDialog = new MessageDialog(pc, pc, true, true, true);
		messageDialog.setTitle(translate("id_delete"));
		messageDialog.setInformationMessage(translate("id_sure_delete_unit"));
		messageDialog.showDialog();
		if (!messageDialog.getResponse())
			return;

		Unit u = (Unit)node.getUserObject();
		// Only the unit's id is sent; after the rebuild that id is gone, so no node matches it for
		// selection.
		String response = pc.client.callService("deleteUnit", u.id);
		if (!pc.responseOk(response))
		{
			pc.errorLog(translate("id_err_service_failed"), response);
			return;
		}
		updateUnitTree();
	}

	private void enableMenuItems()
	{
		Unit menuUnit = getMenuUnit();
		DefaultMutableTreeNode menuNode = getMenuNode();
		// Only a User, Worker or Group can be copied, not a unit that answers none of these.
		copyItem.setEnabled(menuUnit!=null && (menuUnit.isAUser() || menuUnit.isAWorker() || menuUnit.isAGroup()));
		if (copiedNode!=null && menuNode!=null)
		{
			Unit copiedUnit = (Unit)copiedNode.getUserObject();
			// Paste and Move accept a target whose isAUnit() is true or that has the copied unit's
			// kind. A copied User can also be pasted as a reference into a Worker or Group. For
			// example, a copied Worker right-clicked onto a Group enables neither Paste nor Move
			// unless that group also answers isAUnit().
			if (copiedUnit instanceof User)
			{
				moveItem.setEnabled(menuUnit.isAUnit() || menuUnit.isAUser());
				pasteItem.setEnabled(menuUnit.isAUnit() || menuUnit.isAUser());
				pasteRefItem.setEnabled(menuUnit.isAWorker() || menuUnit.isAGroup());
			} else if (copiedUnit instanceof Worker)
			{
				moveItem.setEnabled(menuUnit.isAUnit() || menuUnit.isAWorker());
				pasteItem.setEnabled(menuUnit.isAUnit() || menuUnit.isAWorker());
				pasteRefItem.setEnabled(false);
			} else if (copiedUnit instanceof Group)
			{
				moveItem.setEnabled(menuUnit.isAUnit() || menuUnit.isAGroup());
				pasteItem.setEnabled(menuUnit.isAUnit() || menuUnit.isAGroup());
				pasteRefItem.setEnabled(false);
			} else
			{
				moveItem.setEnabled(false);
				pasteItem.setEnabled(false);
				pasteRefItem.setEnabled(false);
			}
		} else
		{
			moveItem.setEnabled(false);
			pasteItem.setEnabled(false);
			pasteRefItem.setEnabled(false);
		}

		// New users, workers and groups go only under a unit whose isAUnit() is true or that has
		// the same kind.
		addUserItem.setEnabled(menuUnit!=null && (menuUnit.isAUnit() || menuUnit.isAUser()));
		addWorkerItem.setEnabled(menuUnit!=null && (menuUnit.isAUnit() || menuUnit.isAWorker()));
		addGroupItem.setEnabled(menuUnit!=null && (menuUnit.isAUnit() || menuUnit.isAGroup()));

		// The root node cannot be edited, deleted or reordered.
		editItem.setEnabled(menuNode!=rootNode);
		deleteItem.setEnabled(menuNode!=rootNode);
		moveUpItem.setEnabled(menuNode!=rootNode);
		moveDownItem.setEnabled(menuNode!=rootNode);
	}

	private String translate(String id)
	{
		return pc.translate(id);
	}
	
	private Vector getExpandedPaths()
	{
		Vector paths = new Vector();
		// Starts with the root's children, so the root's own id is never listed.
		getExpandedPathsRec(rootNode, paths);
		return paths;
	}
	
	private void getExpandedPathsRec(DefaultMutableTreeNode node, Vector expandedUnitIdList)
	{
		for (int i=0; i<node.getChildCount(); i++)
		{
			DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(i);
			TreeNode tn[] = child.getPath();
			TreePath tp = new TreePath(tn);
			// Only expanded nodes are descended into, so an expanded node under a collapsed parent
			// is not recorded; ids come out parent before child.
			if (unitTree.isExpanded(tp))
			{
				Unit u = (Unit)child.getUserObject();
				expandedUnitIdList.addElement(u.id);
				getExpandedPathsRec(child, expandedUnitIdList);
			}
		}
	}
	
	private void expandPaths(Vector expandedUnitIdList)
	{
		for (int i=0; i<expandedUnitIdList.size(); i++)
		{
			String unitId = (String)expandedUnitIdList.elementAt(i);
			expandTreeNode(unitId);
		}
	}

	public void selectTreeNode(String unitId)
	{
		// Matches on unit id, because the rebuild replaces the node objects; no match leaves the
		// selection as it is.
		DefaultMutableTreeNode menuNode = searchUnitTreeRec(rootNode, unitId);
		if (menuNode!=null)
		{
			TreeNode tn[] = menuNode.getPath();
			TreePath tp = new TreePath(tn);
			if (unitTree!=null)
				unitTree.setSelectionPath(tp);
		}
		// The tree's children are changed directly on the nodes without model events, so updateUI
		// makes the tree redraw the rebuilt structure.
		if (unitTree!=null)
			unitTree.updateUI();
	}

	public void expandTreeNode(String unitId)
	{
		DefaultMutableTreeNode menuNode = searchUnitTreeRec(rootNode, unitId);
		if (menuNode!=null)
		{
			TreeNode tn[] = menuNode.getPath();
			TreePath tp = new TreePath(tn);
			if (unitTree!=null)
				unitTree.expandPath(tp);
		}
		if (unitTree!=null)
			unitTree.updateUI();
	}

	private DefaultMutableTreeNode searchUnitTreeRec(DefaultMutableTreeNode parentNode, String unitId)
	{
		Unit thisUnit = (Unit)parentNode.getUserObject();
		// Pre-order depth-first search that returns the first node whose unit id equals unitId, or
		// null.
		if (thisUnit.id.equals(unitId))
			return parentNode;
		// Else recurse on children:
		int nrChildrenToParent = parentNode.getChildCount();
		for (int i=0; i<nrChildrenToParent; i++)
		{
			DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)parentNode.getChildAt(i);
			DefaultMutableTreeNode found = searchUnitTreeRec(childNode, unitId);
			if (found!=null)
				return found;
		}
		return null;
	}
	
	private Unit getMenuUnit()
	{
		DefaultMutableTreeNode node = getMenuNode();
		if (node==null)
			return null;
		return (Unit)node.getUserObject();
	}

	private DefaultMutableTreeNode getMenuNode()
	{
		// With an empty selection the static lastSelectedNode is returned, so commands can act on
		// a node chosen earlier.
		if (unitTree.isSelectionEmpty())
			return lastSelectedNode;
		TreePath selPath = unitTree.getSelectionPath();
		if (selPath == null)
			return null;
		// Every non-empty selection read here updates the shared lastSelectedNode.
		lastSelectedNode = (DefaultMutableTreeNode)selPath.getLastPathComponent();
		return lastSelectedNode;
	}
}
