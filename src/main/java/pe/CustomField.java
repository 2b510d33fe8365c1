/*
 * Holds one input widget on a panel with no layout manager, and picks that widget from a field
 * type read from a Properties object. Text-like types get a text field plus either a calendar or a
 * tag button; enum, user and unit types get a combo box; the text type gets a wrapping text area
 * with tag and separator buttons. `setProperties` builds the widgets through `setFieldType` before
 * it fills options, enables them and sizes them. `internalType` then routes `setText`, `getText`,
 * `setBounds` and `setEnabled` to the right child. `isValidValue` checks the current text against
 * the type, and button clicks reach `actionPerformed`, which opens dialogs and edits the text.
 */
package pe;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class CustomField extends JPanel implements ActionListener {
    /**
     * These strings are the accepted values of the "type" property; each maps onto one of the
     * three internal widget kinds below.
     */
    public static final String FIELD_TYPE_ENUM              = "enum";
    public static final String FIELD_TYPE_STRING            = "string";
    public static final String FIELD_TYPE_INT               = "int";
    public static final String FIELD_TYPE_FLOAT             = "float";
    public static final String FIELD_TYPE_DATE              = "date";
    public static final String FIELD_TYPE_TIME              = "time";
    public static final String FIELD_TYPE_USER              = "user";
    public static final String FIELD_TYPE_UNIT              = "unit";
    public static final String FIELD_TYPE_TEXT              = "text";
    public static final String FIELD_TYPE_REFERENCE         = "reference";
    
    /**
     * Selects which child widget the `switch` statements in `setText`, `getText`, `setBounds`,
     * `setFont` and `setEnabled` act on.
     */
    public static final int INTERNAL_TYPE_TEXT              = 0;
    public static final int INTERNAL_TYPE_COMBO             = 1;
    public static final int INTERNAL_TYPE_TEXT_AREA         = 2;

    
    private String name = "";
    private String fieldType = "";
    private String options = "";
    /**
     * Holds only "1" or "0", because `setMandatory` turns every other input into "0".
     */
    private String mandatory = "0";
    private String transitions = "";
    private boolean isTemplate = false;    
    
    /**
     * Patterns come from the translated "date_format" and "time_format" keys; `simpleDate` both
     * checks dates and stamps the separator line.
     */
    private SimpleDateFormat simpleDate;
    private SimpleDateFormat simpleTime;
    
    private JTextField internalText = null;
    private SimpleJComboBox internalCombo = null;
    private JTextArea internalTextArea = null;
    private JScrollPane internalTextAreaScrollPane = null;
    /**
     * Starts as the text kind before any type is set, so text-kind branches must tolerate a null
     * `internalText`.
     */
    private int internalType = INTERNAL_TYPE_TEXT;
    
    private JButton insertResultDelButton;
    private JButton addResultTagButton;
    private JButton calendarButton;
    private ProjectClient projectClient;
    private Dialog parent;
    
    
    
    /**
     * `projectClient` must be stored before `setProperties` runs, since building buttons calls its
     * `translate` and user or unit combos read its `unitTree`.
     */
    CustomField(ProjectClient projectClient, Properties customProperties, Dialog parent) {
        this.projectClient = projectClient;
        // With no layout manager, children get their position and size only from the `setBounds`
        // override.
        setLayout(null);        
        this.parent = parent;
        simpleDate = new SimpleDateFormat(projectClient.translate("date_format"));
        simpleTime = new SimpleDateFormat(projectClient.translate("time_format"));
        if(customProperties != null)setProperties(customProperties);
    }
    
    public void setProperties(Properties customProperties) {
        setName(customProperties.getProperty("name",""));
        // The type must be set before `setOptions`, which fills the combo only when the type is
        // already enum and the combo exists.
        setFieldType(customProperties.getProperty("type",FIELD_TYPE_STRING));
        setOptions(customProperties.getProperty("options",""));
        setMandatory(customProperties.getProperty("mandatory","0"));
        String transitions = customProperties.getProperty("transitions","");
        setTransitions(transitions);
        // Enables the widgets only when transitions is empty, so any value such as "x" disables
        // them; this must follow `setFieldType` so the widgets exist.
        setEnabled("".equals(transitions));
        // combobox population. If no name, visible = false
        if("".equals(getName()))setVisible(false);
        else setVisible(true);
        // User and unit combos are filled from the unit tree here, after `setFieldType` has
        // created `internalCombo`.
        if(internalType == INTERNAL_TYPE_COMBO) {
            if(FIELD_TYPE_USER.equals(fieldType)) {
                Vector u = projectClient.unitTree.getUsers();
                fillWithUnits(internalCombo, u);                
            }
            else if(FIELD_TYPE_UNIT.equals(fieldType)) {
                Vector u = projectClient.unitTree.getUnits();
                fillWithUnits(internalCombo, u);
            }
        }
    }
    
    /**
     * Writes back the same five keys `setProperties` reads; the template flag is not included.
     */
    public Properties getProperties() {
        Properties p = new Properties();
        p.setProperty("name",getName());
        p.setProperty("type",getFieldType());
        p.setProperty("options",getOptions());
        p.setProperty("mandatory",getMandatory());
        p.setProperty("transitions",getTransitions());
        return p;
    }
    
    public String getFieldType() {
        return fieldType;
    }
    
    public void setFieldType(String fieldType) {
        // A repeated call with the same type returns at once. A type matching none of the branches
        // below leaves both `fieldType` and `internalType` unchanged.
        if(this.fieldType.equals(fieldType))return;
        if(FIELD_TYPE_STRING.equals(fieldType) ||
           FIELD_TYPE_INT.equals(fieldType) ||
           FIELD_TYPE_FLOAT.equals(fieldType) ||
           FIELD_TYPE_DATE.equals(fieldType) ||
           FIELD_TYPE_TIME.equals(fieldType) ||
           FIELD_TYPE_REFERENCE.equals(fieldType)) {
            this.fieldType = fieldType;
            internalType = INTERNAL_TYPE_TEXT;    
            internalText = new JTextField();
            add(internalText);
            // Date fields get a calendar button; string, int, float, time and reference fields get
            // the tag button instead.
            if(FIELD_TYPE_DATE.equals(fieldType)) {
                calendarButton = createButton(this, "id_calendar_button", "icons/calendar_small.png");
                add(calendarButton);
            }
            else {
                addResultTagButton = createButton(this, "id_add_tag", "icons/new_small.png");
                add(addResultTagButton);
            }
        }
        if(FIELD_TYPE_ENUM.equals(fieldType) ||
           FIELD_TYPE_USER.equals(fieldType) ||
           FIELD_TYPE_UNIT.equals(fieldType)) {
            this.fieldType = fieldType;
            internalType = INTERNAL_TYPE_COMBO;           
            internalCombo = new SimpleJComboBox();
            add(internalCombo);
        }
        if(FIELD_TYPE_TEXT.equals(fieldType)) {
            this.fieldType = fieldType;
            internalType = INTERNAL_TYPE_TEXT_AREA;            
            // The 1x1 size is only initial, since `setBounds` sizes the scroll pane. Word wrapping
            // plus a never-shown horizontal bar keeps long lines inside the width.
            internalTextArea = new JTextArea(1,1);
            internalTextArea.setLineWrap(true);
            internalTextArea.setWrapStyleWord(true);            
            internalTextArea.setFont(getFont());
            internalTextAreaScrollPane = new JScrollPane(internalTextArea);
            internalTextAreaScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);                       
            add(internalTextAreaScrollPane);
            addResultTagButton = createButton(this, "id_add_tag", "icons/new_small.png");
            add(addResultTagButton);
            insertResultDelButton = createButton(this, "id_insert_del_button", "icons/insertdel.gif");
            add(insertResultDelButton);
        }
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        // Null is ignored. The string is stored for every type, but only enum fields turn it into
        // combo entries.
        if(options == null)return;
        this.options = options;        
        if(!FIELD_TYPE_ENUM.equals(fieldType))return;
        // Clearing first makes a second call replace the entries rather than append to them. Empty
        // pieces from the comma split are skipped.
        internalCombo.removeAllItems();
        Vector optionVector = PEUtil.splitString(options, ',');
        for(int i=0;i<optionVector.size(); i++) {
            String option = (String)optionVector.elementAt(i);
            if(!"".equals(option))internalCombo.addItem(option);
        }                    
    }
    
    public void setText(String text) {
        switch(internalType) {
            case(INTERNAL_TYPE_TEXT):
                if(null != internalText) {
                    internalText.setText(text);
                }
                break;
            case(INTERNAL_TYPE_COMBO):
                if(null != internalCombo) {
                    internalCombo.setSelectedItem(text);
                }
                break;
            case(INTERNAL_TYPE_TEXT_AREA):
                if(null != internalTextArea) {
                    internalTextArea.setText(text);
                    // Moves the caret to the start so a long loaded text shows from its first
                    // line.
                    internalTextArea.setCaretPosition(0);
                }
                break;
        }
    }
    
    /**
     * Cases have no `break`, so when the expected widget is null control falls to the next case.
     * If no case returns, the result is "". A combo with no selection also gives "".
     */
    public String getText() {
        switch(internalType) {
            case(INTERNAL_TYPE_TEXT):
                if(null != internalText)return internalText.getText();
            case(INTERNAL_TYPE_COMBO):
                if(null != internalCombo) {
                    String text = (String) internalCombo.getSelectedItem();
                    if(text == null)text = "";
                    return text;
                }
            case(INTERNAL_TYPE_TEXT_AREA):
                if(null != internalTextArea) {
                    return internalTextArea.getText();
                }
        }
        return "";
    }
    
    // returns "0" for a valid value, otherwise a negative error code
    public String isValidValue() {
        String text = getText();
        if(text == null)return "0";
        text = text.trim();
        // values enclosed in [ and ] or in { and } are not checked here
        if(text.startsWith("[") && text.endsWith("]"))return "0";
        if(text.startsWith("{") && text.endsWith("}"))return "0";
        
        // Runs after the bracket checks, so "[x]" or "{x}" passes even when mandatory. Here "   "
        // trims to empty and fails with "-41".
        if("1".equals(mandatory) && "".equals(text))return "-41";

        // Enum and string values pass once the mandatory check is met; user, unit, text and
        // reference also fall through to "0". Type checks below re-read the untrimmed text.
        if(FIELD_TYPE_ENUM.equals(fieldType))return "0";
        if(FIELD_TYPE_STRING.equals(fieldType))return "0";
        if(FIELD_TYPE_INT.equals(fieldType) && !PEUtil.isIntString(getText()))return "-39";            
        if(FIELD_TYPE_FLOAT.equals(fieldType) && !PEUtil.isFloatString(getText()))return "-40";
        if(FIELD_TYPE_DATE.equals(fieldType) && !PEUtil.checkDate(getText(),simpleDate)) return "-16";
        if(FIELD_TYPE_TIME.equals(fieldType) && !PEUtil.checkDate(getText(),simpleTime)) return "-32";
        return "0";
    }
    
    public String getMandatory() {
        return mandatory;
    }

    public void setMandatory(String mandatory) {
        if("1".equals(mandatory))this.mandatory = "1";
        else this.mandatory = "0";
    }

    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public void setName(String name) {
        if(name != null)this.name = name;        
    }
    
    
    public boolean isTemplate() {
        return isTemplate;
    }

    public void setTemplate(boolean isTemplate) {
        this.isTemplate = isTemplate;
    }

    public String getTransitions() {
        return transitions;
    }

    public void setTransitions(String transitions) {
        this.transitions = transitions;
    }



    /**
     * Adds each unit's name to the combo and skips the entry whose id is "0".
     */
    private void fillWithUnits(JComboBox combo, Vector v) {
        for(int i=0;i<v.size();i++) {
            Unit u = (Unit)v.elementAt(i);
            if("0".equals(u.id))continue;
            combo.addItem(u.name);
        }        
    }


    
    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x,y,width,height);
        switch(internalType) {
            case(INTERNAL_TYPE_TEXT):
                if(internalText != null)internalText.setBounds(0, 0, width-30, height);
                if(FIELD_TYPE_DATE.equals(fieldType)) {
                    if(calendarButton != null) {
                        calendarButton.setBounds(width-20, 0, 20, 20);
                    }
                }
                else {
                    if(addResultTagButton != null)addResultTagButton.setBounds(width-20, 0, 20, 20);
                }
                break;
            case(INTERNAL_TYPE_COMBO):
                if(internalCombo != null)internalCombo.setBounds(0, 0, width-30, height);
                break;
            case(INTERNAL_TYPE_TEXT_AREA):
                if(internalTextAreaScrollPane != null)internalTextAreaScrollPane.setBounds(0, 0, width-30, height);
                if(addResultTagButton != null)addResultTagButton.setBounds(width-20, 0, 20, 20);                
                // The second button sits at y=30, so it is fully visible only when the height is
                // at least 50; text areas report four rows in `getHeightInRows`.
                if(insertResultDelButton != null)insertResultDelButton.setBounds(width-20, 30, 20, 20);
                break;
        }
    }
    
    public int getInternalType() {
        return internalType;
    }

    public void setInternalType(int internalType) {
        this.internalType = internalType;
    }
    
    // internalType has to be set before this method is called
    public int getHeightInRows() {
        switch(internalType) {
            case(INTERNAL_TYPE_TEXT):
                return 1;
            case(INTERNAL_TYPE_COMBO):
                return 1;
            case(INTERNAL_TYPE_TEXT_AREA):
                return 4;
        }
        return 1;
    }
    
    @Override
    public void setFont(Font f) {
        // Only the text-area kind takes the new font. `super.setFont` is not called, and
        // `setFieldType` passes the panel's `getFont()` to a new text area.
        switch(internalType) {                   
            case(INTERNAL_TYPE_TEXT_AREA):
                if(internalTextArea != null)internalTextArea.setFont(f);
                if(internalTextAreaScrollPane != null)internalTextAreaScrollPane.setFont(f);
                break;
        }
    }
    
    
    @Override
    public void setEnabled(boolean enable) {        
        // The text and combo cases have no `break`, so a call reaches every later case. The null
        // checks limit it to widgets that exist, and the buttons are handled afterwards for every
        // kind.
        switch(internalType) {
            case(INTERNAL_TYPE_TEXT):
                if(internalText != null)internalText.setEnabled(enable);
            case(INTERNAL_TYPE_COMBO):
                if(internalCombo != null)internalCombo.setEnabled(enable);
            case(INTERNAL_TYPE_TEXT_AREA):
                if(internalTextArea != null)internalTextArea.setEnabled(enable);
                if(internalTextAreaScrollPane != null)internalTextAreaScrollPane.setEnabled(enable);
                break;
        }
        if(calendarButton != null)calendarButton.setEnabled(enable);
        if(addResultTagButton != null)addResultTagButton.setEnabled(enable);
        if(insertResultDelButton != null)insertResultDelButton.setEnabled(enable);
    }    
    
    
    public void actionPerformed(ActionEvent e) {
        e.getActionCommand();
        Object src = e.getSource();        
        // Inserts the tag chosen in the dialog into the text field or text area through
        // `PEUtil.addTag`. Combo fields have no tag button, so they have no case here.
        if(src == addResultTagButton) {
            SelectTagDialog dialog = new SelectTagDialog(projectClient, parent);
            dialog.showDialog();                                                     
            if(dialog.closedOk()) {
                String action = dialog.getOnAction();                                
                String taskSpecifier = dialog.getTaskSpecifier();                
                String field = dialog.getField();                
                switch(internalType) {
                    case(INTERNAL_TYPE_TEXT):
                        internalText.setText(PEUtil.addTag(internalText.getText(),action,taskSpecifier,field));
                        break;
                    case(INTERNAL_TYPE_TEXT_AREA):
                        internalTextArea.setText(PEUtil.addTag(internalTextArea,action,taskSpecifier,field));
                        break;
                }         
            }                        
        }                            
        // Appends a separator line holding the current date and the current user's unit name,
        // framed by CRLF. Nothing is added if the user's unit is not found.
        if(src == insertResultDelButton) {
            String currentDateString = simpleDate.format(new Date());
            Unit u = projectClient.unitTree.findUnit(projectClient.client.getUserId());
            if(u != null)internalTextArea.append("\r\n--- "+currentDateString+", "+u.name+" ---\r\n");
        }
        // Copies the picked date into the text field; a null result leaves the text unchanged.
        if(src == calendarButton) {
            CalendarDialog calendarDialog = new CalendarDialog(projectClient, parent);
            calendarDialog.showDialog();
            String date = calendarDialog.getSelectedDate();
            if(date != null)internalText.setText(date);
        }
    }
    
    
    /* Creates a button using given properties and returns it */
    private JButton createButton(Container parent, String label, String iconFilename) {
        // The icon is loaded from a relative file name, the label is a translation key used as the
        // tooltip, and the listener is the passed container cast to `ActionListener`; here that is
        // always this panel.
        ImageIcon icon = new ImageIcon(iconFilename);
        JButton button = new JButton(icon);
        button.setToolTipText(projectClient.translate(label));
        button.setMargin(new Insets(2,5,2,5));
        button.setVerticalTextPosition(AbstractButton.BOTTOM);
        button.setHorizontalTextPosition(AbstractButton.CENTER);
        button.setBorderPainted(false);
        Border empty = BorderFactory.createEmptyBorder(2,5,2,5);
        button.setBorder(empty);
        button.addActionListener((ActionListener)parent);
        return button;
    }
    
    
}
