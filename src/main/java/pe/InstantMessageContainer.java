package pe;

import java.util.Vector;

/**
 * Messages are kept newest first. addMessage inserts at index 0 and, when the container is full,
 * drops the last element. readXml and setMessages do not apply the maxNoMessages cap.
 */
public class InstantMessageContainer {

   private Vector messages;

   /**
    * Maximum number of messages in this container
    */
   public int maxNoMessages = 100;

   public int getMaxNoMessages() {
      return maxNoMessages;
   }

   public void setMaxNoMessages(int maxNoMessages) {
      this.maxNoMessages = maxNoMessages;
   }

   InstantMessageContainer() {
      messages = new Vector();
   }

   /**
    * Reads XML into the InstantMessageContainer tables
    */
   public void readXml(XMLContainer xmlContainer) {
      // Each child is a path that the InstantMessage constructor reads from. Messages are appended
      // after any already held, so reading twice keeps both sets.
      Vector children = xmlContainer.getInstanceComponents("message_list");
      for (int i = 0; i < children.size(); i++) {
         String childPath = (String)children.elementAt(i);
         InstantMessage message = new InstantMessage(xmlContainer, childPath);
         messages.add(message);
      }
   }

   public XMLString toXML() {
      XMLString xml = new XMLString();
      return buildXML(xml);
   }

   private XMLString buildXML(XMLString xml) {
      xml.addStartElement("message_list", null, null);
      for (int i = 0; i < messages.size(); i++) {
         InstantMessage message = (InstantMessage)messages.elementAt(i);
         message.buildXML(xml);
      }
      xml.addEndElement("message_list");
      return xml;
   }

   /**
    * Returns XML that contains all new messages for the specified user
    */
   public XMLString newMessagesXML(Unit unitTree, String userId) {
      XMLString xml = new XMLString();
      return buildXML(xml, unitTree, userId);
   }

   /**
    * Returns XML that contains all old messages for the specified user
    */
   public XMLString oldMessagesXML(Unit unitTree, String userId) {
      XMLString xml = new XMLString();
      return buildOldXML(xml, unitTree, userId);
   }


   /**
    * Returns XML that contains all messages for the specified user
    */
   public XMLString allMessagesXML(Unit unitTree, String userId) {
      XMLString xml = new XMLString();
      return buildAllXML(xml, unitTree, userId);
   }


   /**
    * Returns XML that contains all new messages for the specified user into the specified XMLString object.
    */
   private XMLString buildXML(XMLString xml, Unit unitTree, String userId) {
      xml.addStartElement("message_list", null, null);
      Vector newMessages = getNewMessages(unitTree, userId);
      for (int i = 0; i < newMessages.size(); i++) {
         InstantMessage message = (InstantMessage)newMessages.elementAt(i);
         message.buildXML(xml);
      }
      xml.addEndElement("message_list");
      return xml;
   }

   /**
    * Returns XML that contains all old messages for the specified user into the specified XMLString object.
    */
   private XMLString buildOldXML(XMLString xml, Unit unitTree, String userId) {
      xml.addStartElement("message_list", null, null);
      Vector oldMessages = getOldMessages(unitTree, userId);
      for (int i = 0; i < oldMessages.size(); i++) {
         InstantMessage message = (InstantMessage)oldMessages.elementAt(i);
         message.buildXML(xml);
      }
      xml.addEndElement("message_list");
      return xml;
   }

   /**
    * Returns XML that contains all new and old messages for the specified user into the specified XMLString object.
    */
   private XMLString buildAllXML(XMLString xml, Unit unitTree, String userId) {
      // Add new messages
      xml.addStartElement("message_list", null, null);
      // New messages are written before old ones. A single message_list can therefore hold two
      // newest-first runs, with no message repeated.
      Vector newMessages = getNewMessages(unitTree, userId);
      for (int i = 0; i < newMessages.size(); i++) {
         InstantMessage message = (InstantMessage)newMessages.elementAt(i);
         message.buildXML(xml);
      }

      // Add old messages
      Vector oldMessages = getOldMessages(unitTree, userId);
      for (int i = 0; i < oldMessages.size(); i++) {
         InstantMessage message = (InstantMessage)oldMessages.elementAt(i);
         message.buildXML(xml);
      }

      xml.addEndElement("message_list");
      return xml;
   }

   /**
    * Returns a vector with all new messages for the specified user.
    */
   public Vector getNewMessages(Unit unitTree, String userId) {
      // A message is new for the user when two things hold. The user is addressed in its to list
      // (directly, or through a Worker or Group) or created it. The user's id is also absent from
      // its ';'-separated readBy list. Results keep container order, newest first.
      Vector newMessages = new Vector();
      for (int i = 0; i < messages.size(); i++) {
         InstantMessage m = (InstantMessage)messages.elementAt(i);

         // Current user must be in the "to" list, or be equal to the "createdBy" id.
         if (isUserMemberOfUnitList(unitTree, userId, m.getTo()) || userId.equals(m.getCreatedBy())) {
            // Current user must not have read the message
            if (!isUserInList(userId, m.getReadBy())) {
               newMessages.addElement(m);
            }
         }
      }

      return newMessages;
   }

