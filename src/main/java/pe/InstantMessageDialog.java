/*
 * Shows one instant message in a non-modal Swing dialog and lets the user send text, change its
 * recipient list, delete the message or open the task with the same id. Each change goes straight
 * to the server through projectClient.client.callService. fillData reloads the message by id, and
 * a Swing timer calls it every 5000 ms while projectClient.isUpdateEnabled() is true, so the shown
 * text and recipients follow the server. messageId is shared state: when it is null or empty, the
 * first send creates an InstantMessage only to get a new id. Closing stores the window size, stops
 * the timer and tells projectClient to hide the dialog for this id.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class InstantMessageDialog extends StandardDialog {

   /**
    * Id of the shown message; null or empty means no message exists yet, and the first send in
    * actionPerformed fills it in.
    */
   private String messageId;
   private UnitJList to;
   private JTextArea text;
   private JTextArea addText;
   private JButton addUserButton;
   private JButton deleteUserButton;
   private Unit unitTree;

   /**
    * Polling timer; cancelDialog stops it and sets it to null, so it lives only while the dialog
    * is open.
    */
   private javax.swing.Timer timer = null;

   // Local buttons
   private JButton sendMessageButton;
   private JButton editButton;
   private JButton deleteMessageButton;

   /**
    * The timer starts here, before the dialog is shown, and passes this dialog as its listener, so
    * each tick arrives in actionPerformed with the timer as source.
    */
   public InstantMessageDialog(ProjectClient projectClient, String messageId, Unit unitTree) {
      super(projectClient);
      this.messageId = messageId;
      this.unitTree = unitTree;

      // Start a timer to check for new messages from this user
      timer = new javax.swing.Timer(5000, this);
      timer.start();
   }

   /**
    * Same as the other constructor, but the dialog is owned by the given parent dialog.
    */
   public InstantMessageDialog(ProjectClient projectClient, String messageId, Unit unitTree, Dialog parent) {
      super(projectClient, parent);
      this.messageId = messageId;
      this.unitTree = unitTree;

      // Start a timer to check for new messages from this user
      timer = new javax.swing.Timer(5000, this);
      timer.start();
   }

   protected String getDialogTitle() {
      return translate("id_message");
   }

   /**
    * Falls back to 500 by 400 when no size is stored; storeProperties writes the same two keys on
    * close, so the dialog reopens at its last size.
    */
   protected Dimension getDialogSize() {
      int w = PEUtil.string2Int(projectClient.properties.getProperty("instant_message_dialog.w", "500"));
      int h = PEUtil.string2Int(projectClient.properties.getProperty("instant_message_dialog.h", "400"));
      return new Dimension(w,h);
   }

   protected boolean isDialogModal() {
      return false;
   }

   /**
    * Each text or list is replaced only when it differs from the server value, so a poll with no
    * changes leaves the caret and list selection alone. With no message id there is nothing to
    * delete, so the delete button is disabled. Always returns true.
    */
   protected boolean fillData() {
      if (messageId != null && !"".equals(messageId)) {
         InstantMessage im = getMessage(messageId);
         if (im != null) {
            // Set title text
            Unit createdByUnit = unitTree.findUnit(im.getCreatedBy());
            // The title changes only when the creator id resolves to a unit in unitTree.
            if (createdByUnit != null) {
               setTitle(translate("id_message_from") + " " + createdByUnit.name);
            }

            if (!text.getText().equals(im.getMessage())) {
               text.setText(im.getMessage());
            }

            // Compares the list's unit id string with the message's to string; on any difference,
            // the list is cleared and rebuilt from the server value.
            String units = to.getUnits();
            if (!units.equals(im.getTo())) {
               to.removeAll();
               populateUnitJList(to, im.getTo(), unitTree);
            }
         }
      }
      else {
         deleteMessageButton.setEnabled(false);
      }
      return true;
   }

   /**
    * Nothing is kept locally to save, because each change is sent to the server as soon as it is
    * made.
    */
   protected boolean saveData() {
      return true;
   }

   /**
    * Also reached after a delete. Properties are stored while the bounds are still valid, and the
    * timer is stopped before it is set to null, so no later tick can call fillData on a closed
    * dialog.
    */
   protected boolean cancelDialog() {
      storeProperties();
      
      timer.stop();
      timer = null;
      projectClient.hideInstantMessageDialog(getMessageId());
      return true;
   }

   protected JPanel createMainPanel(Color bg) {
      setResizable(true);

      JPanel mainPanel = new JPanel();
      mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
      mainPanel.setBackground(bg);
      mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

      int h = 30;
      int cy = 0;

      // To
      JPanel toPanel = new JPanel(null);
      toPanel.setBackground(bg);

      to = createUnitList(toPanel, "id_to", 10, cy, 40, 190, h*2-10, true);

      // Add user button
      addUserButton = createButton(this, "id_add_user_button", "icons/add_user_small.png", bg);
      addUserButton.setBounds(250, cy, 20, 20);
      toPanel.add(addUserButton);
      // cy moves down by one 30 pixel row, so the delete button sits just below the add button.
      cy+=h;

      // Delete user button
      deleteUserButton = createButton(this, "id_delete_user_button", "icons/delete_user_small.png", bg);
      deleteUserButton.setBounds(250, cy, 20, 20);
      toPanel.add(deleteUserButton);

      // The panel uses absolute positions, so a fixed 300 by 70 size stops the vertical BoxLayout
      // from stretching or squeezing it.
      toPanel.setMinimumSize(new Dimension(300, 70));
      toPanel.setPreferredSize(new Dimension(300, 70));
      toPanel.setMaximumSize(new Dimension(300, 70));
      mainPanel.add(toPanel);

      // Text, message
      text = new JTextArea(1,1);
      text.setLineWrap(true);
      text.setWrapStyleWord(true);
      text.setFont(getFont());
      // Read-only view of the message text; new text is typed into addText below.
      text.setEditable(false);

      JScrollPane sp = new JScrollPane(text);
      sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      sp.setMinimumSize(new Dimension(40, 40));
      sp.setPreferredSize(new Dimension(320, 100));
      sp.setMaximumSize(new Dimension(3000, 3000));
      mainPanel.add(sp);

      // Add text panel
      JPanel enterMessagePanel = new JPanel();
      enterMessagePanel.setLayout(new BoxLayout(enterMessagePanel, BoxLayout.LINE_AXIS));
      enterMessagePanel.setBackground(bg);
      addText = new JTextArea(1,1);
      addText.setLineWrap(true);
      addText.setWrapStyleWord(true);
      addText.setFont(getFont());
      addText.setToolTipText(translate("id_enter_message"));
      
      JScrollPane sp2 = new JScrollPane(addText);
      sp2.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      sp2.setMinimumSize(new Dimension(40, 36));
      sp2.setPreferredSize(new Dimension(320, 36));
      // A maximum height of 36 keeps the input band fixed, so extra height goes to the message
      // view, whose maximum is 3000.
      sp2.setMaximumSize(new Dimension(3000, 36));
      enterMessagePanel.add(sp2);
      sendMessageButton = createButton(this, "id_send_message", "icons/message_large.png", bg);
      enterMessagePanel.add(sendMessageButton);
      mainPanel.add(enterMessagePanel);

      // Add key stroke
      KeyStroke send = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
      // Enter pressed in addText is sent as the Send command, and a released Delete key in the
      // recipient list is sent as the Delete command.
      addText.registerKeyboardAction(this, "Send", send, JComponent.WHEN_FOCUSED);

      KeyStroke delete = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true);
      to.registerKeyboardAction(this, "Delete", delete, JComponent.WHEN_FOCUSED);

      return mainPanel;
   }

   protected void dialogIsOpened() {
      addText.requestFocusInWindow();
   }

   public void actionPerformed(ActionEvent e) {
      String actionCommand = e.getActionCommand();

      if (e.getSource() == timer) {
         // Check for new messages if enabled
         if (projectClient.isUpdateEnabled()) {
            // Skipped while a send is in progress, because the send path turns updates off around
            // its server call.
            fillData();
         }
      }
      else if (e.getSource() == addUserButton) {
         // This local unitTree hides the field of the same name. The selection is read after
         // showDialog returns, and null means nothing was chosen.
         UnitTree unitTree = new UnitTree(projectClient, this);
         unitTree.showDialog();

         Unit selectedUnit = unitTree.getSelectedUnit();
         if (selectedUnit != null) {
            to.addElement(selectedUnit);
            setToMessage(messageId, to.getUnits());
         }
      }
      else if (e.getSource() == deleteUserButton || "Delete".equals(actionCommand)) {
         DefaultListModel listModel = (DefaultListModel)to.getModel();
         Object[] selectedValues = to.getSelectedValues();
         // The server update runs once for each removed unit. For example, removing two units
         // sends two calls, and the second one already leaves out both.
         for (int i = 0; i < selectedValues.length; i++) {
            listModel.removeElement(selectedValues[i]);
            setToMessage(messageId, to.getUnits());
         }
      }
      else if (e.getSource() == sendMessageButton || "Send".equals(actionCommand)) {
         // All line breaks are removed before the empty check, so input made only of Enter
         // presses, such as two line breaks, counts as empty and is rejected.
         String message = PEUtil.replaceAllStrings(addText.getText(), "\n", "");
         if ("".equals(message)) {
            addText.setText("");
            errorLog(translate("id_err_no_message"), null);
            return;
         }

         // Create a new message if no previous one exists
         if (messageId == null || "".equals(messageId)) {
            // This InstantMessage is used only to produce a new id; the object itself is not sent.
            InstantMessage im = new InstantMessage();
            messageId = im.getId();
         }

         // Remove linefeed at end of string
         if (message.endsWith("\n")) {
            message = message.substring(0, message.length()-1);
         }

         // Add message to server and display it
         projectClient.setUpdateEnabled(false);
         boolean sent = sendMessage(messageId, message);
         projectClient.setUpdateEnabled(true);
         if (!sent) {
            return;
         }
         // The message now exists on the server, so it can be deleted.
         deleteMessageButton.setEnabled(true);

         addText.setText("");
         fillData();
      }
      else if (e.getSource() == editButton) {
         // Opens the task whose id equals the message id, then reloads the report tables so they
         // show any edits.
         TaskDialog taskDialog = new TaskDialog(projectClient, messageId, -1, null);
         taskDialog.showDialog();
         projectClient.loadReportTables();
      }
      else if (e.getSource() == deleteMessageButton) {
         MessageDialog messageDialog = new MessageDialog(projectClient, projectClient, true, true, true);
         messageDialog.setTitle(translate("id_delete_message"));
         messageDialog.setInformationMessage(translate("id_sure_delete_message"));
         messageDialog.showDialog();
         // Nothing is deleted unless the user confirms; if the server call fails, the dialog stays
         // open.
         if (!messageDialog.getResponse()) return;

         String response = projectClient.client.callService("deleteMessage", messageId);
         if (!projectClient.responseOk(response)) {
            projectClient.errorLog(translate("id_err_service_failed"), response);
            return;
         }

         cancelDialog();
      }

      // Every event, including those handled above, is also passed on to
      // StandardDialog.actionPerformed.
      super.actionPerformed(e);
   }

   protected void createGUI() {
      getContentPane().setLayout(new BorderLayout());

      JToolBar tb = createToolBar(Color.white);
      JPanel mainPanel = createMainPanel(Color.white);

      getContentPane().add(tb, BorderLayout.NORTH);
      getContentPane().add(mainPanel, BorderLayout.CENTER);

      KeyStroke cancel = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
      // Escape pressed anywhere in the dialog is sent as the Cancel command.
      rootPane.registerKeyboardAction(this, "Cancel", cancel, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
   }

   protected JToolBar createToolBar(Color bg) {
      JToolBar toolBar = new JToolBar();
      toolBar.setBackground(bg);
      toolBar.setFloatable(false);

      cancelButton = createButton(this, "id_close", "icons/cancel.png", bg);
      editButton = createButton(this, "id_edit_connected_task", "icons/edit.png", bg);

      deleteMessageButton = createButton(this, "id_delete_message", "icons/delete.png", bg);

      toolBar.add(cancelButton);
      toolBar.add(deleteMessageButton);
      toolBar.add(editButton);
      // Enabled only when a getTask call for the message id gets an OK response; this is a server
      // call made while the toolbar is built.
      editButton.setEnabled(taskExists(messageId));

      addTools(toolBar, bg);
      return toolBar;
   }

   /**
    * Adds a message to the server with the specified id and message text.
    * Returns false if an error occurred.
    */
   private boolean sendMessage(String messageId, String message) {
      // Send message to server
      User user = unitTree.findUser(projectClient.client.getCurrentUserId());
      // When the current user id does not resolve to a User, nothing is sent and true is returned,
      // so the caller treats the send as done.
      if (user != null) {
         String response = projectClient.client.callService("sendMessage", messageId, message);
         if (!projectClient.responseOk(response)) {
            projectClient.errorLog(translate("id_err_service_failed"), response);
            return false;
         }
      }

      return true;
   }

   /**
    * Sets the to list for a specified message id.
    */
   private boolean setToMessage(String messageId, String to) {
      User user = unitTree.findUser(projectClient.client.getCurrentUserId());
      // Same rule as sendMessage: without a resolved current user, no call is made and the result
      // is true.
      if (user != null) {
         String response = projectClient.client.callService("setToMessage", messageId, to);
         if (!projectClient.responseOk(response)) {
            projectClient.errorLog(translate("id_err_service_failed"), response);
            return false;
         }
      }

      return true;
   }

   /**
    * Returns the InstantMessage with the specified messageId, or null if an
    * error ocurred.
    */
   private InstantMessage getMessage(String messageId) {
      String xmlResponse = projectClient.client.callService("getMessage", messageId);
      // Any response that is not OK gives null, and fillData then leaves the dialog unchanged.
      if (!projectClient.responseOk(xmlResponse)) {
         return null;
      }

      XMLContainer xmlContainer = new XMLContainer();
      xmlContainer.addXMLString(xmlResponse);
      return new InstantMessage(xmlContainer);
   }

   /**
    * Stores dialog size in properties.
    */
   public void storeProperties() {
      // Writes the current width and height under the keys that getDialogSize reads.
      Rectangle bounds = getBounds();
      projectClient.properties.setProperty("instant_message_dialog.w", projectClient.int2String(bounds.width));
      projectClient.properties.setProperty("instant_message_dialog.h", projectClient.int2String(bounds.height));
   }

   // Getters and setters

   public String getMessageId() {
      return messageId;
   }

   public void setMessageId(String messageId) {
      this.messageId = messageId;
   }

   /**
    * Returns true if a task with the specified id exists
    */
   private boolean taskExists(String taskId) {
      String response = projectClient.client.callService("getTask", taskId);
      // Only the OK status matters; the task data in the response is not examined.
      if (!projectClient.responseOk(response)) {
         return false;
      }

      return true;
   }
}
