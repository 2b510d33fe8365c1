/*
 * Shows a modal month calendar for entering an amount of work per day, kept in a Properties map
 * keyed by a yyyy-MM-dd date. Callers load the map with setWorkDoneDetails and call showDialog,
 * which builds the window for the current month. They then read isClosedOk, getWorkDoneDetails and
 * getTotalWorkDone. One 6 by 7 grid of text fields is reused for every month: updateCalendar names
 * each visible field with its date and refills it from the map, and setPropertiesFromCalendar
 * copies the fields back before any month change or save. The shared rightNow calendar tracks the
 * shown month and is moved by the previous and next buttons.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class TimesheetDialog extends JDialog implements ActionListener {

    /*
     * Constants.
     */
    private final static int WIDTH = 250;
    private final static int HEIGHT = 200;

    private final static int FEBRUARY = 1; // Zero based

    /*
     * Attributes.
     */
    private String[] days = {
            "id_mon", "id_tue", "id_wed", "id_thu", "id_fri", "id_sat", "id_sun"};
    /**
     * Full day-name keys in Sunday-first column order, used for tooltips when first_weekday is not
     * monday; days holds the Monday-first order.
     */
    private String[] daysUS = {
            "id_sun", "id_mon", "id_tue", "id_wed", "id_thu", "id_fri", "id_sat"};
    /**
     * Short header keys in Monday-first order; daysUSShort holds the Sunday-first order, and
     * createLabelPanel picks one by the translated first_weekday value.
     */
    private String[] daysShort = {
            "id_mo", "id_tu", "id_we", "id_th", "id_fr", "id_sa", "id_su"};
    private String[] daysUSShort = {
            "id_su", "id_mo", "id_tu", "id_we", "id_th", "id_fr", "id_sa"};
    /**
     * Indexed by the zero-based month taken from Calendar.MONTH minus its actual minimum.
     */
    private String[] months = {
            "id_jan", "id_feb", "id_mar", "id_apr", "id_may", "id_jun",
            "id_jul", "id_aug", "id_sep", "id_oct", "id_nov", "id_dec"};
    int[] DaysInMonth = {31,28,31,30,31,30,31,31,30,31,30,31};

    /**
     * Fixed format for property keys and field names, independent of the translated date_format
     * used for display.
     */
    private static SimpleDateFormat simpleSqlDate = new SimpleDateFormat("yyyy-MM-dd");
    private String dateFormat;
    private SimpleDateFormat simpleDate;

    /**
     * Holds the shown month. updateCalendar moves it to day 1 and getSelectedDate sets its day, so
     * several methods read and change it.
     */
    private Calendar rightNow;
    /**
     * Day of the shown month picked through an action command; 0 means none.
     */
    private int selectedDay = 0;    // None selected

    private JPanel calendarView;

    // Contains a property per date - format yyyy-MM-dd
    private Properties workDoneProperties = new Properties();

    // Flag that is set to true when leaving the dialog with the save button
    private boolean closedOk = false;

    private XMLContainer xmlContainer;

    private JButton saveButton;
    private JButton cancelButton;
    private JButton previousButton;
    private JButton nextButton;

    private Font plainFont = null;
    private Font boldFont = null;

    private ProjectClient projectClient;

    /*
     * Constructors.
     */
    public TimesheetDialog(ProjectClient projectClient, Dialog parent) {
        // Modal dialog owned by parent. The title is set only after projectClient is stored,
        // because translate needs it.
        super(parent, "", true);

        this.projectClient = projectClient;

        setTitle(translate("id_calendar"));

        // The display format comes from translation, so getSelectedDate follows the user's
        // language settings.
        dateFormat = translate("date_format");
        simpleDate = new SimpleDateFormat(dateFormat);
    }

    /*
     * Public methods.
     */

    /**
     * Shows the dialog as a modal dialog.
     */
    public void showDialog() {
        // initDialog resets rightNow to today and fills the grid from workDoneProperties, so
        // setWorkDoneDetails must run before this for stored values to appear. setVisible blocks
        // until the modal dialog is hidden.
        initDialog();
        setVisible(true);
    }

    /**
     * Returns the selected date as a string in the local format.
     *
     * @return The selected date as a string in the local format.
     */
    public String getSelectedDate() {
        // 0 is the no-selection value; string2Int also yields 0 for an unparsable command.
        if (selectedDay == 0)
            return null;

        // Setting the day changes rightNow, which updateCalendar resets to day 1 on its next run.
        rightNow.set(Calendar.DATE, selectedDay);
        Date date = rightNow.getTime();
        String currentDateString = simpleDate.format(date);
        return currentDateString;
    }

    /*
     * Private methods.
     */

    private void initDialog() {
        setSize(WIDTH, HEIGHT);

        int x, y;
        Rectangle r = projectClient.getBounds();

        // Centers over the client window. For example, a client at x 0 with width 200 gives (200 -
        // 250) / 2 = -25, which the clamp below raises to 10.
        x = r.x + (r.width - getSize().width) / 2;
        y = r.y + (r.height - getSize().height) / 2;

        if (x < 10)
            x = 10;

        if (y < 10)
            y = 10;

        setLocation(x, y);

        setResizable(false);
        addWindowListener(new WindowEventHandler());

        // rightNow starts at today, so the first view is the current month.
        rightNow = Calendar.getInstance();

        createGUI();
    }

    public void actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();
        // Save comes from the toolbar button or from the Ctrl+S keystroke, which sends the command
        // "Save".
        if (e.getSource() == saveButton || "Save".equals(actionCommand)) {
            // A failed check keeps the dialog open on the same month. Entries that passed before
            // the bad one are already stored in workDoneProperties.
            if (!setPropertiesFromCalendar(calendarView)) {
                projectClient.errorLog(translate("id_err_float_value"), null, isModal(), this);
                return;
            }
            // closedOk is set only on this path. Cancel, Escape and window closing leave it false,
            // even when month navigation has already copied edits into workDoneProperties.
            closedOk = true;
            dispose();
            setVisible(false);
        } else if (e.getSource() == cancelButton || "Cancel".equals(actionCommand)) {
            dispose();
            setVisible(false);
        } else if (e.getSource() == previousButton) {
            // Fields are copied out before the month moves, because updateCalendar renames and
            // refills every field and would drop text not yet stored.
            if (!setPropertiesFromCalendar(calendarView)) {
                projectClient.errorLog(translate("id_err_float_value"), null, isModal(), this);
                return;
            }
            rightNow.add(Calendar.MONTH, -1);
            updateCalendar(calendarView);
        } else if (e.getSource() == nextButton) {
            if (!setPropertiesFromCalendar(calendarView)) {
                projectClient.errorLog(translate("id_err_float_value"), null, isModal(), this);
                return;
            }
            rightNow.add(Calendar.MONTH, +1);
            updateCalendar(calendarView);
        } else {
            // Any other source is taken as a day pick whose command is the day number. An empty
            // command is ignored and a non-number gives 0, meaning no selection. The dialog is
            // hidden but not disposed.
            String dayStr = e.getActionCommand();
            if (!"".equals(dayStr)) {
                selectedDay = string2Int(dayStr);
                setVisible(false);
            }
        }
    }

    /**
     * Closing the window acts like Cancel, so closedOk stays false.
     */
    class WindowEventHandler extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            dispose();
            setVisible(false);
        }
    }

    /**
     * Order matters: createToolBar sets the button fields that actionPerformed compares against,
     * and updateCalendar needs both the grid and rightNow before it fills values from the map.
     */
    private void createGUI() {
        // Create a content panel
        getContentPane().setLayout(new BorderLayout());

        JToolBar tb = createToolBar(Color.white);
        calendarView = createCalendar();
        updateCalendar(calendarView);

        JPanel contentPanel = new JPanel(new BorderLayout());
        JPanel labelPanel = createLabelPanel();
        contentPanel.add(labelPanel, BorderLayout.NORTH);
        contentPanel.add(calendarView, BorderLayout.CENTER);

        getContentPane().add(tb, BorderLayout.NORTH);
        getContentPane().add(contentPanel, BorderLayout.CENTER);

        // Escape should work as a cancel
        KeyStroke cancel = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
        // Both keystrokes fire on key release and deliver command strings that actionPerformed
        // matches when the source is not a button.
        rootPane.registerKeyboardAction(this, "Cancel", cancel,
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // CTRL+S should work as a save
        KeyStroke save = KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK, true);
        rootPane.registerKeyboardAction(this, "Save", save,
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Builds an icon-only button with a translated tooltip. parent must implement ActionListener,
     * or the cast fails. The icon is loaded from a file path relative to the working directory.
     */
    private JButton createButton(Container parent, String label, String iconFilename, Color bg) {
        ImageIcon icon = new ImageIcon(iconFilename);
        JButton button = new JButton(icon);
        button.setToolTipText(translate(label));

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

    private JButton createCalendarButton(Container parent, String label, Color bg) {
        JButton button = new JButton(translate(label));

        button.setMargin(new Insets(2, 5, 2, 5));
        button.setVerticalTextPosition(AbstractButton.BOTTOM);
        button.setHorizontalTextPosition(AbstractButton.CENTER);
        button.setBorderPainted(false);
        button.setBackground(bg);
        button.addActionListener((ActionListener) parent);

        return button;
    }

    private JTextField createCalendarTextField(Container parent, String label, Color bg) {
        JTextField field = new JTextField();
        field.setMargin(new Insets(2, 5, 2, 5));
        field.setBackground(bg);

        return field;
    }

    private JToolBar createToolBar(Color bg) {
        JToolBar toolBar = new JToolBar();
        toolBar.setBackground(bg);
        saveButton = createButton(this, "id_save", "icons/save.png", bg);
        cancelButton = createButton(this, "id_cancel", "icons/cancel.png", bg);
        previousButton = createButton(this, "id_prev_month", "icons/previous.png", bg);
        nextButton = createButton(this, "id_next_month", "icons/next.png", bg);
        toolBar.add(saveButton);
        toolBar.add(cancelButton);
        toolBar.add(previousButton);
        toolBar.add(nextButton);
        return toolBar;
    }

    /**
     * 42 cells are enough for any month: at most 6 leading blanks plus 31 days fit in six rows.
     * Every loop over the grid relies on a cell's index being cols + rows * 7.
     */
    private JPanel createCalendar() {
        JPanel calendar = new JPanel();
        calendar.setLayout(new GridLayout(6, 7));
        JTextField field;
        for (int rows = 0; rows < 6; rows++) {
            for (int cols = 0; cols < 7; cols++) {
                field = createCalendarTextField(this, "", Color.white);
                calendar.add(field);
            }
        }

        return calendar;
    }

    private JPanel createLabelPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridLayout(1, 7));

        // The header order must match the one updateCalendar uses; both decide it from the same
        // first_weekday value.
        String firstWeekday = translate("first_weekday");
        boolean europeStandard = (firstWeekday.equals("monday"));

        for (int cols = 0; cols < 7; cols++) {
            JLabel label = null;

            if (europeStandard)
                label = new JLabel(translate(daysShort[cols]));
            else
                label = new JLabel(translate(daysUSShort[cols]));
            label.setHorizontalAlignment(SwingConstants.CENTER);
            panel.add(label);
        }

        return panel;
    }

    private void updateCalendar(JPanel calendar) {
        String firstWeekday = translate("first_weekday");
        boolean europeStandard = (firstWeekday.equals("monday"));

        // The grid is laid out from the 1st, so the day is reset first; this also discards a day
        // set by getSelectedDate.
        rightNow.set(Calendar.DATE, 1);

        int month = rightNow.get(Calendar.MONTH);
        // Normalizes the month to a zero-based index into months.
        month -= rightNow.getActualMinimum(Calendar.MONTH);
        int year = rightNow.get(Calendar.YEAR);
        setTitle(new StringBuilder(String.valueOf(translate(months[month]))).append(" - ").append(year).toString());
        // Finds the column of the 1st. For example, a month starting on Wednesday (DAY_OF_WEEK 4)
        // gives column 2 Monday-first or 3 Sunday-first, and that many leading cells stay hidden.
        int startWeekDay = getWeekDayNr(rightNow.get(Calendar.DAY_OF_WEEK), europeStandard);
        int maxDays = rightNow.getActualMaximum(Calendar.DATE);

        // Today's date, used only to highlight its cell.
        Calendar currentDate = Calendar.getInstance();
        int cMonth = currentDate.get(Calendar.MONTH);
        cMonth -= currentDate.getActualMinimum(Calendar.MONTH);
        int cYear = currentDate.get(Calendar.YEAR);
        int cDay = currentDate.get(Calendar.DATE);

        // This is the key of the 1st. Each day's key is derived from it by PEUtil.increaseDate
        // with offset dayNr - 1.
        String currentDateStr = simpleSqlDate.format(rightNow.getTime());

        JTextField field;
        int dayNr = 0;
        int weekNo;

        for (int rows = 0; rows < 6; rows++) {
            for (int cols = 0; cols < 7; cols++) {
                field = (JTextField) calendar.getComponent(cols + rows * 7);
                // A cell shows a day once the first row reaches the start column, until maxDays
                // cells are filled. For example, in a 30-day month starting at column 2, cells 2
                // to 31 show days 1 to 30 and the rest are hidden.
                if ((rows > 0 || cols >= startWeekDay) && dayNr < maxDays) {
                    // Show day
                    dayNr++;
                    // Week of this row's day in the 1st's column, as the calendar numbers it,
                    // so it rolls over at the year's end by itself.
                    Calendar rowDate = (Calendar) rightNow.clone();
                    rowDate.add(Calendar.DATE, rows * 7);
                    weekNo = rowDate.get(Calendar.WEEK_OF_YEAR);

                    String nextDateStr = PEUtil.increaseDate(currentDateStr, simpleSqlDate, dayNr - 1);
                    // The field name is the date key that setPropertiesFromCalendar and
                    // setCalendarFromProperties use. Hidden cells get an empty name, so both
                    // methods skip them.
                    field.setName(nextDateStr);
                    if (europeStandard)
                        field.setToolTipText(new StringBuilder(String.valueOf(translate(days[cols]))).append(" ").append(translate("id_week")).append(" ").append(int2String(weekNo)).append(" - ").append(dayNr).append(" ").append(translate(months[month])).toString());
                    else
                        field.setToolTipText(new StringBuilder(String.valueOf(translate(daysUS[cols]))).append(" ").append(translate("id_week")).append(" ").append(int2String(weekNo)).append(" - ").append(dayNr).append(" ").append(translate(months[month])).toString());
                    field.setVisible(true);
                } else {
                    field.setName("");
                    field.setVisible(false);
                }

                // Today's cell is painted yellow and takes focus. Other cells are grey in the
                // weekend columns, which are 5 and 6 Monday-first and 0 and 6 Sunday-first.
                if ((cMonth == month) && (cYear == year) && (cDay == dayNr)) {
                    field.setBackground(Color.yellow);
                    field.requestFocusInWindow();
                } else {
                    if (europeStandard) {
                        if ((cols == 5) || (cols == 6))
                            field.setBackground(Color.lightGray);
                        else
                            field.setBackground(Color.white);
                    } else {
                        if ((cols == 0) || (cols == 6))
                            field.setBackground(Color.lightGray);
                        else
                            field.setBackground(Color.white);
                    }
                }
            }
        }

        // Runs last, after every field has its new name, so values land on the right dates.
        setCalendarFromProperties(calendar);
    }

    /**
     * Maps Calendar.DAY_OF_WEEK to a grid column. Monday-first makes Monday 0 and Sunday 6;
     * Sunday-first simply subtracts one. Values outside 1 to 7 give 0.
     */
    private int getWeekDayNr(int weekDay, boolean europeStandard) {
        // Sunday = 1, Monday = 2, etc.
        if (europeStandard) {
            switch (weekDay) {
                case 1:
                    return 6;
                case 2:
                    return 0;
                case 3:
                    return 1;
                case 4:
                    return 2;
                case 5:
                    return 3;
                case 6:
                    return 4;
                case 7:
                    return 5;
                default:
                    return 0;
            }
        } else {
            switch (weekDay) {
                case 1:
                    return 0;
                case 2:
                    return 1;
                case 3:
                    return 2;
                case 4:
                    return 3;
                case 5:
                    return 4;
                case 6:
                    return 5;
                case 7:
                    return 6;
                default:
                    return 0;
            }
        }
    }

    private String int2String(int i) {
        return Integer.toString(i);
    }

    private int string2Int(String s) {
        return string2Int(s, 0);
    }

    /**
     * Any parse failure, including null input, returns otherwise. For example, "12" gives 12, and
     * "abc" gives the fallback.
     */
    private int string2Int(String s, int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return otherwise;
        }
    }

    private String toIntString(String s, int otherwise) {
        return int2String(string2Int(s, otherwise));
    }

    protected String translate(String id) {
        return projectClient.translate(id);
    }

    /**
     * Returns false at the first non-blank value that PEUtil.isPositiveFloatString rejects;
     * entries before it in row order are already written. Blank or whitespace-only text removes
     * that date's key, so clearing a cell deletes its entry.
     */
    private boolean setPropertiesFromCalendar(JPanel calendar) {
        JTextField field;
        for (int rows = 0; rows < 6; rows++) {
            for (int cols = 0; cols < 7; cols++) {
                field = (JTextField) calendar.getComponent(cols + rows * 7);
                String dateStr = field.getName();
                if (!"".equals(dateStr)) {
                    String text = field.getText();
                    if ((text == null) || ("".equals(text.trim()))) {
                        workDoneProperties.remove(dateStr);
                    } else {
                        if (!PEUtil.isPositiveFloatString(text))
                            return false;
                        workDoneProperties.setProperty(dateStr, text);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Overwrites every field, blanking hidden cells and dates without an entry, so no text from
     * the previous month remains.
     */
    private void setCalendarFromProperties(JPanel calendar) {

        JTextField field;
        for (int rows = 0; rows < 6; rows++) {
            for (int cols = 0; cols < 7; cols++) {
                field = (JTextField) calendar.getComponent(cols + rows * 7);
                String dateStr = field.getName();
                if (!"".equals(dateStr)) {
                    String text = workDoneProperties.getProperty(dateStr);
                    if (text != null)
                        field.setText(text);
                    else
                        field.setText("");
                } else {
                    field.setText("");
                }
            }
        }
    }

    /*
     * Public methods.
     */
    public String getWorkDoneDetails() {
        // Serializes the whole map, which covers every month edited, not only the one shown.
        return PEUtil.createSettings(workDoneProperties);
    }

    public void setWorkDoneDetails(String workDoneDetails) {
        // Replaces the map. Call this before showDialog, because the grid is filled from the map
        // when it is built.
        workDoneProperties = PEUtil.parseSettings(workDoneDetails);
    }

    /**
     * Sums every stored value across all months with PEUtil.string2Double; an empty map gives 0.
     */
    public double getTotalWorkDone() {
        Enumeration e = workDoneProperties.elements();
        double totalWorkDone = 0;

        while (e.hasMoreElements()) {
            String     workDone = (String) e.nextElement();
            totalWorkDone += PEUtil.string2Double(workDone);
        }

        return totalWorkDone;
    }

    /**
     * True only after a save whose values all passed the check.
     */
    public boolean isClosedOk() {
        return closedOk;
    }

}
