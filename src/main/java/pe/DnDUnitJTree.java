/*
 * A JTree of units (users, groups, workers) supports drag and drop within itself, where the
 * dragged unit's class and the target's kind decide whether a drop is allowed and what it does.
 * valueChanged records the selection; dragGestureRecognized drags it, and testDropTarget checks it
 * against the node under the pointer on each drag-over and on the drop. A user dropped on a worker
 * or group becomes a new UserRef inserted there through the insertUnit service, and every other
 * allowed drop calls the moveUnit service. moveUnit always reloads the tree through
 * updateUserTree, while pasteUserRef reloads it only when the service succeeds.
 */
package pe;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

//
//------------------------- DRAG AND DROP CLASS FOR JTREE ------------------------
//
public class DnDUnitJTree extends JTree implements TreeSelectionListener, DragGestureListener, DropTargetListener, 
                                               DragSourceListener {
  private ProjectClient projectClient = null;
  protected TreePath SelectedTreePath = null;
  protected DefaultMutableTreeNode SelectedNode = null;
  private DragSource dragSource = null;   
  private DragSourceContext dragSourceContext = null; 
  private String moveResponse = "";
  
  
  /**
   * Captured just after the JTree constructor returns; it is restored at drag end and on exit when
   * no drop cursor was recorded.
   */
  Cursor normalCursor = this.getCursor();

  /**
   * Set once, on the first accepted drag-over, from the context's cursor at that moment, and
   * reused by every later dragExit.
   */
  Cursor noDropCursor = null;
  
  Cursor handCursor = null;
  

   { 
    handCursor = new Cursor(Cursor.HAND_CURSOR);
  } 
  
  
  
  public DnDUnitJTree( DefaultMutableTreeNode root, ProjectClient projectClient ){
    super( root );
    this.projectClient = projectClient;
     this.addTreeSelectionListener( this );  
   
    dragSource = new DragSource() {
        // Storing the context lets the listener methods set the cursor, so dragSourceContext stays
        // null until the first drag starts.
        protected DragSourceContext createDragSourceContext(DragGestureEvent dgl,
                                        Cursor dragCursor, Image dragImage,
                                        Point imageOffset, Transferable t, DragSourceListener dsl){
            dragSourceContext = new DragSourceContext(dgl, dragCursor,
                                        dragImage, imageOffset, t, dsl) {
                protected void updateCurrentCursor(int dropOp, int targetAct, int status){
                     // On ne met pas à jour le curseur automatiquement
                }                 
            }; 
            return dragSourceContext;
        }
    };
    
    if (dragSource != null)   {
       // Copy ou move
       DragGestureRecognizer dgr = dragSource.createDefaultDragGestureRecognizer(
          this,                           //Component
          DnDConstants.ACTION_COPY_OR_MOVE, //specifies valid actions
          this                            //DragGestureListener
        );      
        dgr.setSourceActions(dgr.getSourceActions() & ~4);
     }
     
     // The tree is its own drop target, so drags started here come back through drop and dragOver.
     new DropTarget(this, this);
   }
   


   public DefaultMutableTreeNode getSelectedNode(){
     return SelectedNode; 
   }

 
   // Drag Gesture Handler
   public void dragGestureRecognized(DragGestureEvent e){  
     // The drag uses the selection, not the row under the gesture; the user object must implement
     // Transferable or the cast throws ClassCastException.
     DefaultMutableTreeNode dragNode = getSelectedNode();
     if (dragNode != null) {
        Transferable transferable = (Transferable)dragNode.getUserObject();
        Cursor cursor = DragSource.DefaultCopyNoDrop;
        int action = e.getDragAction();
        if (action == DnDConstants.ACTION_MOVE) {
              cursor = DragSource.DefaultMoveNoDrop;
         }
        dragSource.startDrag( e, cursor,transferable, this);
     } 
   }

  // Drag Source Listener
    public void dragDropEnd(DragSourceDropEvent dsde){
       dragSourceContext.setCursor(normalCursor);
    }
     
    public void dragEnter(DragSourceDragEvent dsde) {  
    }
     
    public void dragOver(DragSourceDragEvent dsde) {
        dragSourceContext.setCursor(handCursor);
    }
     
    public void dropActionChanged(DragSourceDragEvent dsde) {    
    }
     
    public void dragExit(DragSourceEvent dsde) {
         if( noDropCursor != null ){
            dragSourceContext.setCursor(noDropCursor);
         }
         else{
            dragSourceContext.setCursor(normalCursor);
         }
    }

  // Drop Target Listener
  public void drop (DropTargetDropEvent e){
    Point loc = e.getLocation();
    // A null path means the point is off every row, and testDropTarget rejects it.
    TreePath destinationPath = getPathForLocation(loc.x, loc.y);

    if (!testDropTarget(destinationPath, SelectedTreePath)){
     e.rejectDrop();
     return;
    }

    DefaultMutableTreeNode newParent = (DefaultMutableTreeNode)destinationPath.getLastPathComponent();
    // The drop is accepted before any server call, and dropComplete(true) follows whatever the
    // service replies.
    e.acceptDrop(e.getDropAction());
	// Both casts assume each node holds a Unit; the selected node is non-null here because
	// testDropTarget refused a null SelectedTreePath.
	Unit copiedUnit = (Unit)getSelectedNode().getUserObject();
	Unit toUnit = (Unit)newParent.getUserObject();

	// This mirrors testDropTarget: a User over a worker or group is pasted as a reference and the
	// dragged user is not moved, while a User over a user or unit node, and any group or worker,
	// goes to moveUnit.
	if( copiedUnit instanceof User && ( toUnit.isAWorker() || toUnit.isAGroup() ) ){
    	pasteUserRef( getSelectedNode(), newParent );
	}
	else{
	    moveUnit( getSelectedNode(), newParent );
    }
    e.dropComplete(true);
  }

  // Drop Target Listener
  public void dragEnter(DropTargetDragEvent e) {
  }

  // Drop Target Listener
  public void dragExit(DropTargetEvent e) {
  }

  
  
  // Drop Target Listener
  public void dragOver(DropTargetDragEvent e) {
    Point cursorLocationBis = e.getLocation();
    TreePath destinationPath = getPathForLocation(cursorLocationBis.x, cursorLocationBis.y);
    if (testDropTarget(destinationPath, SelectedTreePath)){
      e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
      // Records the cursor once, at the first valid position that has a live drag context.
      if( noDropCursor == null && dragSourceContext != null ){
         noDropCursor = dragSourceContext.getCursor();
      }
    }
    else{
     e.rejectDrag();
    }      
  }


  // Drop Target Listener
  public void dropActionChanged( DropTargetDragEvent e ){
  }
  
  
// Traitement pour le tree
  public void valueChanged(TreeSelectionEvent evt){
    // Uses the lead path, so with several rows selected only that node is dragged; a cleared
    // selection nulls both fields.
    SelectedTreePath = evt.getNewLeadSelectionPath();
    if (SelectedTreePath == null) {
     SelectedNode = null;
     return;
    }

    SelectedNode = (DefaultMutableTreeNode)SelectedTreePath.getLastPathComponent();
  }


  // Est ce que le noeud destination est valide
   private boolean testDropTarget(TreePath destination, TreePath dropper){
     //Test if destination is a node.
     if (destination == null) return false;
     DefaultMutableTreeNode node = (DefaultMutableTreeNode) destination.getLastPathComponent();
     if (node.getAllowsChildren() == false) return false;
     if (destination.equals(dropper)) return false;
     // Returns before dropper is dereferenced below.
     if (dropper == null) return false;
     // isDescendant is true for the path itself and anything under it, so dragging A/B onto A/B/C
     // is refused.
     if (dropper.isDescendant(destination))  return false;
 	 DefaultMutableTreeNode copiedNode = (DefaultMutableTreeNode) dropper.getLastPathComponent();
	 // The remaining rules pair the dragged object's class with the target's isA flags; a dragged
	 // unit of none of the listed classes is always refused.
	 Unit copiedUnit = (Unit)copiedNode.getUserObject();

     // Un membre de la branche Users peut aller dans un Group ou, sous forme de référence,
     // dans un Worker
     if( copiedUnit instanceof User ){
        // Example: a User over a Group passes here and is pasted as a reference, while over a user
        // or unit node it passes at the next test and is moved.
        Unit toUnit = (Unit)node.getUserObject();
        if( toUnit.isAWorker() || toUnit.isAGroup() ){
           return true;
        }
        // On peut déplacer les utilisateurs dans Users
		if( toUnit.isAUser() || toUnit.isAUnit() ){
		   return true;
		}
     }
   
     // Groups go only under groups or unit nodes, and workers only under workers or unit nodes;
     // everything else reaches the final false.
     if( copiedUnit instanceof Group ){
        Unit toUnit = (Unit)node.getUserObject();
        if( toUnit.isAGroup() || toUnit.isAUnit() ){
           return true;
        }
     }
   
     if( copiedUnit instanceof Worker ){
        Unit toUnit = (Unit)node.getUserObject();
        if( toUnit.isAWorker() || toUnit.isAUnit() ){
           return true;
        }
     }
   
     return false;
   }
   

   
   // Déplace l'unité sous le nouveau parent.
   private void moveUnit(DefaultMutableTreeNode fromNode, DefaultMutableTreeNode toNode){
		if( fromNode == null || toNode == null ){
			return;
		}
		Unit fromUnit = (Unit)fromNode.getUserObject();
		Unit toUnit = (Unit)toNode.getUserObject();
		if( fromUnit == null || toUnit == null ){
			return;	    	
		}
		String response = projectClient.client.callService( "moveUnit", fromUnit.id, toUnit.id );
		if( projectClient.responseOk( response ) == false ){
			SwingUtilities.invokeLater(new Runnable() {
				public void run(){
				}
		    });
		}
		// The tree is reloaded whether or not the service reported success.
		projectClient.updateUserTree();
   }
   
   
   // Colle une référence vers l'utilisateur sous l'unité destination
   private void pasteUserRef(DefaultMutableTreeNode fromNode, DefaultMutableTreeNode toNode){
		if( fromNode == null || toNode == null ){
			return;
		}

		Unit fromUnit = (Unit)fromNode.getUserObject();
		Unit toUnit = (Unit)toNode.getUserObject();
		if( fromUnit == null || toUnit == null ){
			return;
		}

		// Only users become references; for any other unit the method does nothing.
		if( fromUnit instanceof User ){
			// The reference carries the user's id and name and is sent as XML to be inserted under
			// the target unit; no undo entry is recorded.
			UserRef newUserRef = new UserRef();
			newUserRef.userId = fromUnit.id;
			newUserRef.name = fromUnit.name;			
			String response = projectClient.client.callService( "insertUnit", toUnit.id, newUserRef.toXMLString() );
			if( projectClient.responseOk( response ) == false ){
				// On failure the tree is not refreshed and nothing is reported.
				return;
			}
			projectClient.updateUserTree();
		}
   }
   
   
   

}
