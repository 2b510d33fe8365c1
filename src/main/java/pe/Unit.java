/*
 * Models a node in a tree of organisational units whose children are users, groups, workers and
 * user references, each child holding a parent link that addChild sets. A tree is loaded either
 * from XML through XMLContainer, recursing into child components, or one row at a time from a JDBC
 * ResultSet whose columns are staged into an XMLContainer and then loaded the same way. In the
 * other direction it writes the subtree as XML, or builds SQL insert, update and select text from
 * a Properties map of "unit.<attribute>" keys to table and column names. Most queries walk the
 * subtree depth-first in child order, and the class is its own drag-and-drop Transferable.
 */
package pe;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

public class Unit implements Transferable{
	public String id;
	public String name;
	/**
	 * Children are kept in insertion order, and that order drives XML output, which search match
	 * is found first, and the child_order written to SQL.
	 */
	private Vector children = new Vector();
	public String createdBy = "";
	public String createdDate = "";
	public String updatedBy = "";
	public String updatedDate = "";	
	public double costPerHour = 0;
	/**
	 * Set by addChild and setChildren; createSqlUpdateInsert reads it to get parent_id and this
	 * node's position among its siblings.
	 */
	private Unit parentUnit = null;
	/**
	 * These three fields are filled only by setAttributesGeneral, from the first three result set
	 * columns; the SQL builders in this class do not read them.
	 */
	protected String unitType = "unit";
	protected String parentId = "";
	protected String childOrder = "";
	private static int GUIDcounter=0;
	/**
	 * UnitJList.getUnits joins ids with the same ';', so its output can be split by
	 * splitUnitIdList.
	 */
	public static final char unitSeparator = ';';
	
	//Data flavors for copying object.
	public static final DataFlavor UNIT_FLAVOR =
	               new DataFlavor(Unit.class, "Unit Information");
	/**
	 * getTransferDataFlavors returns this shared array itself, not a copy.
	 */
	static DataFlavor flavors[] = {UNIT_FLAVOR};
	
	/**
	 * Gives a new unit a fresh GUID and an empty name, as opposed to the loading constructors,
	 * which take the id from their source.
	 */
	Unit(){
	    id = PEUtil.createGUID();
	    name = "";
	}

	/**
	 * Copies only the id, the name and the four audit fields through assign; the copy starts with
	 * no children, no parent and a costPerHour of 0.
	 */
	Unit(Unit u){
		assign(u);
	}

	/**
	 * Parses the string and loads its first top-level component; if there is none, it returns
	 * without setting id or name.
	 */
	Unit(String xml){
		children=new Vector();
		XMLContainer xmlContainer = new XMLContainer();
		xmlContainer.addXMLString(xml);
		String path = xmlContainer.getFirstInstanceComponent();
		if(path==null) return;
		setAttributes(xmlContainer,path);
	}
	
	Unit(XMLContainer xmlContainer,String path){
		children=new Vector();
		setAttributes(xmlContainer,path);
	}
	
	public int getChildrenCount(){
		return children.size();
	}
	
	/**
	 * Copies the child references into a new array, so reordering the array does not change the
	 * tree; a node with no children gives a zero-length array.
	 */
	public Unit[] getChildren(){
		Unit[] retChildren = new Unit[children.size()];
		if(children.size()>0){
		   for(int i=0;i<children.size();i++){
				retChildren[i] = (Unit)children.elementAt(i);
		   }
		   return retChildren;
		}
		else{
			return retChildren;
		}
	}

	/**
	 * Replaces the vector and adds each element through addChild, so each new child gets this node
	 * as its parent.
	 */
	public void setChildren(Unit[] newChildren){
		children = new Vector(newChildren.length);
		for(int i=0;i<newChildren.length;i++){
		    addChild(newChildren[i]);
		}
	}
	
	/**
	 * Children, parent, costPerHour and the three type fields are not copied.
	 */
	public void assign(Unit u){
		id = u.id;
		name = u.name;
		createdDate = u.createdDate;
		updatedDate = u.updatedDate;
		createdBy = u.createdBy;
		updatedBy = u.updatedBy;
	}
	
