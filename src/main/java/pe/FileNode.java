package pe;

import java.util.Hashtable;
import java.util.Vector;

/**
 * FileNode, en mapp innehåller flera filer/mappar. Innehåller lagringsnamn,
 * datum, storlek.
 * 
 */
public class FileNode {

    /**
     * A node built from XML without a first instance keeps these defaults.
     */
    private String id = "";
    private String name = "";
    private long updated = 0L;
    private long length = 0L;
    private String isFile = "0";
    private Vector children = new Vector();
    private FileNode parent = null;
    private Hashtable childHash = new Hashtable();

    /**
     * Constructor for FileNode.
     *
     */
    FileNode() {
        // Only this constructor and setAttributes, when the id is missing, create a new GUID.
        id = PEUtil.createGUID();
    }

    /**
     * Constructor for FileNode.
     *
     * @param xmlContainer
     * @param path
     */
    FileNode(XMLContainer xmlContainer, String path) {
        setAttributes(xmlContainer, path);
    }

    /**
     * Constructor for FileNode.
     *
     * @param xml, en enda instans
     */
    FileNode(String xml) {
        XMLContainer xmlContainer = new XMLContainer();
        xmlContainer.addXMLString(xml);
        // Only the first instance in the XML is read. With none, the node keeps its field defaults
        // and gets no GUID.
        String path = xmlContainer.getFirstInstanceComponent();
        if (path == null) {
            return;
        }
        setAttributes(xmlContainer, path);
    }

    /**
     * toString
     *
     * @return String
     */
    public String toString() {
        return name;
    }

    /**
     * setAttributes, sätter alla attribut
     *
     * @param xmlContainer
     * @param path
     */
    public void setAttributes(XMLContainer xmlContainer, String path) {
        // A node without an id attribute gets a new GUID, so its id differs on each parse.
        id = xmlContainer.getAttribute(path + ".id");
        if (id == null) {
            id = PEUtil.createGUID();
        }
        name = PEUtil.null2Empty(xmlContainer.getAttribute(path + ".name"));
        updated = PEUtil.string2Long(xmlContainer.getAttribute(path + ".updated"));
        length = PEUtil.string2Long(xmlContainer.getAttribute(path + ".length"));
        isFile = PEUtil.null2Empty(xmlContainer.getAttribute(path + ".is_file"));
        // Child instances under this path become child nodes, built recursively through the XML
        // constructor.
        Vector ch = xmlContainer.getInstanceComponents(path);
        for (int i = 0; i < ch.size(); i++) {
            String childPath = (String)ch.elementAt(i);
            addChild(new FileNode(xmlContainer, childPath));
        }
    }

    /**
     * addChild
     *
     * @param child
     */
    public void addChild(FileNode child) {
        // The parent link is set before the child is stored.
        child.setParent(this);
        children.addElement(child);
        // childHash is keyed by file name without its directory. A second child with the same file
        // name replaces the hash entry, but both stay in children.
        childHash.put(child.getFileName(), child);
    }

    /**
     * toXML, konverterar strukturen till XML.
     *
     * @return String
     */
    public String toXML() {

        // Initiera
        XMLString xml = new XMLString();
        buildXML(xml);
        return xml.toString();

    }

    /**
     * buildXML, konverterar fältet till XML.
     *
     * @param xml
     * @return XMLString
     */
    protected XMLString buildXML(XMLString xml) {
        // Attribute names and the values array share indices and must stay in the same order.
        String[] attributes = {"id", "name", "updated", "length", "is_file"};
        String[] values     = new String[5];
        values[0] = id;
        values[1] = name;
        values[2] = PEUtil.long2String(updated);
        values[3] = PEUtil.long2String(length);
        values[4] = isFile;
        String element = "file";
        // A node without children is written as a single-line element. Otherwise it gets start and
        // end tags around its children, written depth first.
        if (getChildren().size() == 0) {
            xml.addSingleLineElement(element, attributes, values);
            return xml;
        }
        xml.addStartElement(element, attributes, values);
        for (int i = 0; i < getChildren().size(); i++) {
            FileNode f = (FileNode)getChildren().elementAt(i);
            xml = f.buildXML(xml);
        }
        xml.addEndElement(element);
        return xml;
    }

    /**
     * getFileName, get filename without path.
     * 
     * @return String
     */
    public String getFileName() {
        return PEUtil.getFilename(name);
    }

    /**
     * getDirectory, hämta katalogen utan filnamn.
     * 
     * @return String
     */
    public String getDirectory() {
        return PEUtil.getDirectory(name);
    }

    /**
     * getChildFromFileName
     * @param fileName
     * @return FileNode
     */
    public FileNode getChildFromFileName(String fileName) {
        return (FileNode)childHash.get(fileName);
    }

    /**
     * Returns the id.
     * @return String
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the id.
     * @param id The id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the isFile.
     * @return String
     */
    public String getIsFile() {
        return isFile;
    }

    /**
     * Sets the isFile.
     * @param isFile The isFile to set
     */
    public void setIsFile(String isFile) {
        this.isFile = isFile;
    }

    /**
     * Returns the name.
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     * @param name The name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the parent.
     * @return FileNode
     */
    public FileNode getParent() {
        return parent;
    }

    /**
     * Sets the parent.
     * @param parent The parent to set
     */
    public void setParent(FileNode parent) {
        this.parent = parent;
    }

    /**
     * Returns the children.
     * @return Vector
     */
    public Vector getChildren() {
        return children;
    }

    /**
     * Sets the children.
     * @param children The children to set
     */
    public void setChildren(Vector children) {
        // This replaces only the vector. childHash and the children's parent links are filled by
        // addChild alone.
        this.children = children;
    }

    /**
     * Returns the length.
     * @return long
     */
    public long getLength() {
        return length;
    }

    /**
     * Sets the length.
     * @param length The length to set
     */
    public void setLength(long length) {
        this.length = length;
    }

    /**
     * Returns the updated.
     * @return long
     */
    public long getUpdated() {
        return updated;
    }

    /**
     * Sets the updated.
     * @param updated The updated to set
     */
    public void setUpdated(long updated) {
        this.updated = updated;
    }

}
