/*
 * Shows a modal About box centred over the client window, listing the edition, version, licensed
 * user count and licence expiry month and year. The user count and expiry come from two client
 * service calls, with fixed fallbacks when a response is not OK. showDialog builds the components
 * on each call before showing the dialog. The toolbar cancel button, the Escape key and closing
 * the window all just hide the dialog. The list and combo box helpers lay out or fill components
 * at absolute positions for null-layout panels.
 */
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

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

public class AboutDialog extends JDialog implements ActionListener
{
    private static final int WIDTH = 401;
    private static final int HEIGHT = 320;
    private JButton cancelButton;
    private ProjectClient projectClient;
    /**
     * Translation keys indexed by month number minus one, so month 1 maps to index 0 and month 12
     * to index 11.
     */
    private String[] months = new String[]{"id_jan", "id_feb", "id_mar", "id_apr", "id_may", "id_jun", "id_jul", "id_aug", "id_sep", "id_oct", "id_nov","id_dec"};
    
    public AboutDialog(ProjectClient parent)
    {
        // The title is left empty here and set on the next lines, because translate goes through
        // projectClient, which is only assigned after super returns.
        super(parent, "", true);
        projectClient = parent;
        setTitle(translate("id_about_dialog"));
        setSize(WIDTH, HEIGHT);
        Rectangle r = parent.getBounds();
        // Centres the dialog on the parent; for example, a parent at x 100 and 801 wide gives 100
        // + (801 - 401) / 2 = 300.
        setLocation(r.x + (r.width - getSize().width)/2, r.y + (r.height - getSize().height)/2);
        setResizable(false);
        addWindowListener(new WindowEventHandler());
    }
    
