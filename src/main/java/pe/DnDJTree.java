/*
 * A JTree whose node objects are tasks can be rearranged by dragging one node onto another. A drop
 * asks the server to move the dragged task under the target, records an undo entry and reloads the
 * tree. valueChanged keeps the current selection in SelectedTreePath and SelectedNode, and both
 * the drag start and the drop check read that selection rather than the node under the pointer.
 * The custom DragSource keeps the context it creates in dragSourceContext so the source-listener
 * methods can set the cursor themselves, because the context's own cursor updates are disabled.
 * testDropTarget decides both the drag-over feedback and whether the final drop is allowed.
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
public class DnDJTree extends JTree implements TreeSelectionListener, DragGestureListener, DropTargetListener, 
                                               DragSourceListener {
  private ProjectClient projectClient = null;
  protected TreePath SelectedTreePath = null;
  protected DefaultMutableTreeNode SelectedNode = null;
  private DragSource dragSource = null;   
  private DragSourceContext dragSourceContext = null; 
  /**
   * Holds the last moveTask reply; the error runnable reads it from this field later, on the event
   * thread.
   */
  private String moveResponse = "";
  
  
  /**
   * Captured when field initializers run, just after the JTree constructor returns; it is restored
   * at drag end and on exit when no drop cursor was recorded.
   */
  Cursor normalCursor = this.getCursor();

  /**
   * Stays null until the first accepted drag-over, then keeps the cursor the context had at that
   * moment for every later dragExit; it is never reset.
   */
  Cursor noDropCursor = null;
  
  Cursor handCursor = null;
  

   { 
    handCursor = new Cursor(Cursor.HAND_CURSOR);
  } 
  
  
  
  public DnDJTree( DefaultMutableTreeNode root, ProjectClient projectClient ){
    super( root );
    this.projectClient = projectClient;
     this.addTreeSelectionListener( this );  
   
    dragSource = new DragSource() {
        // startDrag calls this, and storing the context in a field is what lets the listener
        // methods set the cursor, so dragSourceContext is null until the first drag starts.
        protected DragSourceContext createDragSourceContext(DragGestureEvent dgl,
                                        Cursor dragCursor, Image dragImage,
                                        Point imageOffset, Transferable t, DragSourceListener dsl){
            dragSourceContext = new DragSourceContext(dgl, dragCursor,
                                        dragImage, imageOffset, t, dsl) {
                // Only dragOver, dragExit and dragDropEnd in this class change the cursor, since
                // AWT's per-event update does nothing here.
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
     
     // The tree is its own drop target, so drags started here land back on it through drop and
     // dragOver.
     new DropTarget(this, this);
   }
   


   public DefaultMutableTreeNode getSelectedNode(){
     return SelectedNode; 
   }

 
   // Drag Gesture Handler
   public void dragGestureRecognized(DragGestureEvent e){  
     // Drags the selected node, not necessarily the one under the gesture, and with no selection
     // no drag starts; the user object must implement Transferable or the cast throws
     // ClassCastException.
     DefaultMutableTreeNode dragNode = getSelectedNode();
     if (dragNode != null) {
        Transferable transferable = (Transferable)dragNode.getUserObject();
        // The initial no-drop cursor matches the gesture: copy unless the action is exactly MOVE.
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
    // A null path means the point is off every row, which testDropTarget rejects.
    TreePath destinationPath = getPathForLocation(loc.x, loc.y);

    if (!testDropTarget(destinationPath, SelectedTreePath)){
     e.rejectDrop();
     return;
    }

    DefaultMutableTreeNode newParent = (DefaultMutableTreeNode)destinationPath.getLastPathComponent();
    // The drop is accepted before the server call, and dropComplete(true) is reported even when
    // moveTask fails or returns early.
    e.acceptDrop(e.getDropAction());
        moveTask(getSelectedNode(), newParent);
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
    // selection nulls both fields and blocks drags and drops.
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
     // isDescendant is true for the path itself and anything under it, so dragging A/B onto A/B/C
     // is refused, while dropping it onto A passes if A allows children.
     if (dropper == null || dropper.isDescendant(destination))  return false;
     return true;
   }
   

   
   // Déplace la tâche sous le nouveau parent.
   private void moveTask(DefaultMutableTreeNode fromNode, DefaultMutableTreeNode toNode){
		if( fromNode == null || toNode == null ){
			return;
		}

		// Both user objects are cast to Task; a node holding another type throws
		// ClassCastException here.
		Task fromTask = (Task)fromNode.getUserObject();
		Task toTask = (Task)toNode.getUserObject();
		
		if( fromTask == null || toTask == null ){
			return;	    	
		}

		// The server performs the move; the displayed tree is not edited here and is only reloaded
		// on success.
		moveResponse = projectClient.client.callService( "moveTask", fromTask.id, toTask.id );
		if( projectClient.responseOk( moveResponse ) == false ){
		    // The error is logged later on the event thread; on failure no undo is recorded and
		    // the tree is not refreshed.
		    SwingUtilities.invokeLater(new Runnable() {
		        public void run(){    
		        	projectClient.errorLog( projectClient.translate( "id_err_service_failed" ), moveResponse);
		        }
		     });
		}
		else{
			// On crée l'objet d'undo
		    DefaultMutableTreeNode siblingNode = fromNode.getNextSibling();
		    // The undo entry uses fromNode's old position, read before updateTaskTree reloads the
		    // tree: with a next sibling it calls moveTaskToSibling with that sibling's id,
		    // otherwise moveTask with the old parent's id.
		    if( siblingNode != null ){
		    	Task siblingTask = (Task)siblingNode.getUserObject();
		    	if( siblingTask != null ){
		    		projectClient.addUndoOperation( projectClient.translate( "id_undo_move" ), "moveTaskToSibling", fromTask.id, siblingTask.id );		    	
		    	}
		    }
		    else{
		    	// Il n'y a pas de noeud suivant
		        DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)fromNode.getParent();
		        // With neither a next sibling nor a parent task, no undo entry is added, but the
		        // tree is still reloaded.
		        if( parentNode != null ){
			    	Task parentTask = (Task)parentNode.getUserObject();
			    	if( parentTask != null ){
			    		projectClient.addUndoOperation( projectClient.translate( "id_undo_move" ), "moveTask", fromTask.id, parentTask.id );		    	
			    	}
			    }
		    }
			projectClient.updateTaskTree();
		}
   }
   
   
}
