/*
 * Shows a modal month calendar and lets the user pick a day, returning it as text in the
 * translated "date_format" pattern. showDialog builds the window and blocks until a day button,
 * cancel, Escape or window close hides it; the caller then reads getSelectedDate. The rightNow
 * calendar holds the shown month and is always set to its 1st by updateCalendar, which the
 * previous/next buttons call after moving it one month. One grid of 42 buttons is built once and
 * relabelled, hidden and recoloured for each month, with the first weekday taken from the
 * translated "first_weekday" setting.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class CalendarDialog extends JDialog implements ActionListener
{
	private static final int WIDTH = 250;
	private static final int HEIGHT = 200;
	private static final int FEBRUARY = 1;
	private String[] days = { "id_mon", "id_tue", "id_wed", "id_thu", 
							  "id_fri", "id_sat", "id_sun" };
	private String[] daysUS = { "id_sun", "id_mon", "id_tue", "id_wed", 
							  "id_thu", "id_fri", "id_sat"  };
	private String[] daysShort = { "id_mo", "id_tu", "id_we", "id_th", 
							  "id_fr", "id_sa", "id_su" };
	private String[] daysUSShort = { "id_su", "id_mo", "id_tu", "id_we", 
							  "id_th", "id_fr", "id_sa" };
	private String[] months = { "id_jan", "id_feb", "id_mar", "id_apr", 
								"id_may", "id_jun", "id_jul", "id_aug", 
								"id_sep", "id_oct", "id_nov", "id_dec" };
	int[] DaysInMonth = { 31, 28, 31, 30, 31, 30, 
					      31, 31, 30, 31, 30, 31 };
	String dateFormat;
	private SimpleDateFormat simpleDate;
	private Calendar rightNow;
	private int selectedDay = 0;
	private JPanel calendarView;

	private XMLContainer xmlContainer;

	private JButton cancelButton;
	private JButton previousButton;
	private JButton nextButton;
	private Font plainFont = null;
	private Font boldFont = null;
	
	ProjectClient projectClient;

	/**
	 * The dialog is modal to the given parent, so setVisible(true) in showDialog blocks the caller
	 * until the dialog is hidden.
	 */
	public CalendarDialog(ProjectClient projectClient, Dialog parent)
	{
		super(parent, "", true);
		this.projectClient = projectClient;
		
		setTitle(translate("id_calendar"));
		
		// The display pattern comes from the translation table, so a text that is not a valid
		// SimpleDateFormat pattern makes this constructor throw IllegalArgumentException.
		dateFormat = translate("date_format");
		simpleDate = new SimpleDateFormat(dateFormat);
	}
	
	public void showDialog()
	{
		initDialog();		
		setVisible(true);		
	}

	/**
	 * Returns null while no day was picked; otherwise it moves rightNow from the 1st to the picked
	 * day, so picking 15 in the shown month yields that month's 15th formatted with the display
	 * pattern.
	 */
	public String getSelectedDate()
	{
		if (selectedDay == 0) return null;
		
		rightNow.set( Calendar.DAY_OF_MONTH, selectedDay );
		
		return simpleDate.format(rightNow.getTime());
	}
	
	/**
	 * Must run before the dialog is shown, since createGUI and the first updateCalendar need
	 * rightNow, which starts at the current month on each call.
	 */
	private void initDialog()
	{		
		setSize(WIDTH,HEIGHT);
		
		Rectangle r = projectClient.getBounds();
		int x, y;
		// Centres the dialog over the client window and keeps it at least 10 pixels from the
		// screen's top and left edges; a client at x 0 with width 200 gives (200 - 250) / 2 = -25,
		// which is raised to 10.
		x = r.x + (r.width - getSize().width)/2;
	 	y = r.y + (r.height - getSize().height)/2;

	 	if (x < 10)
	 		x = 10;
	 	if (y < 10)
	 		y = 10;

		setLocation(x, y);

		setResizable(false);

		addWindowListener(new WindowEventHandler());
				
		rightNow = Calendar.getInstance();
				
		createGUI();
	}

	public void actionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();

		// Escape reaches this method with the command "Cancel" through the root pane binding; the
		// toolbar buttons are matched by source before the day branch because they carry icons and
		// no text.
		if ((e.getSource() == cancelButton)
			|| "Cancel".equals(actionCommand))
		{
			dispose();
			setVisible(false);
		}

		else if (e.getSource() == previousButton)
		{
			rightNow.add(Calendar.MONTH, -1);
			updateCalendar(calendarView);
		}
		else if (e.getSource() == nextButton)
		{
			rightNow.add(Calendar.MONTH, 1);
			updateCalendar(calendarView);
		}
		else
		{
			// A day button has no command of its own, so Swing reports its text, the day number,
			// which string2Int parses; a text that does not parse gives 0, which getSelectedDate
			// treats as nothing picked.
			String dayStr = e.getActionCommand();
			if (!"".equals(dayStr))			
			{
				selectedDay = string2Int(dayStr);
				setVisible(false);				
			}
		}
	}

	class WindowEventHandler extends WindowAdapter
	{ 
		public void windowClosing(WindowEvent e)
		{
			dispose();
			setVisible(false);
		}
	}

	/**
	 * The grid has to exist before updateCalendar fills it, and the weekday label row sits above
	 * it inside contentPanel.
	 */
	private void createGUI()
	{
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
		 	
		// The true flag makes the binding fire when Escape is released, not when it is pressed.
		KeyStroke cancel = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
		rootPane.registerKeyboardAction(this, "Cancel", cancel,
			JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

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

	/**
	 * Builds a text-only day button that reports its clicks to parent, which must implement
	 * ActionListener or the cast throws ClassCastException.
	 */
	private JButton createCalendarButton(Container parent, String label, Color bg)
    {
 		JButton button = new JButton(translate(label));   		
		button.setMargin(new Insets(2, 5, 2, 5));
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setBorderPainted(false);
		button.setBackground(bg);
		button.addActionListener((ActionListener)parent);
					
		return button;
    }

	private JToolBar createToolBar(Color bg)
	{
		JToolBar toolBar = new JToolBar();
		toolBar.setBackground(bg);
				
		cancelButton = createButton(this, "id_cancel", "icons/cancel.png", bg);
		previousButton = createButton(this, "id_prev_month", "icons/previous.png", bg);
		nextButton = createButton(this, "id_next_month", "icons/next.png", bg);
				
		toolBar.add(cancelButton);
		toolBar.add(previousButton);
		toolBar.add(nextButton);
		
		return toolBar;
	}

	/**
	 * Adds 6 rows of 7 buttons in row-major order, so updateCalendar can find the cell for row r
	 * and column c at index c + r * 7. Six rows always fit: the 1st at most in column 6 plus 31
	 * days fills 37 of the 42 cells.
	 */
	private JPanel createCalendar()
	{
		JPanel calendar = new JPanel();
		
		calendar.setLayout(new GridLayout(6,7));
		
		for (int rows=0; rows<6; rows++)
		{
			for (int cols=0; cols<7; cols++)
			{
				JButton button = createCalendarButton(this, "", Color.white);				
				calendar.add(button);
				// Captures the default button font once, and a bold copy of it, so that
				// updateCalendar can switch each cell between them.
				if (plainFont == null || boldFont == null)
				{
					plainFont = button.getFont();
					boldFont = plainFont.deriveFont(Font.BOLD);
				}
			}
		}
		
		return calendar;
	}

	
	private JPanel createLabelPanel()
	{
		JPanel panel = new JPanel();
		
		panel.setLayout(new GridLayout(1,7));
		
		String firstWeekday = translate("first_weekday");
		// Any value other than "monday" uses the layout that starts on Sunday; the label order
		// must match the column mapping in getWeekDayNr.
		boolean europeStandard = firstWeekday.equals("monday");
		
		for (int cols=0; cols<7; cols++)
		{
			JLabel label = null;
			if (europeStandard )
				label = new JLabel(translate(daysShort[cols]));
			else
				label = new JLabel(translate(daysUSShort[cols]));
			label.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
			panel.add(label);
		}
		
		return panel;
	}
	
	private void updateCalendar(JPanel calendar)
	{
		String firstWeekday = translate("first_weekday");
		boolean europeStandard = firstWeekday.equals("monday");
		
		rightNow.set( Calendar.DAY_OF_MONTH, 1);	

		// Subtracting the minimum turns the month into a 0-based index into months.
		int month = rightNow.get( Calendar.MONTH ) - rightNow.getActualMinimum( Calendar.MONTH );	
		int year = rightNow.get( Calendar.YEAR );

		setTitle(translate(months[month])+" - "+year);
		
		// Column of the 1st: in the Monday layout a month whose 1st is a Wednesday gives 2, so
		// cells 0 and 1 of row 0 are hidden and day 1 sits in column 2.
		int startWeekDay = getWeekDayNr(rightNow.get( Calendar.DAY_OF_WEEK ), europeStandard);

		int maxDays = rightNow.getActualMaximum(Calendar.DATE);

		Calendar currentDate = Calendar.getInstance();
		int cMonth = currentDate.get( Calendar.MONTH ) - currentDate.getActualMinimum( Calendar.MONTH );	
		int cYear = currentDate.get( Calendar.YEAR );
		int cDay = currentDate.get( Calendar.DAY_OF_MONTH );

		int dayNr = 0;
		
		for (int rows=0; rows<6; rows++)
		{
			for (int cols=0; cols<7; cols++)
			{
				JButton button = (JButton)calendar.getComponent(cols+rows*7);
				
				// A cell shows a day once row 0 has reached the start column and while days
				// remain; with a 30-day month every cell after day 30 is hidden.
				if (((rows > 0) ||  (cols >= startWeekDay) ) && 
				   (dayNr < maxDays) )
				{
					dayNr++; 
					// Each row shows the week of the day that lies that many weeks after the 1st,
					// as the calendar numbers it.
					Calendar weekCal = (Calendar) rightNow.clone();
					weekCal.add(Calendar.DATE, rows * 7);
					int weekNo = weekCal.get(Calendar.WEEK_OF_YEAR);
					button.setText(int2String(dayNr));
					if (europeStandard)
						button.setToolTipText(translate(days[cols]) + " " + translate("id_week") +" " + int2String(weekNo));
					else
						button.setToolTipText(translate(daysUS[cols]) + " " + translate("id_week") +" " + int2String(weekNo));
						
					button.setVisible(true);
				}
				else
					button.setVisible(false);
				
				// Today's cell, found by comparing month, year and day with the current date, is
				// drawn blue and bold; other cells go back to the plain font, with the Sunday
				// column in red and the rest in black.
				if ((cMonth == month) && (cYear == year) && (cDay==dayNr))
				{
					button.setForeground(Color.blue);
					button.setFont(boldFont);
				}
				else
				{
					button.setFont(plainFont);
					
					if (europeStandard) {
						if (cols==6)
							button.setForeground(Color.red);
						else
							button.setForeground(Color.black);
					} else {
						if (cols==0)
							button.setForeground(Color.red);
						else
							button.setForeground(Color.black);
					}
				}
			}
		}
	}

	/**
	 * Maps a Calendar weekday constant to its grid column, Monday through Sunday as 0 to 6 in the
	 * Monday layout or Sunday through Saturday as 0 to 6 otherwise; anything else maps to 0.
	 */
	private int getWeekDayNr(int weekDay, boolean europeStandard)
    {
		if (europeStandard) { 
			switch (weekDay) {
				case Calendar.SUNDAY:
					return 6;
				case Calendar.MONDAY:
				    return 0 ;
				case Calendar.TUESDAY:
				    return 1 ;
				case Calendar.WEDNESDAY:
				    return 2 ;
				case Calendar.THURSDAY:
				    return 3 ;
				case Calendar.FRIDAY:
				    return 4 ;
				case Calendar.SATURDAY:
				    return 5 ;
				default:
					return 0;
			}
		} else {
			switch (weekDay) {
				case Calendar.SUNDAY:
					return 0;
				case Calendar.MONDAY:
				    return 1 ;
				case Calendar.TUESDAY:
				    return 2 ;
				case Calendar.WEDNESDAY:
				    return 3 ;
				case Calendar.THURSDAY:
				    return 4 ;
				case Calendar.FRIDAY:
				    return 5 ;
				case Calendar.SATURDAY:
				    return 6 ;
				default:
					return 0;
			}
		}		
    }
    
	private String int2String(int i)
	{
		return Integer.toString(i);
	}
	
	private int string2Int(String s)
	{
		return string2Int(s, 0);
	}
	
	/**
	 * Any exception from parsing, including on null or non-numeric text, yields the fallback.
	 */
	private int string2Int(String s, int otherwise)
	{
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return otherwise;
		}
	}

	private String toIntString(String s, int otherwise)
	{
		return int2String(string2Int(s, otherwise));
	}
	
	protected String translate(String id)
	{
		return projectClient.translate(id);
	}

	/**
	 * Switches the shared formatter to the year-month-day pattern to parse the input, then
	 * restores the display pattern on both the success and the failure path so that
	 * getSelectedDate keeps formatting correctly; text that does not parse is returned unchanged.
	 */
	protected String convertDate(String sqlDate)
	{
		simpleDate.applyPattern("yyyy-MM-dd");
		
		Date d;
		try {
			d = simpleDate.parse(sqlDate);
			simpleDate.applyPattern(dateFormat);
			return simpleDate.format(d);
		} catch (ParseException e)
		{
			simpleDate.applyPattern(dateFormat);
			return sqlDate;			
		}
	}
}