	/**
	 * The parent link is set here; insertChild and setChildrenVector add children without touching
	 * their parent link.
	 */
	public void addChild(Unit newUnit){
	    newUnit.setParentUnit(this);
		children.addElement(newUnit);
	}
	
	public void removeAllChildren(){
		children.removeAllElements();
	}

	/**
	 * The parameter holds ids joined by unitSeparator, e.g. "a;b". Each part
	 * is resolved from this node down, and users reachable through several ids appear once per
	 * path.
	 */
	public Vector splitUnitIdList(String idList){
	   Vector ids = PEUtil.splitString(idList,unitSeparator);
	   Vector users = new Vector();
	   for(int i=0;i<ids.size();i++){
		   String subId = (String)ids.elementAt(i);
		   splitUnitIdListRec(subId,users);
       }
	   return users;
	}

	/**
	 * Special assignment ids are added unchanged, without a search. Otherwise the tree is walked
	 * from this node: a matching User or Worker adds its id and a matching UserRef adds its
	 * userId, and the walk then goes on into that node's children. A matching Group adds the
	 * userId of each direct UserRef child, reruns the search from itself for each child Group's
	 * id, and returns. For example, group G with children R1 (userId u1) and subgroup H holding R2
	 * (userId u2) yields [u1, u2].
	 */
	public void splitUnitIdListRec(String subId, Vector destUsers){
		if(Task.ASSIGNED_TO_SAME_AS_PARENT.equals(subId) || Task.ASSIGNED_TO_SAME_AS_ASSIGNED_BY.equals(subId)){	//Special ids are passed on unchanged.
			destUsers.addElement(subId);
		}
		else{
			if(id.equals(subId)){
				if(this instanceof User){
					destUsers.addElement(id);
				}
				else if(this instanceof UserRef){
					UserRef userRef = (UserRef)this;
					destUsers.addElement(userRef.userId);
				}
				else if(this instanceof Worker){
					destUsers.addElement(id);
				}
				else if(this instanceof Group)
			    {
					for(int j=0;j<children.size();j++){
						Unit childUnit = (Unit)children.elementAt(j);
						if(childUnit instanceof UserRef){
							UserRef userRef = (UserRef)childUnit;
							destUsers.addElement(userRef.userId);
						}
						else if(childUnit instanceof Group){
								splitUnitIdListRec(childUnit.id, destUsers);
						}
					}
					return;
				}
			}
			for(int i=0;i<children.size();i++){
				Unit childUnit = (Unit)children.elementAt(i);
				childUnit.splitUnitIdListRec(subId, destUsers);
			}
		}
	}
	
	public Vector getUsers(){
		Vector users = new Vector();
		getUsers(users);
		return users;
	}
	
	/**
	 * Pre-order: this node is added before its descendants, and children are visited in vector
	 * order.
	 */
	public void getUsers(Vector destUsers){
		if(this instanceof User){
			destUsers.addElement(this);
		}
		for(int i=0;i<children.size();i++){
			Unit childUnit = (Unit)children.elementAt(i);
			childUnit.getUsers(destUsers);
		}
	}

	public Vector getUnits(){
		Vector units = new Vector();
		getUnits(units);
		return units;
	}
	
	/**
	 * A UserRef is left out, but its children are still visited.
	 */
	public void getUnits(Vector destUnits){
		if(!(this instanceof UserRef)){
			destUnits.addElement(this);
		}
		for(int i=0;i<children.size();i++){
			Unit childUnit = (Unit)children.elementAt(i);
			childUnit.getUnits(destUnits);
		}
	}

	/**
	 * Counts User nodes in the whole subtree, this node included; a leaf that is not a User gives
	 * 0.
	 */
	public int getNoOfUsers(){
		int noOfUsers = 0;
		for(int i=0;i<children.size();i++){
			Unit childUnit = (Unit)children.elementAt(i);
			noOfUsers+=childUnit.getNoOfUsers();
		}
		if(this instanceof User){
			noOfUsers++;
		}
		return noOfUsers;
	}

