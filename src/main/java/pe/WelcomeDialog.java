package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * Welcome dialog.
 * 
 */
public class WelcomeDialog extends JDialog implements ActionListener {

    private static final int WIDTH = 401;

    private static final int HEIGHT = 290;

    // GUI.
    private JButton cancelButton;

    /**
     * Supplies the translations and the frame bounds used to centre the dialog.
     */
    private ProjectClient projectClient;

    /**
     * Implement window event handler.
     */
    class WindowEventHandler extends WindowAdapter {
        /**
         * Closing the window hides it, the same as the cancel actions.
         */
        public void windowClosing(WindowEvent e) {
            setVisible(false);
        }

        public void windowOpened(WindowEvent e) {
        }
    }

    /**
     * Constructor.
     */
    public WelcomeDialog(ProjectClient projectClient) {
        super(projectClient, "", true);
        this.projectClient = projectClient;
        setTitle(translate("id_welcome_to_pe"));
        // Set dialog size and position.
        setSize(WIDTH, HEIGHT);
        Rectangle r = projectClient.getBounds();
        // Centres the dialog on the frame. For example, for a frame at x=100 with width 801, x =
        // 100 + (801 - 401) / 2 = 300; the vertical position is worked out the same way.
        setLocation(r.x + (r.width - getSize().width) / 2, r.y + (r.height - getSize().height) / 2);
        setResizable(false);
        addWindowListener(new WindowEventHandler());
    }

    /**
     * Show Dialog.
     */
    public void showDialog() {
        // The content is created here rather than in the constructor. Because the dialog is modal,
        // setVisible returns only once the dialog is hidden.
        createGUI(projectClient);
        setVisible(true);
    }

    /**
     * Perform GUI actions.
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        // The Escape binding sends the "Cancel" command, so both cancel paths end here.
        if ((src == cancelButton) || ("Cancel".equals(e.getActionCommand())))
            setVisible(false);
    }

    /**
     * Create GUI.
     */
    private void createGUI(ProjectClient projectClient) {
        // Create GUI.
        getContentPane().setLayout(new BorderLayout());
        JToolBar tb = createToolBar(Color.white);
        JPanel loginPanel = createPanel(Color.white);
        getContentPane().add(tb, BorderLayout.NORTH);
        getContentPane().add(loginPanel, BorderLayout.CENTER);
        // Register Cancel key.
        KeyStroke cancel = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
        // The key is bound on release for the whole root pane, so Escape works whichever component
        // has focus.
        rootPane.registerKeyboardAction(this, "Cancel", cancel, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Create tool bar.
     */
    private JToolBar createToolBar(Color bg) {
        JToolBar toolBar = new JToolBar();
        toolBar.setBackground(bg);
        toolBar.setFloatable(false);
        // Standard buttons.
        cancelButton = createButton(this, "id_cancel", "icons/cancel.png", bg);
        toolBar.add(cancelButton);
        return toolBar;
    }

    /**
     * Create main panel.
     */
    private JPanel createPanel(Color bg) {
        // Create main panel.
        JPanel panel = new JPanel(null);
        panel.setBackground(bg);
        int cx = 20;
        int cy = 60;
        int h = 30;
        // Controls.
        ImageIcon picture = new ImageIcon("icons/loginbar.png");
        JLabel pictureLabel = new JLabel(picture);
        pictureLabel.setBounds(0, 0, 395, 44);
        panel.add(pictureLabel);
        JTextArea text = createTextArea(panel, "", cx, cy, 350, h * 3);
        text.setText(translate("id_welcome_to_pe_text"));
        cy += h * 4;
        JLabel copyright = new JLabel("(c) Copyright Example Software 2002-2007. All rights reserved.");

        copyright.setBounds(cx, cy, 360, h);
        panel.add(copyright);
        return panel;
    }

    /**
     * Create button.
     */
    private JButton createButton(Container parent, String label, String iconFilename, Color bg) {
        ImageIcon icon = new ImageIcon(iconFilename);
        JButton button = new JButton(icon);
        button.setToolTipText(translate(label));
        button.setMargin(new Insets(2, 5, 2, 5));
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setBorderPainted(false);
        button.setBackground(bg);
        Border empty = BorderFactory.createEmptyBorder(2, 5, 2, 5);
        button.setBorder(empty);
        // The parent is cast to ActionListener, so it must implement that interface; this dialog
        // passes itself.
        button.addActionListener((ActionListener) parent);
        return button;
    }

    /**
     * Create unit list.
     */
    private UnitJList createUnitList(Container parent, String label, int x, int y, int widthLabel, int widthTextField,
            int height, boolean scrollbar) {
        JLabel nameLabel = new JLabel(translate(label), SwingConstants.LEFT);
        nameLabel.setBounds(x, y, widthLabel, 20);

        if (parent != null)
            parent.add(nameLabel);

        // The list sits to the right of its label, at x + widthLabel. When scrollbar is set, the
        // list is wrapped in a scroll pane with no horizontal bar, and the bounds are set on the
        // pane instead of the list.
        UnitJList t = new UnitJList();
        if (scrollbar) {
            JScrollPane sp = new JScrollPane(t);
            sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            sp.setBounds(x + widthLabel, y, widthTextField, height);
            parent.add(sp);
        } else {
            t.setBounds(x + widthLabel, y, widthTextField, height);
            if (parent != null)
                parent.add(t);
        }
        return t;
    }

    /**
     * Create text area.
     */
    private JTextArea createTextArea(Container parent, String label, int x, int y, int width, int height) {
        JTextArea t = new JTextArea(1, 1);
        t.setLineWrap(true);
        t.setWrapStyleWord(true);
        t.setFont(getFont());
        t.setEditable(false);
        JScrollPane sp = new JScrollPane(t);
        sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBounds(x, y, width, height);
        if (parent != null)
            parent.add(sp);
        // The text area itself is returned, not the scroll pane, so callers can set its text. It
        // is read-only and wraps at word boundaries.
        return t;
    }

    /**
     * Fill choice.
     */
    private void fillChoice(XMLContainer xmlContainer, JComboBox c, String table, String element, String attribute) {
        c.removeAllItems();
        // Read entries.
        for (int i = 1; i < 1000; i++) {
            String text = xmlContainer.getAttribute(table + "." + element + "." + Integer.toString(i) + "."
                    + attribute);
            if (text == null)
                return;
            c.addItem(text);
        }
    }

    /**
     * Translate string.
     */
    protected String translate(String id) {
        return projectClient.translate(id);
    }
}
