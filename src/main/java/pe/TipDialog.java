/*
 * Shows a modal tip-of-the-day dialog with one translated tip in an HTML pane, and advances a
 * counter kept in projectClient.properties. Each constructor sizes, centers and builds the window,
 * then shows the stored tip number and stores the next one, wrapping after twelve, so each new
 * dialog continues where the last one stopped. The Next button steps through the tips in place.
 * Cancel, Escape or closing the window hides the dialog, and if the show-tips box was cleared,
 * stores show_tip as 0.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

/**
 * This class implements the Dialog form.
 */
public class TipDialog extends JDialog implements ActionListener {
    /*
     * Constants.
     */
    private final static int WIDTH = 420;
    private final static int HEIGHT = 280;
    /**
     * Number of tips; the tip keys run from id_tip_1 to id_tip_12.
     */
    private final static int NO_TIPS = 12;

    /*
     * Attributes.
     */
    private JEditorPane textArea;
    private JButton cancelButton;
    private JButton nextButton;

    private ProjectClient projectClient;

    private JCheckBox showTipCheckbox;

    public TipDialog(ProjectClient projectClient, Dialog parent) {
        super(parent, true);

        this.projectClient = projectClient;

        // The size is set before centerDialog because centering reads getSize. createGUI must come
        // before setNextMessage because it creates textArea.
        setSize(WIDTH, HEIGHT);
        centerDialog();
        setResizable(false);
        addWindowListener(new WindowEventHandler());
        createGUI();

        setTitle(projectClient.translate("id_tip_of_the_day"));

        setNextMessage();
    }

    /**
     * Same steps as the Dialog-owned constructor, for a Frame owner.
     */
    public TipDialog(ProjectClient projectClient, Frame parent) {
        super(parent, true);

        this.projectClient = projectClient;

        setSize(WIDTH, HEIGHT);
        centerDialog();
        setResizable(false);
        addWindowListener(new WindowEventHandler());
        createGUI();

        setTitle(projectClient.translate("id_tip_of_the_day"));

        setNextMessage();
    }

    /**
     * Shows the dialog as a modal dialog.
     */
    public void showDialog() {
        setVisible(true);
    }

    private void setNextMessage() {
        // Starts at tip 1 when no counter is stored. For example, a stored "12" shows id_tip_12
        // and stores 1, since 13 exceeds NO_TIPS.
        String tipNoStr = projectClient.properties.getProperty("project_client.next_tip_no", "1");
        setInformationMessage(projectClient.translate("id_tip_" + tipNoStr));
        int nextTipNo = PEUtil.string2Int(tipNoStr) + 1;
        if (nextTipNo > NO_TIPS)
            nextTipNo = 1;
        projectClient.properties.setProperty("project_client.next_tip_no", PEUtil.int2String(nextTipNo));
    }

    /**
     * Does nothing without a client; otherwise it places the dialog's center over the client's
     * bounds.
     */
    public void centerDialog() {
        if (projectClient != null) {
            Rectangle r = projectClient.getBounds();
            setLocation(r.x + (r.width - getSize().width) / 2, r.y + (r.height - getSize().height) / 2);
        }
    }

    public void setInformationMessage(String newMessage) {
        // newMessage is inserted unescaped into HTML that the text/html pane renders, so markup in
        // a translated tip is rendered. The heading text is fixed and not translated.
        String message = new StringBuilder("<html><div style=\"font-family:arial;font-size:14pt;font-weight:bold\">").append("Did you know?").append("<br><br></div><div style=\"font-family:arial;font-size:12pt;font-weight:bold\">").append(newMessage).append("</div></html>").toString();

        textArea.setText(message);
    }

