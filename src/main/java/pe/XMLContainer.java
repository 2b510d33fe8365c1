/*
 * Flattens XML into hash tables keyed by dotted paths. attributes maps path.attr to its value,
 * components maps a path to its child paths in document order, types maps a path to its element
 * name, and counts holds the next free index for each parent-and-name prefix. addXMLString wraps
 * the input in a synthetic root so that several top-level elements can parse, then walks them
 * recursively. Successive calls add to the same maps. A parse error is printed to stderr and adds
 * nothing.
 */
package pe;

import java.io.File;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds parsed XML as dotted paths. A top-level element has its name as path (top-level elements
 * of the same name share it); a child element has parentPath.name.index, index counted from 0 per
 * name under the parent. An attribute is read with path.attribute.
 */
public class XMLContainer {

	private Hashtable attributes = new Hashtable();
	private Hashtable components = new Hashtable();
	private Hashtable types = new Hashtable();
	private Hashtable counts = new Hashtable();
	private Vector roots = new Vector();

	public void addXMLString(String xml) {
		if (xml == null)
			return;
		try {
			// The XML declaration is stripped because a declaration inside the wrapper element
			// would make the document malformed.
			String s = "<xml_root>" + xml.replaceAll("<\\?xml[^>]*\\?>", "") + "</xml_root>";
			Element root = newBuilder().parse(new InputSource(new StringReader(s))).getDocumentElement();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() != Node.ELEMENT_NODE)
					continue;
				String path = n.getNodeName();
				// roots holds each top-level name once, in order of first appearance.
				if (!roots.contains(path))
					roots.addElement(path);
				addElement((Element) n, path);
			}
		}
		catch (Exception e) {
			System.err.println("XMLContainer: " + e.getMessage());
		}
	}

	private void addElement(Element e, String path) {
		types.put(path, e.getNodeName());
		NamedNodeMap map = e.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			Node a = map.item(i);
			attributes.put(path + "." + a.getNodeName(), a.getNodeValue());
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String prefix = path + "." + n.getNodeName() + ".";
			Integer index = (Integer) counts.get(prefix);
			// Example: the first <row> under report becomes report.row.0 and the second becomes
			// report.row.1. counts survives across calls, so rows with the same prefix in a later
			// call continue from index 2.
			String childPath = prefix + (index == null ? 0 : index.intValue());
			counts.put(prefix, Integer.valueOf(index == null ? 1 : index.intValue() + 1));
			getInstanceComponents(path).addElement(childPath);
			addElement((Element) n, childPath);
		}
	}

	/**
	 * Never returns null. An unknown path gets a new empty Vector that is stored, so a caller that
	 * adds to it changes the container.
	 */
	public Vector getInstanceComponents(String path) {
		Vector v = (Vector) components.get(path);
		if (v == null) {
			v = new Vector();
			components.put(path, v);
		}
		return v;
	}

	public String getFirstInstanceComponent() {
		return roots.size() == 0 ? null : (String) roots.elementAt(0);
	}

	public String getComponentType(String path) {
		return (String) types.get(path);
	}

	public String getAttribute(String path) {
		return (String) attributes.get(path);
	}

	public String getAttribute(String path, String fallbackPath) {
		String value = getAttribute(path);
		return value != null ? value : getAttribute(fallbackPath);
	}

	public void setAttribute(String path, String value) {
		attributes.put(path, value);
	}

	/**
	 * Returns null when the file is well-formed XML, else the parse error.
	 */
	public String validateXMLFile(String fileName) {
		try {
			newBuilder().parse(new File(fileName));
			return null;
		}
		catch (Exception e) {
			return e.getMessage();
		}
	}

	private DocumentBuilder newBuilder() throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// With DefaultHandler, warnings and recoverable errors are ignored rather than printed,
		// while fatal errors still throw to the caller.
		builder.setErrorHandler(new DefaultHandler());
		return builder;
	}
}
