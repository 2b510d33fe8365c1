/*
 * Lets the logged-in user change their password in a modal dialog with three masked fields:
 * current, new and a repeat of the new one. OK or Ctrl+O checks that the two new entries match,
 * sends the current and new passwords to the "changePassword" service through
 * projectClient.client, and on success stores the new password on the client for loginUserId and
 * closes. A mismatch or a failed response is reported through projectClient.errorLog and leaves
 * the dialog open for another try. Cancel, Escape and closing the window dispose it without
 * calling the service.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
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
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class ChangePasswordDialog extends JDialog implements ActionListener
{
    private static final int WIDTH = 318;
    private static final int HEIGHT = 240;
    
    ProjectClient projectClient;
    
    JButton saveButton;
    JButton cancelButton;
    JPasswordField password;
    JPasswordField newPassword;
    JPasswordField repeatNewPassword;
    
    /**
     * The dialog is modal to the client window, so showDialog blocks until the dialog is hidden.
     */
    public ChangePasswordDialog(ProjectClient projectClient)
    {
        super(projectClient, "", true);
        this.projectClient = projectClient;
        
        setTitle( translate("id_change_password") );
    }
    
    /**
     * Shows the wait cursor while the window is built and restores the normal cursor before the
     * blocking setVisible(true).
     */
    public void showDialog()
    {
    	projectClient.setWaitCursor();
    	if (!initDialog()) {    		
    		projectClient.setNormalCursor();
    		dispose();
    		setVisible(false);
    		return;
    	}
        projectClient.setNormalCursor();        
       	setVisible(true);
    }    
        
    private boolean initDialog()
    {       
        setSize(WIDTH, HEIGHT);


        Rectangle r = projectClient.getBounds();
        int x, y;
        // Centres the dialog over the client window and keeps it at least 10 pixels from the
        // screen's top and left edges.
        x = r.x + (r.width - getSize().width) / 2;
        y = r.y + (r.height - getSize().height) / 2;

        if (x < 10)
            x = 10;
        if (y < 10)
            y = 10;

        setLocation(x, y);

        setResizable(false);

        addWindowListener(new WindowEventHandler());

        // Create GUI
		createGUI();
		
		return true;
    }
    
    
    
    public void actionPerformed(ActionEvent e)
    {
        String actionCommand = e.getActionCommand();
        Object src = e.getSource();
    
        // Save data to server
        if ((src == saveButton)
            || actionCommand.equals("Ok"))
        {
           	// Send data to server
	       	String oldPwd = new String(password.getPassword());
	       	String pwd = new String(newPassword.getPassword());
	       	String repeatPwd = new String(repeatNewPassword.getPassword());
	       	
	       	// The service is called only when both new entries match; otherwise the error is shown
	       	// and the fields are left as typed.
	       	if (!pwd.equals(repeatPwd)) {
	       		projectClient.errorLog( translate("id_err_password_not_identical"), null,isModal(), this);
	       	} else {
	        	String response = projectClient.client.callService("changePassword", oldPwd, pwd);
			
		        // On failure the raw service response is passed to errorLog next to the translated
		        // message.
		        if (!projectClient.responseOk(response))
		        {
		        	projectClient.errorLog( translate("id_err_service_failed"), response,isModal(), this);
	            } else {
	            	// Records the new password for the logged-in user on the client, then closes
	            	// the dialog.
	            	projectClient.client.setPassword(projectClient.loginUserId, pwd);
            		dispose();
            		setVisible(false);
	            }
	        }
        }
        
        // Cancel - close dialog without saving
        if ((src == cancelButton)
            || actionCommand.equals("Cancel"))
        {
            dispose();
            setVisible(false);
        }
    }

    class WindowEventHandler extends WindowAdapter
    {
        public void windowClosing(WindowEvent e)
        {
            dispose();
            setVisible(false);
        }
        
        /**
         * Once the window is open, focus goes to the current-password field.
         */
        public void windowOpened(WindowEvent e)
        {
            password.requestFocusInWindow();          
        }
    }

    private void createGUI()
    {
        getContentPane().setLayout(new BorderLayout());

        Color backColor = getBackground();

        JToolBar tb = createToolBar(Color.white);
        // A fixed toolbar stays docked above the fields.
        tb.setFloatable(false);
                
		JPanel p = createAdvancedPanel(backColor);
		    	
		getContentPane().add(tb, BorderLayout.NORTH);
		getContentPane().add(p, BorderLayout.CENTER);

       	password.requestFocus();

        // --- create cancel keyStroke
        KeyStroke cancel = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);

        // --- create ok keyStroke
        KeyStroke ok = KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK, true);


        // --- add cancel to WHEN_IN_FOCUSED_WINDOW
        rootPane.registerKeyboardAction(this, "Cancel", cancel,
            JComponent.WHEN_IN_FOCUSED_WINDOW);


        // --- add ok to WHEN_IN_FOCUSED_WINDOW
        rootPane.registerKeyboardAction(this, "Ok", ok,
            JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
	
	/**
	 * Uses absolute positions: a 128 by 128 picture at the left, and the three fields in a column
	 * starting at x 158. Each field takes a 20-pixel label plus a 20-pixel box, and cy advances by
	 * 2 * 20 + 10 = 50, so the fields start at y 10, 60 and 110; 158 + 140 = 298 keeps them inside
	 * the 318-pixel dialog.
	 */
	private JPanel createAdvancedPanel(Color bg)
	{
		final int h = 20;
		final int t = 290;
		final int cx = 158;
		int cy = 10;
		
		JPanel container = new JPanel(null);
		
		container.setBackground(bg);
		
		ImageIcon picture = new ImageIcon("icons/key_large.png");
		JLabel pictureLabel = new JLabel(picture);
		pictureLabel.setBounds( 10,0,128,128);  
 		container.add(pictureLabel);

		password = createPasswordField(container, "id_password", cx, cy, 120, 140);
		password.setToolTipText(translate("id_password_tooltip"));
		cy += h*2+10;

		newPassword = createPasswordField(container, "id_new_password", cx, cy, 120, 140);
		newPassword.setToolTipText(translate("id_new_password_tooltip"));
		cy += h*2+10;

		repeatNewPassword = createPasswordField(container, "id_repeat_new_password", cx, cy, 120, 140);
		repeatNewPassword.setToolTipText(translate("id_repeat_new_password_tooltip"));		
		
		return container;
	}

    /**
     * Builds an icon-only button with a translated tooltip and an empty border; parent must
     * implement ActionListener or the cast throws ClassCastException.
     */
    private JButton createButton(Container parent, String label, String iconFilename, Color bg)
    {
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
		button.addActionListener((ActionListener)parent);
					
		return button;
    }

	private JToolBar createToolBar(Color bg)
	{
		JToolBar toolBar = new JToolBar();
		toolBar.setBackground(bg);
        Container parent = this;
				
		saveButton = createButton(parent, "id_ok", "icons/ok.png", bg);
		cancelButton = createButton(parent, "id_cancel", "icons/cancel.png", bg);

		toolBar.add(saveButton);
		toolBar.add(cancelButton);
		
		return toolBar;
	}
	
    private JLabel createLabel(Container parent, String label, int x, int y, int widthLabel)
    {
        JLabel nameLabel = new JLabel(translate(label));
        nameLabel.setBounds(x, y, widthLabel, 20);
        parent.add(nameLabel);
        return nameLabel;
    }
    
    private JTextField createTextField(Container parent, String label, int x, int y, int widthLabel, int widthTextField)
    {
        JLabel nameLabel = new JLabel(translate(label), SwingConstants.LEFT);
        nameLabel.setBounds(x, y, widthLabel, 20);
        parent.add(nameLabel);
        JTextField t = new JTextField();
        t.setBounds(x + widthLabel, y, widthTextField, 20);
        parent.add(t);
        
        return t;
    }
    
    /**
     * Places the label at (x, y) and the masked field directly below it at y + 20, so the field
     * width and not the label width sets the used width.
     */
    private JPasswordField createPasswordField(Container parent, String label, int x, int y, int widthLabel, int widthTextField)
    {
        JLabel nameLabel = new JLabel(translate(label), SwingConstants.LEFT);
        nameLabel.setBounds(x, y, widthLabel, 20);
        parent.add(nameLabel);
        JPasswordField t = new JPasswordField();
        t.setBounds(x, y+20, widthTextField, 20);
        t.setEchoChar('*');
        parent.add(t);
        
        return t;
    }
    
    private JTextArea createTextArea(Container parent, String label, int x, int y, int width, int height)
    {
        JLabel nameLabel = new JLabel(translate(label), SwingConstants.LEFT);
        nameLabel.setBounds(x, y, width, 20);
        parent.add(nameLabel);
        JTextArea t = new JTextArea(1,1);
		t.setLineWrap (true);
		t.setWrapStyleWord (true);
		
		t.setFont(getFont()); // match to GUI
		JScrollPane sp = new JScrollPane(t);
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setBounds(x, y+20, width, height-20);
        parent.add(sp);
        return t;
    }
    
    private JComboBox createComboBox(Container parent, String label, int x, int y, int widthLabel, int widthChoice)
    {
        JLabel nameLabel = new JLabel(translate(label), SwingConstants.LEFT);
        nameLabel.setBounds(x, y, widthLabel, 20);
        parent.add(nameLabel);
        JComboBox c = new JComboBox();
        c.setBounds(x + widthLabel, y, widthChoice, 20);
        parent.add(c);
        return c;
    }

    private JRadioButton createRadioButton(Container parent, String label, int x, int y, int widthLabel)
    {
        JRadioButton c = new JRadioButton(translate(label));
        c.setBounds(x , y, widthLabel + 20, 20);
        c.setBackground(parent.getBackground());
        parent.add(c);
        return c;
    }

    private String int2String(int i)
    {
        return Integer.toString(i);
    }
    
    private int string2Int(String s)
    {
        return string2Int(s, 0);
    }
    
    private int string2Int(String s, int otherwise)
    {
        try
        {
            return Integer.parseInt(s);
        } catch (Exception e)
        {
            return otherwise;
        }
    }

    private String toIntString(String s, int otherwise)
    {
        return int2String(string2Int(s, otherwise));
    }
    
    private String hideInvalidChars(String s)
    {
        return projectClient.hideInvalidChars(s);
    }
    
    private String showInvalidChars(String s)
    {
        return projectClient.showInvalidChars(s);
    }
    
    protected String translate(String id)
    {
        return projectClient.translate(id);
    }
}