	public int getNoOfUserRef(){
		int noOfUserRefs = 0;
		for(int i=0;i<children.size();i++){
			Unit childUnit = (Unit)children.elementAt(i);
			noOfUserRefs+=childUnit.getNoOfUserRef();
		}
		if(this instanceof UserRef){
			noOfUserRefs++;
		}
		return noOfUserRefs;
	}

	/**
	 * findUnit stops at the first id match, so if that match is not a User the result is null,
	 * even if a User deeper in the tree has the same id.
	 */
	public User findUser(String id){
		Unit unit = findUnit(id);
		if(unit!=null && unit instanceof User){
			return (User)unit;
		}
		return null;
	}

	public Worker findWorker(String id){
		Unit unit = findUnit(id);
		if(unit!=null && unit instanceof Worker){
			return (Worker)unit;
		}
		return null;
	}
		
	/**
	 * Depth-first pre-order search in which the first match wins.
	 */
	public Unit findUnit(String id){
		if(this.id.equals(id)){
			return this;
		}
		for(int i=0;i<children.size();i++){
			Unit childUnit = (Unit)children.elementAt(i);
			Unit found = childUnit.findUnit(id);
			if(found!=null){
				return found;
			}
		}
		return null;
	}
	
	/**
	 * The name is compared case-insensitively, and UserRef nodes never match.
	 */
	public Unit findUnitByName(String name){
		if(this.name.equalsIgnoreCase(name) && !(this instanceof UserRef) ){
			return this;
		}
		for(int i=0;i<children.size();i++){
			Unit childUnit = (Unit)children.elementAt(i);
			Unit found = childUnit.findUnitByName(name);
			if(found!=null){
				return found;
			}
		}
		return null;
	}
	
	public Unit findUserByName(String name){
		if(this.name.equalsIgnoreCase(name) && (this instanceof User) ){
			return this;
		}
		for(int i=0;i<children.size();i++){
			Unit childUnit = (Unit)children.elementAt(i);
			Unit found = childUnit.findUserByName(name);
			if(found!=null){
				return found;
			}
		}
		return null;
	}

	/**
	 * loginId is compared case-insensitively; nodes that are not Users are only searched through.
	 */
	public Unit findUserByLoginId(String loginId){
		if(this instanceof User){
			User thisUser = (User)this;
			if(thisUser.loginId.equalsIgnoreCase(loginId)){
				return this;
			}
		}
		for(int i=0;i<children.size();i++){
			Unit childUnit = (Unit)children.elementAt(i);
			Unit found = childUnit.findUserByLoginId(loginId);
			if(found!=null){
				return found;
			}
		}
		return null;
	}

	public Unit findUserByEmail(String email){
		if(this instanceof User){
			User thisUser = (User)this;
			if(thisUser.email.equalsIgnoreCase(email)){
				return this;
			}
		}
		for(int i=0;i<children.size();i++){
			Unit childUnit = (Unit)children.elementAt(i);
			Unit found = childUnit.findUserByEmail(email);
			if(found!=null){
				return found;
			}
		}
		return null;
	}

	/**
	 * Returns the node whose direct child has the id, which gives null when the id belongs to this
	 * node itself or is absent.
	 */
	public Unit findParentUnit(String id){
		for(int i=0;i<children.size();i++){
			Unit childUnit = (Unit)children.elementAt(i);
			if(childUnit.id.equals(id)){
				return this;
			}
			Unit found = childUnit.findParentUnit(id);
			if(found!=null){
				return found;
			}
		}
		return null;
	}
	
