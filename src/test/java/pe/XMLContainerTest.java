/*
 * Checks that a task tree and an instant message list survive a trip through XML: escaped
 * characters, line breaks, tabs and nesting come back intact, and writing the parsed object again
 * gives the same text.
 */
package pe;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XMLContainerTest {

	@Test
	public void taskTreeRoundTripsThroughXML() {
		Task root = new Task("r1");
		// Ampersand, angle brackets and both quote marks must be escaped in the XML and restored
		// on reading.
		root.title = "A & B <c> \"q\" 'x'";
		root.goalDescr = "line1\r\nline2\ttab";
		root.workLeft = 2.5;
		root.status = Task.STATUS_STARTED;
		Task child = new Task("c1");
		child.title = "child";
		root.addChild(child);
		Task grandChild = new Task("g1");
		grandChild.resultDescr = "x > y\n";
		child.addChild(grandChild);
		root.addChild(new Task("c2"));

		String xml = root.toXMLAll(null, null).getCurrentXML();
		Task read = new Task(xml, false);

		assertEquals(root.title, read.title);
		assertEquals(root.goalDescr, read.goalDescr);
		assertEquals(2, read.getChildren().size());
		assertEquals("g1", ((Task) ((Task) read.getChildren().elementAt(0)).getChildren().elementAt(0)).id);
		// getCurrentXML and toString are expected to give the same text for the same tree.
		assertEquals(xml, read.toXMLAll(null, null).toString());
	}

	@Test
	public void messageListPathsAndRoundTrip() {
		InstantMessageContainer messages = new InstantMessageContainer();
		InstantMessage m1 = new InstantMessage();
		m1.setMessage("first\nline");
		InstantMessage m2 = new InstantMessage();
		m2.setMessage("<b>second</b> & more");
		messages.addMessage(m1);
		messages.addMessage(m2);

		String xml = messages.toXML().toString();
		XMLContainer container = new XMLContainer();
		container.addXMLString(xml);
		assertEquals("message_list", container.getFirstInstanceComponent());
		// Attribute paths join component names and instance numbers with dots; here instance 1
		// holds the first message added.
		assertEquals("first\nline", container.getAttribute("message_list.message.1.message"));
		assertEquals("message", container.getComponentType("message_list.message.0"));

		InstantMessageContainer read = new InstantMessageContainer();
		read.readXml(container);
		assertEquals(xml, read.toXML().toString());
	}
}