    public void showDialog()
    {
        createGUI(projectClient);
        setVisible(true);
    }
    
    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();
        // The "Cancel" command is the one bound to the Escape key in createGUI, so both the button
        // and the key end here.
        if(src == cancelButton || "Cancel".equals(e.getActionCommand()) )
        {
            setVisible(false);
        }
    }
    
    class WindowEventHandler extends WindowAdapter
    {
        public void windowClosing(WindowEvent e)
        {
            setVisible(false);
        }
        public void windowOpened(WindowEvent e)
        {
        }
    }
    
    private void createGUI(ProjectClient projectClient)
    {
        getContentPane().setLayout(new BorderLayout());
        
        JToolBar tb = createToolBar(Color.white);
        JPanel aboutPanel = createPanel(Color.white);
        
        getContentPane().add(tb, BorderLayout.NORTH);
        getContentPane().add(aboutPanel, BorderLayout.CENTER);
        
        // The true argument makes the stroke fire on key release rather than key press.
        KeyStroke cancel = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Escape work whichever child inside the dialog
        // has focus.
        rootPane.registerKeyboardAction(this, "Cancel", cancel, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }
    
    private JToolBar createToolBar(Color bg)
    {
        JToolBar toolBar = new JToolBar();
        toolBar.setBackground(bg);
        toolBar.setFloatable(false);
        
        // Stored in the field so actionPerformed can match the event source against it.
        cancelButton = createButton(this, "id_cancel", "icons/cancel.png", bg); toolBar.add(cancelButton);
        return toolBar;
    }
    
    private JPanel createPanel(Color bg)
    {
        // The null layout means every label is placed by setBounds; cy starts at 60 to clear the
        // 44-pixel-high banner drawn at the top.
        JPanel panel = new JPanel(null);
        panel.setBackground(bg);
        int cx = 20;
        int cy = 60;
        int h = 20;
        ImageIcon picture = new ImageIcon("icons/loginbar.png");
        JLabel pictureLabel = new JLabel(picture);
        pictureLabel.setBounds(0,0,395, 44);
        panel.add(pictureLabel);
        
        String productVersion = projectClient.getProductVersion();
        String productVersionText = "Personal";
        // Comparing against the literal keeps a null version safe; null or any unlisted code
        // leaves the default edition text.
        if("pro".equals(productVersion))
        {
            productVersionText = "Professional";
        }
        else if("ent".equals(productVersion))
        {
            productVersionText = "Enterprise";
        }
        else if("scm".equals(productVersion))
        {
            productVersionText = "Enterprise SCM";
        }
        else if("com".equals(productVersion))
        {
            productVersionText = "Commonware";
        }

        JLabel productLabel = new JLabel("Project Engine " + productVersionText);
        productLabel.setBounds(cx, cy, 360, h); 
        panel.add(productLabel);

        // Each row is 20 pixels high; the two increments that follow leave one blank row before
        // the licence lines.
        cy += h;
        JLabel version = new JLabel(translate("id_version") + ": " + "2009:5");
        version.setBounds(cx, cy, 360, h); 
        panel.add(version);
        
        cy += h;
        cy += h;

        // Fallback values shown when a service call does not return an OK response.
        String usersInLicense = "1";
        String expirationDate = "9912";
            
        String response = projectClient.client.callService("getNoUsersInLicense");
        if(projectClient.responseOk(response))
        {
            usersInLicense = response;
        }
        response = projectClient.client.callService("getLicenseExpirationDate");
        if(projectClient.responseOk(response))
        {
            expirationDate = response;
        }
        // The expiry is read as two year digits followed by the month; for example, "1103" gives
        // year "2011" and months[3 - 1] = "id_mar". The month part must convert to 1 through 12,
        // or the array lookup throws.
        String year = "20" + expirationDate.substring(0, 2);
        String month = months[PEUtil.string2Int(expirationDate.substring(2)) - 1];

        JLabel license = new JLabel(translate("id_license") + ": " + usersInLicense + " " + translate("id_users"));
        license.setBounds(cx, cy, 360, h);
        panel.add(license);

        cy += h;
        JLabel expires = new JLabel(translate("id_due_date") + ": " + translate(month) + " " +  year);
        expires.setBounds(cx, cy, 360, h);
        panel.add(expires);
        
        cy += h; 
        cy += h; 
        
        JLabel link = new JLabel("Website: http://www.vendor.example");
        link.setBounds(cx, cy, 360, h); 
        panel.add(link);

        cy += h;
        JLabel email = new JLabel("Email: support@vendor.example");
        email.setBounds(cx, cy, 360, h);
        panel.add(email);
        
        cy += h;
        JLabel copyright = new JLabel("© Copyright Sample Corp 2002-2009. All rights reserved.");
        copyright.setBounds(cx, cy, 360, h); 
        panel.add(copyright);
        
        return panel;
    }
    
    private JButton createButton(Container parent, String label, String iconFilename, Color bg)
    {
        // ImageIcon loads the file from a path relative to the working directory.
        ImageIcon icon = new ImageIcon(iconFilename);
        JButton button = new JButton(icon);
        button.setToolTipText(translate(label));
        button.setMargin(new Insets(2, 5, 2, 5));
        button.setVerticalTextPosition(AbstractButton.BOTTOM);
        button.setHorizontalTextPosition(AbstractButton.CENTER);
        button.setBorderPainted(false);
        button.setBackground(bg);
        Border empty = BorderFactory.createEmptyBorder(2,5,2,5);
        button.setBorder(empty);
        // The parent must implement ActionListener or this cast throws; here the dialog passes
        // itself.
        button.addActionListener((ActionListener)parent);
        return button;
    }

    /**
     * Puts the label at x and the list at x + widthLabel on the same row. With scrollbar set, the
     * list sits inside a scroll pane that never shows a horizontal bar. Only the label and the
     * unscrolled list check parent for null.
     */
    private UnitJList createUnitList(Container parent, String label, int x, int y, int widthLabel, int widthTextField, int height, boolean scrollbar)
    {
        JLabel nameLabel = new JLabel(translate(label), JLabel.LEFT);
        nameLabel.setBounds(x, y, widthLabel, 20);
        if(parent != null) parent.add(nameLabel);
        UnitJList t = new UnitJList();
        if(scrollbar)
        {
            JScrollPane sp = new JScrollPane(t);
            sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            sp.setBounds(x + widthLabel, y, widthTextField, height);
            parent.add(sp);
        }
        else
        {
            t.setBounds(x + widthLabel, y, widthTextField, height);
            if(parent != null) parent.add(t);
        }
        return t;
    }
    
    private void fillChoice(XMLContainer xmlContainer, JComboBox c, String table, String element, String attribute)
    {
        c.removeAllItems();
        // Reads table.element.1.attribute, table.element.2.attribute and so on until a lookup
        // returns null, so numbering must be contiguous from 1. At most 999 items are added, and
        // any earlier items are cleared first.
        for(int i = 1; i < 1000; i++)
        {
            String text = xmlContainer.getAttribute(table + "." + element + "."  + Integer.toString(i) + "." + attribute);
            if(text == null)
            {
                return;
            }
            else
            {
                c.addItem(text);
            }
        }
    }

    protected String translate(String id)
    {
        return projectClient.translate(id);
    }
    
    /**
     * The label takes a 20-pixel row and the scrollable list sits directly below it at the same x
     * and width.
     */
    private SimpleJList createSimpleJList(Container parent, String label, int x, int y, int width, int height)
    {
        JLabel nameLabel = new JLabel(translate(label), JLabel.LEFT);
        nameLabel.setBounds(x, y, width, 20);
        if(parent != null) parent.add(nameLabel);
        SimpleJList t = new SimpleJList();
        JScrollPane sp = new JScrollPane(t);
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setBounds(x, y + 20, width, height);
        parent.add(sp);
        return t;
    }
}
