package pe;

import java.util.Properties;
import java.util.Vector;

/**
 * Java representation of a XMLContainer unit (worker node).
 * 
 */
public class Worker extends Unit {

    public String description;

    /**
     * Constructor.
     */
    Worker() {
        this.description = "";
    }

    /**
     * Copy constructor. All copying goes through assign.
     */
    Worker(Worker w) {
        assign(w);
    }

    /**
     * Constructor.
     */
    Worker(XMLContainer xmlContainer, String path) {
        setAttributes(xmlContainer, path);
    }

    /**
     * Base fields are copied first, then the fields Worker adds.
     */
    public void assign(Worker w) {
        super.assign(w);
        description = w.description;
        costPerHour = w.costPerHour;
    }

    /**
     * Fill attributes from XMLContainer.
     */
    public void setAttributes(XMLContainer xmlContainer, String path) {
        // A missing id attribute gets a fresh GUID; text attributes fall back to "".
        this.id = xmlContainer.getAttribute(path + ".id");
        if (this.id == null)
            this.id = PEUtil.createGUID();
        this.name = null2Empty(xmlContainer.getAttribute(path + ".name"));
        this.description = null2Empty(xmlContainer.getAttribute(path + ".description"));
        this.createdBy = null2Empty(xmlContainer.getAttribute(path + ".created_by"));
        this.createdDate = null2Empty(xmlContainer.getAttribute(path + ".created_date"));
        this.updatedBy = null2Empty(xmlContainer.getAttribute(path + ".updated_by"));
        this.updatedDate = null2Empty(xmlContainer.getAttribute(path + ".updated_date"));
        this.costPerHour = PEUtil.string2Double(xmlContainer.getAttribute(path + ".cost_per_hour"));
        // Descend tree.
        Vector ch = xmlContainer.getInstanceComponents(path);
        for (int i = 0; i < ch.size(); i++) {
            String childPath = ((String) (ch.elementAt(i)));
            String unitType = xmlContainer.getComponentType(childPath);
            if ("worker".equals(unitType))
                addChild(new Worker(xmlContainer, childPath));
            if ("user_ref".equals(unitType))
                addChild(new UserRef(xmlContainer, childPath));
        }
    }

    /**
     * Create XML.
     */
    protected XMLString buildXML(XMLString xml) {
        String[] attributes = { "id", "name", "description", "created_by", "created_date", "updated_by",
                "updated_date", "cost_per_hour" };
        String[] values = new String[8];
        values[0] = this.id;
        values[1] = this.name;
        values[2] = this.description;
        values[3] = this.createdBy;
        values[4] = this.createdDate;
        values[5] = this.updatedBy;
        values[6] = this.updatedDate;
        values[7] = PEUtil.double2String(this.costPerHour);
        String element = "worker";
        // A worker with children is written as a start element, then the children in vector order,
        // then an end element. Reading back with setAttributes restores that order.
        if (getChildrenVector().size() != 0) {
            xml.addStartElement(element, attributes, values);
            for (int i = 0; i < getChildrenVector().size(); i++) {
                Unit u = (Unit) getChildrenVector().elementAt(i);
                xml = u.buildXML(xml);
            }
            xml.addEndElement(element);
        } else
            xml.addSingleLineElement(element, attributes, values);
        return xml;
    }

    /**
     * Set the attributes of this unit from a http request.
     */
    public void setFromHttpRequest(HTTPRequest request) {
        super.setFromHttpRequest(request);
        // Get local variables
        this.description = PEUtil.getNewValue(this.description, request.getParameter("description"));
        this.costPerHour = PEUtil.getNewValue(this.costPerHour, request.getParameter("cost_per_hour"));
    }

    /**
     * Return true if the worker contains the given userId. The UserRef units below this worker are searched
     * and the unit has to be either this worker or one of the UserRef children has to match the userId.
     * 
     * @param userId
     *            User id to be found.
     * @return True if the worker is the userId or contains it.
     */
    public boolean containsUser(String userId) {
        // Is this a unit with the given user id
        if (this.id.equals(userId))
            return true;
        // Is one of the children this worker unit.
        for (int i = 0; i < getChildrenVector().size(); i++) {
            // The search goes depth-first through nested workers. User refs match on their userId
            // field. Null children and other unit types are skipped.
            Unit unit = (Unit) getChildrenVector().elementAt(i);
            if (unit != null)
                if (unit instanceof UserRef) {
                    UserRef userRef = (UserRef) unit;
                    if (userRef.userId.equals(userId))
                        return true;
                } else if (unit instanceof Worker) {
                    Worker w = (Worker) unit;
                    if (w.containsUser(userId))
                        return true;
                }
        }
        return false;
    }

    public boolean isAUnit() {
        return false;
    }

    public boolean isAUser() {
        return false;
    }

    public boolean isAUserRef() {
        return false;
    }

    public boolean isAWorker() {
        return true;
    }

    public boolean isAGroup() {
        return false;
    }

    public String createSqlUpdateInsert(Properties attributeMapping, boolean update) {
        // Column names and the values below must stay in the same order; cost_per_hour is written
        // last.
        String[] attributes = { "unit_type", "parent_id", "child_order", "id", "name", "description", "created_by",
                "created_date", "updated_by", "updated_date", "cost_per_hour" };
        String[] values = new String[attributes.length];
        // Get parent unit ("" for root) and parent index.
        Unit parent = getParentUnit();
        String parentString = "";
        int index = 0;
        // A root worker is stored with parent_id "" and child_order built from index 0.
        if (parent != null) {
            parentString = parent.id;
            index = parent.getChildIndex(this.id);
        }
        int p = 0;
        values[p++] = "worker";
        values[p++] = parentString;
        values[p++] = PEUtil.toZeroString(index, 4);
        values[p++] = this.id;
        values[p++] = this.name;
        values[p++] = this.description;
        values[p++] = this.createdBy;
        values[p++] = this.createdDate;
        values[p++] = this.updatedBy;
        values[p++] = this.updatedDate;
        values[p++] = PEUtil.double2String(this.costPerHour);
        // Create SQL.
        if (update)
            return createSqlUpdateGeneral(attributeMapping, attributes, values);
        else
            return createSqlInsertGeneral(attributeMapping, attributes, values);
    }

}