	/**
	 * A missing id gets a new GUID, and other missing attributes become empty strings. Child
	 * components of type user, group and worker are built recursively by their own constructors
	 * and attached with addChild; components of any other type are skipped.
	 */
	public void setAttributes(XMLContainer xmlContainer,String path){
		id = xmlContainer.getAttribute(path + ".id");
		if(id==null){
			id = PEUtil.createGUID();
		}
		name = null2Empty( xmlContainer.getAttribute(path + ".name") );
		createdBy = null2Empty( xmlContainer.getAttribute(path + ".created_by") );
		createdDate = null2Empty( xmlContainer.getAttribute(path + ".created_date") );
		updatedBy = null2Empty( xmlContainer.getAttribute(path + ".updated_by") );
		updatedDate = null2Empty( xmlContainer.getAttribute(path + ".updated_date") );
		
		Vector ch = xmlContainer.getInstanceComponents(path);
		for(int i=0;i<ch.size();i++){
		    String childPath = (String)ch.elementAt(i);
		    String unitType=xmlContainer.getComponentType(childPath);
			if("user".equals(unitType)){
				addChild(new User(xmlContainer,childPath));
			}
			if("group".equals(unitType)){
				addChild(new Group(xmlContainer,childPath));
			}
			if("worker".equals(unitType)){
				addChild(new Worker(xmlContainer,childPath));
			}
		}	
	}
	
	public XMLString toXML(){
		XMLString xml = new XMLString();
		return buildXML(xml);
	}

	public String toString(){
		return name;
	}
	
	public String toXMLString(){
		return toXML().toString();
	}
	
	/**
	 * A single XMLString is passed through the recursion: a node with children gets a start and
	 * end element around them, and a leaf gets one single-line element.
	 */
	protected XMLString buildXML(XMLString xml){
		String[] attributes={ "id","name","created_by","created_date",
									  "updated_by","updated_date" };
		String[] values={ id,name,
								  createdBy,createdDate,
								  updatedBy,updatedDate };
		String element = "unit";
		if(children.size()!=0){
			xml.addStartElement(element,attributes,values);
			for(int i=0;i<children.size();i++){
				Unit u = (Unit)children.elementAt(i);
				xml = u.buildXML(xml);
			}
			xml.addEndElement(element);
		}
		else{
			xml.addSingleLineElement(element,attributes,values);
		}
		return xml;
	}

	/**
	 * Each field is passed to PEUtil.getNewValue with its current value and the request parameter
	 * that has its XML attribute name.
	 */
	public void setFromHttpRequest(HTTPRequest request){
		id = PEUtil.getNewValue(id, request.getParameter("id"));
		name = PEUtil.getNewValue(name, request.getParameter("name"));
		createdBy = PEUtil.getNewValue(createdBy, request.getParameter("created_by"));
		createdDate = PEUtil.getNewValue(createdDate, request.getParameter("created_date"));
		updatedBy = PEUtil.getNewValue(updatedBy, request.getParameter("updated_by"));
		updatedDate = PEUtil.getNewValue(updatedDate, request.getParameter("updated_date"));
	}

	protected String null2Empty(String s){
		if(s==null){
			return "";
		}
		return s;
	}

	/**
	 * Only the upper bound is checked: an index at or past the size returns null, while a negative
	 * index reaches Vector.elementAt, which throws ArrayIndexOutOfBoundsException.
	 */
	public Unit getChildAt(int index){
		if(index<children.size()){
			return ((Unit)children.elementAt(index));
		}
		else{
			return null;
		}
	}
	