   /**
    * Returns a vector with all old messages for the specified user.
    */
   public Vector getOldMessages(Unit unitTree, String userId) {
      // This is the same addressing test as getNewMessages, but the id must be in readBy, so an
      // addressed message is in exactly one of the two lists.
      Vector oldMessages = new Vector();
      for (int i = 0; i < messages.size(); i++) {
         InstantMessage m = (InstantMessage)messages.elementAt(i);

         // Current user must be in the "to" list, or be equal to the "createdBy" id.
         if (isUserMemberOfUnitList(unitTree, userId, m.getTo()) || userId.equals(m.getCreatedBy())) {
            // Current user must have read the message
            if (isUserInList(userId, m.getReadBy())) {
               oldMessages.addElement(m);
            }
         }
      }

      return oldMessages;
   }

   /**
    * Returns the InstantMessage with the specified id or null if not found. The
    * specified user will be marked as having read the message if not already
    * done, and marked message will be returned. The InstantMessageContainer
    * does not check if the unit has permission to read this message.
    */
   public InstantMessage getMessage(String userId, String id) {
      // Reading a message has a side effect: the user is added to readBy. A second call by the
      // same user leaves readBy unchanged.
      for (int i = 0; i < messages.size(); i++) {
         InstantMessage m = (InstantMessage)messages.elementAt(i);
         if (id.equals(m.getId())) {
            // Mark message as read
            if (!isUserInList(userId, m.getReadBy())) {
               // A null or blank readBy is replaced by the id alone, so the list never starts with
               // ';'. Example: readBy "u1" and user "u2" gives "u1;u2".
               if (m.getReadBy() == null || "".equals(m.getReadBy().trim())) {
                  m.setReadBy(userId);
               }
               else {
                  m.setReadBy(m.getReadBy() + ";" + userId);
               }
            }
            return m;
         }
      }

      return null;
   }

   public InstantMessage getLastMessage() {
      if (messages.size() == 0) {
         return null;
      }
      else {
         // Index 0 holds the most recently added message, so "last" here means newest.
         return (InstantMessage)messages.elementAt(0);
      }
   }

   public void addMessage(InstantMessage m) {
      // If maxNoMessages was lowered below the current size, each add removes one element and
      // inserts one. The size stays the same rather than shrinking to the new limit.
      if (messages.size() >= maxNoMessages) {
         // Remove last message (oldest)
         messages.remove(messages.size()-1);
      }
      messages.add(0, m);
   }

   /**
    * Updates the message with the same id. Makes all units mark the message as not read.
    * Returns false if not found.
    */
   public boolean updateMessage(InstantMessage m) {
      for (int i = 0; i < messages.size(); i++) {
         InstantMessage message = (InstantMessage)messages.elementAt(i);
         // The stored object is replaced by m at the same index. m's readBy is cleared first, so
         // every addressee sees it as new again.
         if (message.getId().equals(m.getId())) {
            m.setReadBy("");
            messages.set(i, m);
            return true;
         }
      }
      return false;
   }

   /**
    * Removes the specified message from the container based on its id.
    * Returns false if the message could not be found.
    */
   public boolean deleteMessage(String id) {
      for (int i = 0; i < messages.size(); i++) {
         InstantMessage message = (InstantMessage)messages.elementAt(i);
         // Only the first element with this id is removed.
         if (message.getId().equals(id)) {
            messages.remove(i);
            return true;
         }
      }
      return false;
   }

   /**
    * Returns true if the specified user is a member of the specified unit. Units
    * that are in the unitList will be scanned for if the user belongs to them.
    */
   private boolean isUserMemberOfUnitList(Unit unitTree, String userId, String unitList) {
      // Scan all units to see if the user is a member of it
      Vector users = unitTree.splitUnitIdList(unitList);
      for (int i = 0; i < users.size(); i++) {
         String user = (String)users.elementAt(i);

         // Ids that findUnit cannot resolve, or that resolve to another kind of unit, are skipped
         // rather than counted as a match.
         Unit unit = unitTree.findUnit(user);
         if (unit instanceof User) {
            if (unit.id.equals(userId)) {
               return true;
            }
         }
         else if (unit instanceof Worker) {
            Worker worker = (Worker)unit;
            if (worker.containsUser(userId)) {
               return true;
            }
         }
         else if (unit instanceof Group) {
            Group group = (Group)unit;
            if (group.containsUser(userId)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Returns true if the specified unitIdList string contains the userId.
    */
   private boolean isUserInList(String userId, String unitList) {
      // Each ';'-separated id is compared by exact, case-sensitive match.
      Vector users = PEUtil.splitString(unitList, ';');
      for (int i = 0; i < users.size(); i++) {
         String id = (String)users.elementAt(i);
         if (id.equals(userId)) {
            return true;
         }
      }

      return false;
   }

   // Getters and setters

   public Vector getMessages() {
      // This is the field itself, so changes made through it bypass the maxNoMessages cap.
      return messages;
   }

   public void setMessages(Vector messages) {
      this.messages = messages;
   }
}
