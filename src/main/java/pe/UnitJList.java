/*
 * Shows units in a Swing list drawn by UnitListCellRenderer, keeping at most one entry per unit
 * id.
 */
package pe;

import javax.swing.DefaultListModel;
import javax.swing.JList;

class UnitJList extends JList{
	private DefaultListModel listModel;
		
		UnitJList() {
			setCellRenderer(new UnitListCellRenderer());
			
			listModel = new DefaultListModel();
			setModel(listModel);
		}

    public void addElement(Unit u){
	if(!containsUnit(u.id)){
	    listModel.addElement(u);
	}
    }

    /**
     * An index out of range is ignored.
     */
    public void remove(int index){
	if(index>=0 && index<listModel.getSize()){
	    listModel.remove(index);
	}
    }

    public void removeAll(){
	listModel.clear();
    }

    /**
     * Joins the ids with ';', e.g. "a;b", the form Unit.splitUnitIdList takes.
     */
    public String getUnits(){
	StringBuffer b=new StringBuffer();
	for(int i=0;i<listModel.getSize();i++){
	    if(i>0){
		b.append(';');
	    }
	    Unit u=(Unit)listModel.elementAt(i);
	    b.append(u.id);
	}
	return b.toString();
    }

    public boolean containsUnit(String unitId){
	for(int i=0;i<listModel.getSize();i++){
	    Unit u=(Unit)listModel.elementAt(i);
	    if(unitId.equals(u.id)){
		return true;
	    }
	}
	return false;
    }
}