	/**
	 * Searches only direct children and removes the first one with the id.
	 */
	public boolean removeChildUnit(String id){
		for(int i=0;i<children.size();i++){
			Unit u = (Unit)children.elementAt(i);
			if(u.id.equals(id)){
				children.removeElementAt(i);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes UserRef nodes at any depth whose userId has no User under rootUnit, recursing into
	 * children that are not UserRefs.
	 */
	public void removeUserRef(Unit rootUnit){
		for(int i=0;i<children.size();i++){
			Unit u = (Unit)children.elementAt(i);
			if(u instanceof UserRef){
				UserRef ur = (UserRef)u;
				User foundUser = rootUnit.findUser(ur.userId);
				if(foundUser==null){
					children.removeElementAt(i);
					// Steps back so the element shifted into slot i is checked: with [R1, R2] and
					// R1 removed, i goes to -1 and then 0, which reaches R2.
					i--;
				}
			}
			else{
				u.removeUserRef(rootUnit);
			}
		}
	}

	/**
	 * Copies the referenced User's current name onto each UserRef in the subtree; refs whose user
	 * is not found keep their old name.
	 */
	public void updateUserRef(Unit rootUnit){
		for(int i=0;i<children.size();i++){
			Unit u = (Unit)children.elementAt(i);
			if(u instanceof UserRef){
				UserRef ur = (UserRef)u;
			    User foundUser = rootUnit.findUser(ur.userId);
				if(foundUser!=null){
					ur.name = foundUser.name;
				}
			}
			else{
				u.updateUserRef(rootUnit);
			}
		}
	}
	
	/**
	 * This class answers true only to isAUnit.
	 */
	public boolean isAUnit(){
		return true;
	}
	

	public boolean isAUser(){
		return false;
	}
	public boolean isAUserRef(){
		return false;
	}

	public boolean isAWorker(){
		return false;
	}

	public boolean isAGroup(){
		return false;
	}
	
	/**
	 * Returns -1 when no direct child has the id.
	 */
	public int getChildIndex(String id){
		for(int i=0;i<children.size();i++){
			Unit u = (Unit)children.elementAt(i);
			if(u.id.equals(id)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * pos follows Vector.insertElementAt: 0 up to size, otherwise ArrayIndexOutOfBoundsException.
	 */
	public void insertChild(Unit u,int pos){
		children.insertElementAt(u,pos);
	}
		
	public String int2String(int i){
		return Integer.toString(i);
	}

	public int string2Int(String s){
		return string2Int(s,0);
	}

	/**
	 * For example "42" gives 42, and null or "4x" gives the otherwise value.
	 */
	public int string2Int(String s,int otherwise){
		if(s==null){
			return otherwise;
		}
		try{
			return Integer.parseInt(s);
		}
		catch(Exception e){
			return otherwise;
		}
	}
	
	public String createSqlUpdate(Properties attributeMapping){
		return createSqlUpdateInsert(attributeMapping, true);
	}

	public String createSqlInsert(Properties attributeMapping){
		return createSqlUpdateInsert(attributeMapping, false);
	}
	
	/**
	 * values lines up with attributes by position. unit_type is always written as "unit" here.
	 * With no parent, parent_id is "" and the index stays 0; a parent that does not list this id
	 * gives an index of -1. The general builders return a "No mapping for: ..." message instead of
	 * SQL when a key is missing, so callers must tell the two kinds of result apart.
	 */
	public String createSqlUpdateInsert(Properties attributeMapping,boolean update){
		//Attributes that will be included in SQL string.
		String[] attributes=new String[]{ "unit_type",
			"parent_id", "child_order",
			"id", "name", "created_by",
			"created_date", "updated_by", "updated_date" };
		String[] values=new String[attributes.length];
		Unit parent = getParentUnit();
		String parentString = "";
		int index = 0;
		if(parent!=null){
			parentString = parent.id;
			index = parent.getChildIndex(id);
		}
		int p = 0;
		values[p++] = "unit";
		values[p++] = parentString;
		values[p++] = PEUtil.toZeroString(index,4);
		values[p++] = id;
		values[p++] = name;
		values[p++] = createdBy;
		values[p++] = createdDate;
		values[p++] = updatedBy;
		values[p++] = updatedDate;
		if(update){
			return createSqlUpdateGeneral(attributeMapping,attributes,values);
		}
		else{
			return createSqlInsertGeneral(attributeMapping,attributes,values);
		}
	}

	/**
	 * The table name, every attribute column and unit.id must all be mapped, and the first missing
	 * key is reported. The where-clause matches this unit's encoded id.
	 */
	protected String createSqlUpdateGeneral(Properties attributeMapping,String[] attributes,String[] values){
		// Encode all elements of value from actual to safe string.
		String[] encodedValues = new String[values.length];
		for(int i=0;i<values.length;i++){
			encodedValues[i]=PEUtil.encode(values[i]);
		}
		
		//Table name.
		String table = attributeMapping.getProperty("unit.table_name");
		if(table==null){
			return "No mapping for: unit.table_name";
		}
		//Column names.
		String[] columns = new String[attributes.length];
		for(int i=0;i<attributes.length;i++){
			String columnName = attributeMapping.getProperty("unit." + attributes[i]);
			if(columnName==null){
				return "No mapping for: unit." + attributes[i];
			}
			columns[i] = columnName;
		}
		//Column name for unit id. Used in where-clause.
		String idColumnName = attributeMapping.getProperty("unit.id");
		if(idColumnName==null){
			return "No mapping for: unit.id";
		}
		String where = idColumnName + "='" + PEUtil.encode(id) + "'";
		return SQLString.createUpdate(table,columns,encodedValues,where);
	}
	
	/**
	 * Applies the same mapping checks as the update, but builds no where-clause.
	 */
	protected String createSqlInsertGeneral(Properties attributeMapping,String[] attributes,String[] values){
		// Encode all elements of value from actual to safe string.
		String[] encodedValues = new String[values.length];
		for(int i=0;i<values.length;i++){
			encodedValues[i]=PEUtil.encode(values[i]);
		}
		
		//Table name.
		String table = attributeMapping.getProperty("unit.table_name");
		if(table==null){
			return "No mapping for: unit.table_name";
		}
		//Column names.
		String[] columns = new String[attributes.length];
		for(int i=0;i<attributes.length;i++){
			String columnName = attributeMapping.getProperty("unit." + attributes[i]);
			if(columnName==null){
				return "No mapping for: unit." + attributes[i];
			}
			columns[i] = columnName;
		}
		return SQLString.createInsert(table,columns,encodedValues);
	}

   public static String createSqlSelect(Properties attributeMapping,String unitId){
	   return createSqlSelect(attributeMapping,unitId,null);
   }
	
   /**
    * unit_type, parent_id and child_order must stay first, because setAttributesGeneral reads them
    * by position 1 to 3.
    */
   public static String createSqlSelect(Properties attributeMapping,String unitId,String orderBy){
	   String[] attributes={ "unit_type", "parent_id", "child_order",
            "id", "name", "created_by", "created_date", "updated_by", "updated_date",
			"description", "password",
			"job_title", "type", "work_mon", "work_tue", "work_wed", "work_thu",
			"work_fri", "work_sat", "work_sun", "non_working_days",
			"email","login_id", "cost_per_hour", "online",
			"notify_new_task", "notify_by_changed_task", "notify_by_started_task",
			"notify_by_completed_task",
			"notify_new_message", "notify_updated_message",
			"notify_with_attachments",
			"completed_visible_days",
			"user_id", "change_flag_date", "current_task_id",
			"report_settings" };
	   return createSqlSelectGeneral(attributeMapping,unitId,attributes,orderBy);
   }
   
   /**
    * A null unitId builds a select without a where-clause, over all rows of the table.
    */
   protected static String createSqlSelectGeneral(Properties attributeMapping,String unitId,
                                                  String[] attributes,String orderBy){
	    //Table name.
		String table = attributeMapping.getProperty("unit.table_name");
		if(table==null){
			return "No mapping for: unit.table_name";
		}
		// orderBy names an attribute, which is mapped to a column like the others; an unmapped
		// orderBy gives a message instead of SQL.
		String order = orderBy==null ? null : attributeMapping.getProperty("unit." + orderBy);
		if(order==null && orderBy!=null){
			return "No mapping for: unit." + orderBy;
		}
		//Column names.
		String[] columns = new String[attributes.length];
		for(int i=0;i<attributes.length;i++){
			String columnName = attributeMapping.getProperty("unit." + attributes[i]);
			if(columnName==null){
				return "No mapping for: unit." + attributes[i];
			}
			columns[i] = columnName;
		}
		//Column name for unit id. Used in where-clause.
		String idColumnName = attributeMapping.getProperty("unit.id");
		if(idColumnName==null){
			return "No mapping for: unit.id";
		}
		
		String where = null;
		if(unitId != null)
			where = idColumnName + "='" + PEUtil.encode(unitId) + "'";
		
		return SQLString.createSelect(table,columns,where, order);
   }
	
	public Unit getParentUnit(){
		return parentUnit;
	}
	
	public void setParentUnit(Unit parentUnit){
		this.parentUnit = parentUnit;
	}

	/**
	 * The first three select columns are left out here because they are read by position; the rest
	 * are read by mapped column name.
	 */
	public String setAttributes(ResultSet rs,Properties attributeMapping){
	  //Attributes that will be read from the result set.
      String[] attributes=new String[]{
			"id", "name", "created_by","created_date", "updated_by", "updated_date",
			"description", "password",
			"job_title", "type", "work_mon", "work_tue", "work_wed", "work_thu",
			"work_fri", "work_sat", "work_sun", "non_working_days",
			"email","login_id", "cost_per_hour", "online",
			"notify_new_task", "notify_by_changed_task", "notify_by_started_task",
			"notify_by_completed_task",
			"notify_new_message", "notify_updated_message",
			"notify_with_attachments",
			"completed_visible_days",
			"user_id", "change_flag_date", "current_task_id",
			"report_settings"
		};	  
	  return setAttributesGeneral(rs,attributeMapping,attributes);
	}

	/**
	 * Each mapped column is unencoded and stored under "unit.<attribute>" in a new XMLContainer,
	 * with null columns stored as "", and then setAttributes(xml, "unit") loads them as if from
	 * XML. Returns the parent id; it returns null when an attribute lacks a mapping or any
	 * exception is thrown, and the exception is discarded.
	 */
	public String setAttributesGeneral(ResultSet rs,Properties attributeMapping,String[] attributes){
		  XMLContainer xml = new XMLContainer();
	      try{
			String unitType=rs.getString(1);
			String parentId=rs.getString(2);
			String order=rs.getString(3);
			for(int i=0;i<attributes.length;i++){
				String columnName = attributeMapping.getProperty("unit." + attributes[i]);
				if(columnName==null){
					// Returning here, before setAttributes, leaves this unit's fields unchanged.
					return null;
				}
				String columnValueStr = rs.getString(columnName);
				String attributeName = attributes[i];
				if(columnValueStr==null){
					xml.setAttribute("unit." + attributeName, "");
				}
				else{
					String columnValue=PEUtil.unencode(columnValueStr);
					xml.setAttribute("unit." + attributeName, columnValue);
				}
			}
			// Dispatches to the runtime class's setAttributes, so an override sees every staged
			// attribute.
			setAttributes(xml,"unit");
			this.unitType=unitType;
			this.parentId=parentId;
			this.childOrder=order;
		    
			return parentId;
		  }catch(Exception e){}
	      return null;
	}

    /**
     * Returns the live vector, not a copy, so changes made through it alter the tree.
     */
    public Vector getChildrenVector(){
        return children;
    }
      
	public void setChildrenVector(Vector children){
        this.children = children;
    }
    
    public boolean isDataFlavorSupported(DataFlavor df) {
        return df.equals(UNIT_FLAVOR);
    }

    /**
     * Hands over this very object, not a copy, so the receiver shares the node, its children and
     * its parent link.
     */
    public Object getTransferData(DataFlavor df)
                         throws UnsupportedFlavorException, IOException {
        if (df.equals(UNIT_FLAVOR)) {
            return this;
        } else {
            throw new UnsupportedFlavorException(df);
        }
    }    
    
    public DataFlavor[] getTransferDataFlavors(){
        return flavors;
    }
}
