/*
 * Asks the user for one line of text in a modal dialog built on StandardDialog. The caller may
 * preset the text and label. fillData copies the text into the field, saveData copies it back, and
 * getText returns it. Pressing Enter in the field saves, sets closeOk and closes, and the base
 * class still handles the event afterwards.
 */
package pe;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Text Input Dialog.
 */
public class TextInputDialog extends StandardDialog implements ActionListener {
    private final static int WIDTH = 355;
    private final static int HEIGHT = 140;

    private JTextField textField;

    private String text = "";
    private String label = "";

    public TextInputDialog(ProjectClient projectClient, String title) {
        super(projectClient, title);
    }

    public TextInputDialog(ProjectClient projectClient, String title, String defaultText) {
        super(projectClient, title);
        setText(defaultText);
    }

    @Override
    protected Dimension getDialogSize() {
        // The dialog is padded beyond the nominal constants, giving 380 by 150 pixels.
        return new Dimension(WIDTH+25, HEIGHT+10);
    }
    /**
     * StandardDialog abstract methods.
     */
    @Override
    protected boolean isDialogModal() {
        return true;
    }

    @Override
    protected boolean fillData() {
        // Whatever was passed to setText or the constructor appears as the initial field content.
        textField.setText(text);
        return true;
    }

    @Override
    protected boolean saveData() {
        text = textField.getText();
        return true;
    }

    @Override
    protected boolean cancelDialog() {
        return true;
    }

    @Override
    protected JPanel createMainPanel(Color bg) {
        JPanel container = new JPanel(null);
        container.setBackground(bg);

        int h = 30;
        int cy = 10;

        // The label is read only here, so setLabel must run before the panel is built for it to
        // show. The field's action listener is this dialog, so Enter reaches actionPerformed.
        textField = createTextField(container, label, 10, cy, 140, 200);
        textField.addActionListener(this);

        return container;
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        // Enter in the field acts as OK. The text is copied out before closing, so getText returns
        // what was typed.
        if (src == textField) {
            // Save data
            saveData();
            closeOk = true;

            // Exit dialog
            dispose();
            setVisible(false);
        }

        // Let base class execute action commands
        super.actionPerformed(e);
    }

    /**
     * Notifies the editor that the dialog is opened.
     */
    @Override
    protected void dialogIsOpened() {
        // Focus goes to the field so the user can type at once.
        textField.requestFocusInWindow();
    }

    public String getText() {
        return text;
    }

    public void setText(String string) {
        text = string;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String string) {
        label = string;
    }

}
