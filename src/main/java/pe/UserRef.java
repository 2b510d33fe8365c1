/*
 * Represents a reference to a user as a leaf unit in the unit tree. setAttributes reads its fields
 * from an XMLContainer path, and buildXML writes them back as one user_ref element with no
 * children. createSqlUpdateInsert turns the same fields, plus the unit's position under its
 * parent, into an SQL statement. The type checks report it as a user reference only.
 */
package pe;

import java.util.Properties;

public class UserRef extends Unit {

    /**
     * Worker.containsUser calls equals on this field, so it must not be null.
     */
    public String userId = "";

    /**
     * Constructor.
     */
    UserRef() {
        this.userId = "";
    }

    /**
     * Constructor.
     */
    UserRef(XMLContainer xmlContainer, String path) {
        setAttributes(xmlContainer, path);
    }

    /**
     * Fill attributes from XMLContainer.
     */
    public void setAttributes(XMLContainer xmlContainer, String path) {
        // Attribute keys are the path plus a dot and the attribute name. A missing id is replaced
        // by a newly created GUID, so every loaded unit has an id.
        this.id = xmlContainer.getAttribute(path + ".id");
        if (this.id == null)
            this.id = PEUtil.createGUID();
        this.name = null2Empty(xmlContainer.getAttribute(path + ".name"));
        this.userId = null2Empty(xmlContainer.getAttribute(path + ".user_id"));
        this.createdBy = null2Empty(xmlContainer.getAttribute(path + ".created_by"));
        this.createdDate = null2Empty(xmlContainer.getAttribute(path + ".created_date"));
        this.updatedBy = null2Empty(xmlContainer.getAttribute(path + ".updated_by"));
        this.updatedDate = null2Empty(xmlContainer.getAttribute(path + ".updated_date"));
    }

    /**
     * Create XML.
     */
    protected XMLString buildXML(XMLString xml) {
        // The attribute and value arrays are matched by position, so an attribute added here needs
        // its value at the same index.
        String[] attributes = { "id", "name", "user_id", "created_by", "created_date", "updated_by", "updated_date" };
        String[] values = new String[7];
        values[0] = this.id;
        values[1] = this.name;
        values[2] = this.userId;
        values[3] = this.createdBy;
        values[4] = this.createdDate;
        values[5] = this.updatedBy;
        values[6] = this.updatedDate;
        String element = "user_ref";
        xml.addSingleLineElement(element, attributes, values);
        return xml;
    }

    public boolean isAUnit() {
        return false;
    }

    public boolean isAUser() {
        return false;
    }

    public boolean isAUserRef() {
        return true;
    }

    public boolean isAWorker() {
        return false;
    }

    public boolean isAGroup() {
        return false;
    }

    public String createSqlUpdateInsert(Properties attributeMapping, boolean update) {
        String[] attributes = { "unit_type", "parent_id", "child_order", "id", "name", "user_id", "created_by",
                "created_date", "updated_by", "updated_date" };
        String[] values = new String[attributes.length];
        // Get parent unit ("" for root) and parent index.
        Unit parent = getParentUnit();
        String parentString = "";
        int index = 0;
        // A unit without a parent is a root, so parent_id stays empty and child_order stays 0.
        // Otherwise child_order is the unit's index among its parent's children, formatted by
        // PEUtil.toZeroString with width 4.
        if (parent != null) {
            parentString = parent.id;
            index = parent.getChildIndex(this.id);
        }
        int p = 0;
        values[p++] = "user_ref";
        values[p++] = parentString;
        values[p++] = PEUtil.toZeroString(index, 4);
        values[p++] = this.id;
        values[p++] = this.name;
        values[p++] = this.userId;
        values[p++] = this.createdBy;
        values[p++] = this.createdDate;
        values[p++] = this.updatedBy;
        values[p++] = this.updatedDate;
        // Create SQL.
        if (update)
            return createSqlUpdateGeneral(attributeMapping, attributes, values);
        else
            return createSqlInsertGeneral(attributeMapping, attributes, values);
    }

}