    public void actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();
        // Cancel comes from the button or the Escape keystroke. A cleared box stores show_tip as
        // 0; a checked box leaves any stored value unchanged.
        if (e.getSource() == cancelButton || actionCommand.equals("Cancel")) {
            if (!showTipCheckbox.isSelected())
                projectClient.properties.setProperty("project_client.show_tip", "0");
            setVisible(false);
        }
        // Next shows the following tip and advances the stored counter again without closing.
        if (e.getSource() == nextButton) {
            setNextMessage();
        }
    }

    /**
     * Closing the window follows the same rule as Cancel.
     */
    class WindowEventHandler extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            if (!showTipCheckbox.isSelected())
                projectClient.properties.setProperty("project_client.show_tip", "0");
            setVisible(false);
        }
    }

    private void createGUI() {
        getContentPane().setLayout(new BorderLayout());

        JToolBar tb = createToolBar(Color.white);
        JPanel panel = createMainPanel(Color.white);

        getContentPane().add(tb, BorderLayout.NORTH);
        getContentPane().add(panel, BorderLayout.CENTER);

        // Escape should work as a cancel
        KeyStroke cancel = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
        rootPane.registerKeyboardAction(this, "Cancel", cancel,
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Uses a null layout with absolute bounds: a 128-pixel picture on the left, the tip pane to
     * its right and the checkbox below, all within the fixed 420-pixel width.
     */
    private JPanel createMainPanel(Color bg) {
        JPanel mainPanel = new JPanel(null);
        mainPanel.setBackground(bg);

        String iconPath = "icons/tip_large.png";
        ImageIcon picture = new ImageIcon(iconPath);
        JLabel pictureLabel = new JLabel(picture);
        pictureLabel.setBounds(10, 10, 128, 128);

        mainPanel.add(pictureLabel);

        textArea = createTextArea(mainPanel, 150, 10, 250, 170);

        showTipCheckbox = createCheckBox(mainPanel, projectClient.translate("id_show_tips_on_startup"), 10, 190, 400);
        // Checked by default, so closing without touching the box keeps tips enabled.
        showTipCheckbox.setSelected(true);

        return mainPanel;
    }

    private JToolBar createToolBar(Color bg) {
        JToolBar toolBar = new JToolBar();
        toolBar.setBackground(bg);
        toolBar.setFloatable(false);
        cancelButton = createButton(this, "id_cancel", "icons/cancel.png", bg);
        toolBar.add(cancelButton);
        nextButton = createButton(this, "id_next", "icons/next.png", bg);
        toolBar.add(nextButton);
        return toolBar;
    }

    private JButton createButton(Container parent, String label, String iconFilename, Color bg) {
        ImageIcon icon = new ImageIcon(iconFilename);
        JButton button = new JButton(icon);
        if (projectClient != null)
            button.setToolTipText(projectClient.translate(label));

        button.setMargin(new Insets(2, 5, 2, 5));
        button.setVerticalTextPosition(AbstractButton.BOTTOM);
        button.setHorizontalTextPosition(AbstractButton.CENTER);
        button.setBorderPainted(false);
        button.setBackground(bg);
        Border empty = BorderFactory.createEmptyBorder(2, 5, 2, 5);
        button.setBorder(empty);
        button.addActionListener((ActionListener) parent);

        return button;
    }

    /**
     * Adds the scroll pane to parent but returns the inner editor pane, so the caller keeps the
     * pane for setText.
     */
    private JEditorPane createTextArea(Container parent, int x, int y, int width, int height) {
        JEditorPane t = new JEditorPane();
        t.setEditable(false);
        t.setBackground(Color.white);
        t.setContentType("text/html");

        JScrollPane sp = new JScrollPane(t);
        sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setBounds(x, y, width, height);
        parent.add(sp);
        return t;
    }

    private JCheckBox createCheckBox(Container parent, String label, int x, int y, int width) {
        JCheckBox c = new JCheckBox(label);
        c.setBackground(parent.getBackground());
        c.setBounds(x, y, width, 20);
        if (parent != null)
            parent.add(c);
        return c;
    }
}
