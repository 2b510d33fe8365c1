/*
 * A modal dialog builds a list of resources. fillData loads the list from the stored string and
 * the project's unit tree, the add button picks units through a UnitTree dialog, and the remove
 * button or Delete key drops the selected entries. saveData writes the list back as a string that
 * getUserId returns. fillData relies on createMainPanel having created assignedTo first.
 */
package pe;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class EstimationAccuracyDialog extends StandardDialog implements ActionListener {
  private static final int WIDTH = 355;
  private static final int HEIGHT = 140;
  private String rootTaskId;
	/**
	 * Holds the units as one string in the form getUnits returns; call setUserId before opening
	 * the dialog to preload the list.
	 */
	private String userId = "";
	private UnitJList assignedTo;
  private JButton addUserButton, deleteUserButton;

	
	public EstimationAccuracyDialog( ProjectClient projectClient, String rootTaskId ){
    super( projectClient );
    this.rootTaskId = rootTaskId;
	}

	protected String getDialogTitle(){
		return translate( "id_estimation_accuracy_list" );
	}

	protected Dimension getDialogSize(){
		return new Dimension( WIDTH, HEIGHT + 20 );
	}

	protected boolean isDialogModal(){
		return true;
	}

	protected boolean fillData(){

		Unit unitTree = projectClient.unitTree;
		// Without a loaded unit tree, fillData reports failure.
		if( unitTree == null ){
			return false;
		}

		// On remplit la liste des ressources
    populateUnitJList( assignedTo, userId, unitTree );

		return true;
	}

	protected boolean saveData(){
		
    userId = assignedTo.getUnits();
		
		return true;
	}

	protected boolean cancelDialog(){
		return true;
	}

	protected JPanel createMainPanel( Color bg ){
		JPanel container = new JPanel( null );
		container.setBackground( bg );

    int h = 30;
    int cy = 10;
    // The layout is absolute: the list starts at x 10, y 10, and the two buttons stack at x 290,
    // at y 10 and then y 40 because cy grows by h.
    assignedTo = createUnitList( container, "id_resources", 10, cy, 80, 190, h * 2 - 10, true );
    addUserButton = createButton( this, "id_add_resource", "icons/add_user_small.png", bg );
    addUserButton.setBounds( 290, cy, 20, 20 );
    container.add( addUserButton );
    cy += h;
    deleteUserButton = createButton( this, "id_remove_resource", "icons/delete_user_small.png", bg );
    deleteUserButton.setBounds( 290, cy, 20, 20 );
    container.add( deleteUserButton );

    // The true argument binds the key release, and the "Delete" command is what actionPerformed
    // matches.
    KeyStroke delete = KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0, true );
    assignedTo.registerKeyboardAction( this, "Delete", delete, JComponent.WHEN_FOCUSED );
    
		return container;
	}

	public void actionPerformed( ActionEvent e ){
	    String actionCommand = e.getActionCommand();
	    
	    if( e.getSource() == addUserButton ){
	    	UnitTree unitTree = new UnitTree( projectClient, this );
	    	unitTree.showDialog();
	    	// Null when the picker closed without a choice, so nothing is added.
	    	Unit selectedUnit = unitTree.getSelectedUnit();
	    	if( selectedUnit != null ){
	       	  assignedTo.addElement( selectedUnit );	    		
	    	}
	    }
	    if( e.getSource() == deleteUserButton || "Delete".equals( actionCommand ) ){
	      // The selection is collected first and each value is then removed from the model, which
	      // must be a DefaultListModel.
	      DefaultListModel listModel = (DefaultListModel)assignedTo.getModel();		      
	      Object[] o = assignedTo.getSelectedValues();
	      for( int i = 0; i < o.length; i++ ){
	        listModel.removeElement( o[i] );
	      }
	    }
	  
	    // Every event is also passed to StandardDialog.actionPerformed.
	    super.actionPerformed( e );
	}
	
	protected void dialogIsOpened(){
    assignedTo.requestFocusInWindow();
	}
	
	public String getUserId(){
		return userId;
	}

	public void setUserId( String userId ){
		this.userId = userId;
	}
}
