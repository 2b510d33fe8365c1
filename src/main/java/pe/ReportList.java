package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class ReportList extends JPanel implements IProjectDialog, MouseListener, ActionListener, KeyListener, ISettings {
	protected JTable reportList;
	protected ProjectClient projectClient;
	protected String reportTitle;
	protected String reportTitleId;
	protected String xmlResponse = null; // XML result that is saved to XML file
	private static String lastPath = null;
	protected SimpleDateFormat simpleDate, simpleSqlDate, simpleTime, simpleSqlTime,
		simpleDateTime, simpleSqlDateTime;
	protected JButton saveButton, saveExcelButton, saveXmlButton, printButton, propButton, cancelButton, reportButton, chartButton, reportTaskButton,
		updateButton;
	protected JToolBar toolBar;
	protected MouseEvent lastMouseEvent;
	protected JPopupMenu popup;
	protected JMenuItem editItem, deleteItem, selectTaskItem, reportSelectedTasksItem;
	private JMenu actionMenu;
	private Vector transitionActionItems=null, transitionActionValues = null;

	public ReportList(ProjectClient projectClient, String title) {
		super(true);
		this.projectClient = projectClient;
		reportTitleId = title;
		reportTitle = translate(title);

		// The SQL-side patterns are fixed, while the display patterns come from the current
		// language.
		simpleDate = new SimpleDateFormat(translate("date_format"));
		simpleSqlDate = new SimpleDateFormat("yyyy-MM-dd");
		simpleTime = new SimpleDateFormat(translate("time_format"));
		simpleSqlTime = new SimpleDateFormat("HH:mm");
		simpleDateTime = new SimpleDateFormat(translate("datetime_format"));
		simpleSqlDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	class InternalFrameHandler extends InternalFrameAdapter {
		public void internalFrameClosing(InternalFrameEvent e) {
			// Properties are stored before the frame is hidden, so closing the frame keeps the
			// settings.
			storeProperties();
			setVisible(false);
		}
	}

	/**
	 * This method is called from outside to create and display the dialog.
	 */
	public void showReportList() {
		showReportList(null);
	}

	/**
	 * This method is called from outside to create and display the dialog.
	 */
	public void showReportList(String settings) {

		// A null settings string loads stored properties; otherwise the given string is applied
		// instead.
		if (settings == null) {
			loadProperties();
		} else {
			setSettings(settings);
		}
		if (!initReportDialog()) {
			return;
		}

		createGUI();
		updateReportDialog();
		// On first display columns fit their content only, since there are no earlier widths.
		adjustColumnSize(false, null);
		setVisible(true);
	}

	/**
	 * This method is called from outside to create and display the dialog.
	 */
	public void showReportListNoSettings() {
		if (!initReportDialog()) {
			return;
		}

		createGUI();
		updateReportDialog();
		adjustColumnSize(false, null);
		setVisible(true);
	}

	/**
	 * This method is called when the dialog is created.
	 * @return true if the update ok, false if the dialog should not be showed.
	 */
	public boolean initReportDialog() {
		return true;
	}

	/**
	 * This method is called from outside when the dialog should be updated.
	 */
	public boolean updateDialog() {
		// If initReportDialog returns false, nothing is updated and false is returned. The
		// properties handler in actionPerformed then closes the report.
		if (!initReportDialog()) {
			return false;
		}

		if (updateReportDialog()) {
			// preserve column sizes
			Hashtable sizes = getColumnSizes();
			// update data and column sizes
			if (reportList != null) {
				reportList.setModel(createTableModel());
			}

			// doNotShrink is true so a refresh never narrows a column the user has seen or
			// widened.
			adjustColumnSize(true, sizes);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This should be overridden so that the dialog can be updated.
	 * @return true if the update ok, false if the dialog should be closed.
	 */
	public boolean updateReportDialog() {
		return true;
	}

	/**
	 * Return the color of the dialog background.
	 */
	public Color getReportColor() {
		return new Color(220,220,240);
	}

	/**
	 * Override to create the table model of the report.
	 * Without a model no table is shown.
	 */
	protected TableModel createTableModel() {
		return null;
	}

	/** 
	 * Set some special properties that can be applied on the table.
	 * Override to change the defaults.
	 */
	protected void setTableProperties(JTable list) {
	}

	public boolean canSaveReport() {
		return true;
	}

	/** Override when some properties can be shown for the list report. */
	public boolean canShowProperties() {
		return false;
	}

	/**
	 * Override when the properties for the list report should be shown.
	 * @return true to update the dialog, false to close the dialog.
	 */
	public boolean showProperties() {
		return false;
	}

	/** Override when you can preview the report from the list. */
	public boolean canShowReport() {
		return false;
	}

	public void showReport() {
	}

	/**
	 * Show report with XSL import parameter. Should be called after
	 * report dialog has been updated.
	 * @param stylesheet             the stylesheet in the stylesheets directory (or null if default project stylesheet is used).
	 */
	protected void showReport(String stylesheet) {
		showReport(stylesheet, xmlResponse);
	}

	/**
	 * Show report with XSL import parameter. Should be called after
	 * report dialog has been updated.
	 * @param stylesheet             the stylesheet in the stylesheets directory (or null if default project stylesheet is used).
	 * @param reportXml              the xml code response to show
	 */
	protected void showReport(String stylesheet, String reportXml) {

		// remove path from stylesheet
		String stylesheetName = stylesheet;
		// Only the file name is kept, so "a/b/report.xsl" is looked up as "report.xsl" in the
		// stylesheets directory.
		if (stylesheet != null) {
			File file = new File(stylesheet);
			if (file != null) {
				stylesheetName = file.getName();
			}
		}

		showReportOffline(stylesheetName, reportXml);
	}

	/**
	 * This method writes the xml response to a file and converts it to html with
	 * an xsl stylesheet.
	 * @param stylesheet             the stylesheet in the stylesheets directory (or null if default project stylesheet is used).
	 */
	protected void showReportOffline(String stylesheet, String reportXml) {
		// Nothing is produced while reportXml is null.
		if (reportXml == null) {
			return;
		}
		try {

			// The output file is named after the translated title under the reports directory and
			// is overwritten each time.
			String filename = PEUtil.getDataRootPath() + "reports/" + reportTitle + ".htm";
			File file = new File(filename);
			// A canonical path is taken so the browser gets an absolute file name.
			String fullPath = file.getCanonicalPath();
			FileOutputStream o = new FileOutputStream(file, false);

			// transform xml to html
			String stylesheetPath;
			if (stylesheet == null) {
				stylesheetPath = "stylesheets/autogenerated.xsl";
			} else {
				stylesheetPath = "stylesheets/" + stylesheet;
			}
			// The fragment is wrapped in one response root so the stylesheet gets a well-formed
			// document. The bytes are encoded as UTF-8 to match the declaration.
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<response>" + reportXml + "</response>";
			try {
				ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes("UTF-8"));
				TransformerFactory tFactory = TransformerFactory.newInstance();
				Transformer transformer = tFactory.newTransformer(
				new StreamSource(PEUtil.getDataRootPath() + stylesheetPath));
				transformer.transform (new StreamSource(input), new StreamResult (o));
			} catch (Exception e) {
				// After a failed transform the method logs the error and returns, so no browser is
				// launched.
				projectClient.errorLog("Failed to transform xml: " + e.getMessage());
				o.close();
				return;
			}

			o.close();
			// show report in default web browser
			Runtime r = Runtime.getRuntime();

			// Quote the browser and the filename so that paths with spaces work.
			String commandString = "\"" + projectClient.defaultWebBrowser + "\" \"" + fullPath + "\"";
			r.exec(commandString);

		} catch(Exception e) {
			projectClient.errorLog("Failed to show report: " + e.getMessage());
		}
	}

	/** Override when a chart can be shown from the list. */
	public boolean canShowChart() {
		return false;
	}

	public void showChart() {
	}

	/** Override when the task should be selected when the report pane is selected. */
	public void taskSelected(String taskId) {
	}

	public void viewRow(int row) {
	}

	public void rightClickRow(MouseEvent e, int row) {
	}

	/** Override to load some properties. */
	public void loadProperties() {
	}

	/** Override to store some properties or the report */
	public void storeProperties() {
	}

	/**
	 * Set the settings from string.
	 * @param settings        settings that has been stored as string
	 */
	public void setSettings(String settings) {
	}

	/**
	 * Return settings string.
	 */
	public String getSettings() {
		// The base class always returns the encoding of an empty property set.
		Properties p = new Properties();
		return createSettings(p);
	}

	/**
	 * Return settings id, which is the report title id.
	 */
	public String getSettingsId() {
		return reportTitleId;
	}

	/** Parse the parameters of the internal command. */
	protected Properties parseSettings(String param) {
		return PEUtil.parseSettings(param);
	}

	/** Create the internal command from a list of properties. */
	protected String createSettings(Properties p) {
		return PEUtil.createSettings(p);
	}

	// Mouse methods
	public void mouseClicked(MouseEvent e) {
		// rowAtPoint returns -1 below the last row; that is ignored.
		if (e.getClickCount() == 2) {
			int row = reportList.rowAtPoint(e.getPoint());
			if (row >= 0) viewRow(row);
		}
	}

	public void mousePressed(MouseEvent e) {
		int selected = reportList.getSelectedRow();

		if (selected < 0) {
			return;
		}
		// The popup trigger is checked on both press and release because platforms differ in which
		// event carries it. Both are ignored when no row is selected.
		if (e.isPopupTrigger()) {
			rightClickRow(e, selected);
		}
	}

	public void mouseReleased(MouseEvent e) {
		//NOTE - MouseClicked does not always get a row selected.

		int selected = reportList.getSelectedRow();
		if (selected >= 0) {
			rowSelected(selected);
			if (e.isPopupTrigger()) {
				rightClickRow(e, selected);
			}
		}
	}

	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}

	/**
	 * The actionPerformed method in this class
	 * is called each time the user presses a
	 * button.
	 */
	public void actionPerformed(ActionEvent e) {
		//Find out which button was pressed.
		Object src = e.getSource();

		if (src == saveButton) {
			saveReport(translate("id_save_text"), reportTitle, "csv","Text files", ',');
		}
		if (src == saveExcelButton) {
			saveReport(translate("id_save_report"), reportTitle, "xls", "Excel files", '\t');
		}
		if (src == saveXmlButton) {
			// only save xml response
			if (xmlResponse != null) {
				saveXmlReport(translate("id_save_xml"), reportTitle, "xml","XML files", xmlResponse);
			}
		}

		if (src == printButton) {
			PrintJob pjob = getToolkit().getPrintJob(projectClient, reportTitle, null);
			if (pjob != null) {
				Graphics pg = pjob.getGraphics();
				pg.translate(20,20);
				if (pg != null) {
					reportList.print(pg);
					pg.dispose();
				}

				pjob.end();
			}
		}
		if (src == cancelButton) {
			// Properties are stored before the report is removed, so closing keeps the current
			// settings.
			storeProperties();
			projectClient.removeReport(this);
		}
		if (src == propButton) {
			// showProperties returning true asks for a refresh. If the refresh then fails, the
			// report is closed as if Close had been pressed.
			if (showProperties()) {
				if (!updateDialog()) {
					storeProperties();
					projectClient.removeReport(this);
				}
			}
		}
		if (src == reportButton) {
			showReport();
		}
		if (src == chartButton) {
			showChart();
		}
		if (src == reportTaskButton) {
			// The task is selected first, then the task list is reported.
			showReportTask();
			setReportTask();
		}

		if (src == updateButton) {
			// set wait cursor
			projectClient.setWaitCursor();

			updateDialog();

			projectClient.setNormalCursor();
		}
		// fast access buttons for available transitions
		if (transitionActionItems != null) {
		 // Items and values are parallel vectors, so index i of one matches index i of the other.
		 // Only items from the most recent popup are present, and the first identity match wins.
		 for (int i = 0; i < transitionActionItems.size(); i++) {
				JMenuItem item = (JMenuItem)transitionActionItems.elementAt(i);
				if (src == item) {
					KeyValue action = (KeyValue)transitionActionValues.elementAt(i);
					String response = projectClient.client.callService("executeAction", action.getKey(), action.getValue());
					if (!projectClient.responseOk(response)) {
						projectClient.errorLog(translate("id_err_service_failed"), response);
					} else {
						projectClient.setWaitCursor();

						// A successful action changes the task, so the report is refreshed and the
						// wait cursor covers the reload.
						updateDialog();

						// The task has been changed so reload activities pane.
						projectClient.taskUpdated();

						projectClient.setNormalCursor();
					}
					break;
				}
			}
		}
	}

	/**
	 * Create the GUI and show it.
	 */
	protected void createGUI() {
		try {
			setLayout(new BorderLayout());

			Color bg = Color.WHITE;
			toolBar = createToolBar(Color.white);
			add(toolBar, BorderLayout.NORTH);

			TableModel dataModel = createTableModel();
			// Without a model reportList stays null. The mouse and key listeners are registered
			// only on the table, so their handlers run only when it exists.
			if (dataModel != null) {
				reportList = new JTable(dataModel);
				reportList.addMouseListener(this);
				reportList.addKeyListener(this);
				reportList.setBackground(bg);
				// Auto resize is off so the widths set by adjustColumnSize hold, and wide tables
				// scroll horizontally.
				reportList.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
				setTableProperties(reportList);

				JScrollPane reportListScrollPane = new JScrollPane(reportList);
				reportListScrollPane.setSize(1,2);
				add(reportListScrollPane, BorderLayout.CENTER);
				JTableHeader header = reportList.getTableHeader();
				// Header clicks are turned into model indices, so reordering columns does not
				// change the index passed to tableHeaderClick.
				header.addMouseListener(new ColumnListener(reportList));
			}
		} catch(Exception e) {
			projectClient.errorLog("Exception=" + e.getMessage());
			e.printStackTrace();
		}
	}

	class ColumnListener extends MouseAdapter {
		protected JTable table;

		public ColumnListener(JTable t) {
			table = t;
		}

		public void mouseClicked(MouseEvent e) {
			TableColumnModel colModel = table.getColumnModel();
			int columnModelIndex = colModel.getColumnIndexAtX(e.getX());
			if (columnModelIndex < 0)
				return;
			int modelIndex =
				colModel.getColumn(columnModelIndex).getModelIndex();
			tableHeaderClick(modelIndex);
		}
	}

	/** Called when the user presses the table header. Override if some action should be taken.
	 * @param index           the column index where the header was clicked (index in the model).
	 */
	protected void tableHeaderClick(int index) {
	}


	/**
	 * Fill Hashtable with xmlContainer. Converts values to attributes.
	 * <table>
	 * <instancetable>.<instanceattribute>.0.<instancevalue>
	 * </table>
	 */
	protected void fillHashtable(XMLContainer xmlContainer, Hashtable h,
							String table, String element, String attribute) {
		h.clear();

		// Indices are read from 0 upward and stop at the first missing attribute, so at most 2000
		// entries are kept. Keys are decimal strings "0", "1" and so on. The table is cleared
		// first, so an empty container leaves h empty.
		for (int i=0;i<2000;i++) {
			// For table "task", element "row", attribute "name" and i = 3, the path is
			// "task.row.3.name".
			String text = xmlContainer.getAttribute(table+"."+element+"."+int2String(i)+"."+attribute);
			if (text==null) return;
			h.put(int2String(i), text);
		}
	}

	protected JButton createButton(Container parent, String label,
		String iconFilename, Color bg) {

		ImageIcon icon = new ImageIcon(iconFilename);
		JButton button = new JButton(icon);
		button.setToolTipText(translate(label));
		button.setMargin(new Insets(2,5,2,5));
		button.setVerticalTextPosition(AbstractButton.BOTTOM);
		button.setHorizontalTextPosition(AbstractButton.CENTER);
		button.setBorderPainted(false);
		button.setBackground(bg);
		Border empty = BorderFactory.createEmptyBorder(2,5,2,5);
		button.setBorder(empty);
		// parent must implement ActionListener or this cast throws.
		button.addActionListener((ActionListener)parent);
		return button;
	}

	private JToolBar createToolBar(Color bg) {

		JToolBar toolBar = new JToolBar();
		toolBar.setBackground(bg);

		saveButton = createButton(this,
			"id_save_text",
			"icons/text_small.png", bg);

		saveExcelButton = createButton(this,
			"id_save_report",
			"icons/excel_small.png", bg);

		saveXmlButton = createButton(this,
			"id_save_xml",
			"icons/xml_small.png", bg);

		propButton = createButton(this,
			"id_properties",
			"icons/prop_small.png", bg);

		cancelButton = createButton(this,
			"id_close",
			"icons/cancel_small.png", bg);

		reportButton = createButton(this,
			"id_print_report",
			"icons/print_small.png", bg);

		reportTaskButton = createButton(this,
			"id_select_report_task",
			"icons/home_small.png", bg);

		updateButton = createButton(this,
			"id_update",
			"icons/update_small.png", bg);

		// All buttons are created, but only Close, Update and those allowed by the can... methods
		// are placed on the toolbar.
		toolBar.add(cancelButton);
		toolBar.add(updateButton);

		if (canSaveReport()) {
			toolBar.add(saveButton);
			toolBar.add(saveExcelButton);
			toolBar.add(saveXmlButton);
		}
		if (canShowProperties()) {
			toolBar.add(propButton);
		}
		if (canShowReport()) {
			toolBar.add(reportButton);
		}
		if (canShowReportTask()) {
			toolBar.add(reportTaskButton);
		}

		return toolBar;
	}

	/**
	 * Converts integer to string.
	 */
	protected String int2String(int i) {
		return Integer.toString(i);
	}

	/**
	 * This function shows a file dialog before saving the file.
	 * @param title                  title of the dialog
	 * @param recommendedFileName    the suggested file name when saving the file
	 * @param ext                    extension of the file without dot '.', e.g. xls
	 * @param extDescr               description of the file extension, e.g. Excel files
	 */
	protected void saveReport(String title, String recommendedFileName,
		String ext, String extDescr, char delimiter) {
		JFileChooser fd = new JFileChooser();

		ExampleFileFilter filter = new ExampleFileFilter();
		filter.addExtension(ext);
		filter.setDescription(extDescr);
		fd.setFileFilter(filter);

		if (lastPath != null) {
			fd.setSelectedFile(new File(lastPath, recommendedFileName+"."+ext));
		} else {
			fd.setSelectedFile(new File(recommendedFileName+"."+ext));
		}
		fd.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if(fd.showSaveDialog(projectClient) != JFileChooser.APPROVE_OPTION) return;
		File file = fd.getSelectedFile();
		String path = file.getPath();
		if(path == null) return;
		// remember the directory of the chosen file
		lastPath=file.getParent();
		// The extension is added only when the whole path has no dot. A dot in a directory name
		// also counts, so "list" becomes "list.csv", but a path through "my.dir" is left
		// unchanged.
		String filename = (path.indexOf('.')==-1)?path+"."+ext:path;

		File newFile = new File(filename);
		if (newFile.exists()) {
			// confirm overwrite of existing file.
			MessageDialog messageDialog = new MessageDialog(projectClient, projectClient, true, true, true);
			messageDialog.setTitle(translate("id_confirm_save"));
			messageDialog.setInformationMessage(translate("id_sure_overwrite"));
			messageDialog.showDialog();

			if (!messageDialog.getResponse()) {
				return;
			}
		}

		FileOutputStream o = null;
		try {
			o = new FileOutputStream(filename, false);

			// The header comes first, and each row is preceded by CRLF, so the file has no
			// trailing line break. getBytes() uses the platform default encoding.
			String header = getTableHeader(delimiter);
			o.write(header.getBytes());

			int rows = reportList.getRowCount();
			for (int i = 0; i < rows; i++) {
				o.write("\r\n".getBytes());
				String row = getTableRow(i, delimiter);
				o.write(row.getBytes());
			}

			o.close();
		} catch (Exception e) {
			projectClient.errorLog("Failed to save file: " + e.getMessage());
			if (o != null) {
				try {
					o.close();
				} catch (Exception ce) {
				}
			}
		}
	}

	/**
	 * This function shows a file dialog before saving an xml file.
	 * @param title                  title of the dialog
	 * @param recommendedFileName    the suggested file name when saving the file
	 * @param ext                    extension of the file without dot '.', e.g. xml
	 * @param extDescr               description of the file extension, e.g. Xml files
	 */
	protected void saveXmlReport(String title, String recommendedFileName,
		String ext, String extDescr, String xml) {
		JFileChooser fd = new JFileChooser();

		ExampleFileFilter filter = new ExampleFileFilter();
		filter.addExtension(ext);
		filter.setDescription(extDescr);
		fd.setFileFilter(filter);

		File selected = new File(recommendedFileName + "." + ext);
		fd.setSelectedFile(selected);
		fd.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if(fd.showSaveDialog(projectClient) != JFileChooser.APPROVE_OPTION) return;
		File file = fd.getSelectedFile();
		String path = file.getPath();
		if(path == null) return;
		String filename = (path.indexOf('.')==-1)?path+"."+ext:path;

		File newFile = new File(filename);
		if (newFile.exists()) {
			// confirm overwrite of existing file.
			MessageDialog messageDialog = new MessageDialog(projectClient, projectClient, true, true, true);
			messageDialog.setTitle(translate("id_confirm_save"));
			messageDialog.setInformationMessage(translate("id_sure_overwrite"));
			messageDialog.showDialog();

			if (!messageDialog.getResponse()) {
				return;
			}
		}

		FileOutputStream o = null;
		try {
			o = new FileOutputStream(filename, false);

			o.write(xml.getBytes("UTF-8"));
			o.close();
		} catch (Exception e) {
			projectClient.errorLog("Failed to save file: " + e.getMessage());
			if (o != null) {
				try {
					o.close();
				} catch (Exception ce) {
				}
			}
		}
	}

	/** get a tab separated header of the current table */
	private String getTableHeader() {
		return getTableHeader('\t');
	}

	private String getTableHeader(char delimiter) {
		String value;
		StringBuffer tableHeader = new StringBuffer();
		if (reportList != null) {
			for (int i = 0; i < reportList.getColumnCount(); i++) {
				if(i > 0) {
					tableHeader.append(delimiter);
				}
				value = reportList.getColumnName(i);
				// A header containing the delimiter is quoted. Header text is not otherwise
				// altered.
				if (PEUtil.countChars(value, delimiter)>0) {
					value="\""+value+"\"";
				}
				tableHeader.append(value);
			}
		}
		return tableHeader.toString();
	}

	/** get a delimiter separated row of the current table */
	private String getTableRow(int row, char delimiter) {
		try {
			String value;
			StringBuffer tableRow = new StringBuffer();
			if (reportList != null) {
				if (row >= reportList.getRowCount()) {
					return "";
				}
				for (int i = 0; i < reportList.getColumnCount(); i++) {
					if (i > 0)
						tableRow.append(delimiter);
					// Any failure, including a cell that is not a String, makes the whole row come
					// back as an empty string.
					value = (String)reportList.getValueAt(row, i);
					if (value == null) value = "";
					// Double quotes become single quotes, so wrapping a value in quotes never
					// needs escaping. For example, a"b,c is written as "a'b,c".
					value = value.replace('"', '\'');	// remove "
				  if (PEUtil.countChars(value, delimiter)>0) value="\""+value+"\"";
					// Cleaning happens after quoting. Tab, CR and LF become spaces, so a value
					// cannot break a line or, in tab output, split a column.
					tableRow.append(removeInvalidChars(value));
				}
			}
			return tableRow.toString();
		} catch(Throwable e) {
			return "";
		}
	}

	/**
	 * Returns string in the current language (calls projectClient).
	 */
	protected String translate(String id) {
		return projectClient.translate(id);
	}

	/** Converts date in format yyyy-MM-dd to date format for current language.
	 * @param sqlDate        date in sql format (yyyy-MM-dd)
	 * @return date formatted for the current language
	 */
	protected String convertDate(String sqlDate) {
		return PEUtil.convertDate(sqlDate, simpleSqlDate, simpleDate);
	}

	/** Converts time in format HH:mm to time format for current language.
	 * @param sqlTime        time in sql format (HH:mm)
	 * @return time formatted for the current language
	 */
	protected String convertTime(String sqlTime) {
		return PEUtil.convertDate(sqlTime, simpleSqlTime, simpleTime);
	}

	/** Converts date in format yyyy-MM-dd HH:mm:ss to date format for current language.
	 * @param sqlDateTime    date in sql format (yyyy-MM-dd HH:mm:ss)
	 * @return date formatted for the current language
	 */
	protected String convertDateTime(String sqlDateTime) {
		return PEUtil.convertDate(sqlDateTime, simpleSqlDateTime, simpleDateTime);
	}

	/**
	 * This method removes invalid characters from a string (tab, newline and carriage return)
	 * @param s      string to clean
	 * @return cleaned string
	 */
	public String removeInvalidChars(String s) {
		// null yields an empty string rather than an exception.
		if (s == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case(13):
				case(9):
				case(10):
					buf.append(" "); break;
				default:
					buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Execute web command on the server and open it in the default web browser
	 * @param command                some command or a jsp
	 */
	protected void executeWeb(String command) {
		String url = "";
		Runtime r = Runtime.getRuntime();
		try {
			if (projectClient.client.getSecurityMode() == 0) {
				url += "http://";
			} else {
				url += "https://";
			}
			url += projectClient.client.getServerAddress();
			url += ":";
			url += projectClient.client.getServerPort();
			url += "/" + command;

			// web client can be made from java application by the Runtime object
			r.exec(projectClient.defaultWebBrowser + " " + "\"" + url + "\"");

		} catch(Exception e) {
			projectClient.errorLog("Failed to open web page: " + e.getMessage());
		}
	}

	/** Fills the hashtable with instances and attributes through a service call
	 * @param service     the service to call
	 * @param h           hashtable that will be filled with id as key and the value
	 * @param table       the instance table in the response
	 * @param attribute   the attribute used as value
	 */
	public Vector fillHashtable(String service, Hashtable h, String table, String attribute) {
		String response = projectClient.client.callService(service);
		// A failed service call is logged, null is returned and h is left unchanged.
		if (!projectClient.responseOk(response)) {
			projectClient.errorLog(translate("id_err_service_failed"), response);
			return null;
		}
		XMLContainer xmlContainer = new XMLContainer();
		xmlContainer.addXMLString(response);
		Vector instances = xmlContainer.getInstanceComponents(table);
		Vector list = new Vector();

		// Each instance adds id mapped to the attribute value. A duplicate id keeps the later
		// value, and Hashtable.put throws if either one is null.
		for (int i = 0;i < instances.size(); i++) {
			String childPath = (String)instances.elementAt(i);
			String id = xmlContainer.getAttribute(childPath + ".id");
			String value = xmlContainer.getAttribute(childPath + "." + attribute);
			list.add(new OptionItem(value, id));
			h.put(id, value);
		}
		return list;
	}

	/**
	 * This function adjusts the column size to fit the given tablemodel.
	 * @param doNotShrink    if true the new columns will not be smaller than the old ones
	 * @param columnSizes    previous column sizes
	 */
	protected void adjustColumnSize(boolean doNotShrink, Hashtable columnSizes) {
		if (reportList != null) {
			TableCellRenderer renderer =
				reportList.getTableHeader().getDefaultRenderer();
			for (int i = 0; i < reportList.getColumnCount(); i++) {
				TableColumn c = reportList.getColumnModel().getColumn(i);
				// The header text is measured with the header renderer (row and column -1), so a
				// column starts out no narrower than its title, up to the 200 cap.
				Component rc = renderer.getTableCellRendererComponent(reportList, c.getHeaderValue(),
					false, false, -1, -1);
				int maxWidth = rc.getPreferredSize().width;
				TableModel data = reportList.getModel();
				for (int row = 0; row < data.getRowCount(); row++) {
					TableCellRenderer r = reportList.getCellRenderer(row,i);
					Component comp = r.getTableCellRendererComponent(reportList,
						data.getValueAt(row, i), false, false, row, i);
					maxWidth = Math.max(maxWidth, comp.getPreferredSize().width);
				}
				// Each column gets its widest content plus 10 pixels, capped at 200. Widest
				// content 150 gives 160; widest content 250 gives 200.
				int recommendedWidth = Math.min(maxWidth + 10, 200);

				// case when the previous width will be used
				int newWidth = 0;

				// Previous widths are looked up by header text, so columnSizes must not be null
				// here. A header with no stored width counts as 0 and gets the recommended width.
				// A stored 180 against a recommended 120 keeps 180.
				if (doNotShrink) {
					String header = (String)c.getHeaderValue();
					Integer currentWidthInteger = (Integer)columnSizes.get(header);
					int currentWidth = 0;
					if (currentWidthInteger != null) {
						currentWidth = currentWidthInteger.intValue();
					}
					newWidth = Math.max(currentWidth, recommendedWidth);
				} else {
					newWidth = recommendedWidth;
				}

				c.setPreferredWidth(newWidth);
				// createGUI turns auto resize off, so the table does not redistribute widths and
				// each column keeps exactly this width.
				c.setWidth(c.getPreferredWidth());
				}
		}
	}

	/**
	 * Return column sizes as a hashtable with column name as key and Integer size as value.
	 */
	protected Hashtable getColumnSizes() {
		Hashtable sizes = new Hashtable();

		if (reportList != null) {
			reportList.getTableHeader().getDefaultRenderer();

			for (int i = 0; i < reportList.getColumnCount(); i++) {
				TableColumn c = reportList.getColumnModel().getColumn(i);
				String header = (String)c.getHeaderValue();
				sizes.put(header, new Integer(c.getPreferredWidth()));
			}
		}
		return sizes;
	}

	/**
	 * Store the properties for the report.
	 */
	private void storeReportProperties(String reportId, Properties prop) {
	}

	/** Override if this report can be reported to server (reportTask)
	 */
	public boolean canShowReportTask() {
		return false;
	}
	/** Override if the task should be selected when button pressed.
	 */
	public void showReportTask() {
	}
	/** Override if the task list should be reported to server.
	 */
	public void setReportTask() {
	}
	public String getReportTitleId() {
		return reportTitleId;
	}
	public void setReportTitleId(String reportTitleId) {
		this.reportTitleId = reportTitleId;
	}
	public String getReportTitle() {
		return reportTitle;
	}
	public void setReportTitle(String reportTitle) {
		this.reportTitle = reportTitle;
	}
	public void keyPressed(KeyEvent e) {
		int row = reportList.getSelectedRow();
		// Enter opens the selected row; nothing is opened when nothing is selected.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			if (row >= 0) viewRow(row);
		}
	}
	public void keyReleased(KeyEvent e) {
		// Every key release reports the selection, including -1, so arrow-key navigation updates
		// the selection as clicks do.
		rowSelected(reportList.getSelectedRow());
	}
	public void keyTyped(KeyEvent e) {
	}
	/** New row selected. */
	protected void rowSelected(int row) {
	}
	/** Show actions for a corresponding transition. */
	protected void createPopupMenu(String taskId) {

		popup = new JPopupMenu("Task");
		editItem = new JMenuItem(translate("id_edit_task"), new ImageIcon("icons/edit_small.png"));
		editItem.addActionListener(this);
		popup.add(editItem);

		actionMenu = new JMenu(translate("id_action_menu"));
		popup.add(actionMenu);
		// show the actions for the selected task (transition instance)
		String actions = projectClient.client.callService("getActions", taskId);
		if (projectClient.responseOk(actions)) {
			// initialize the vectors before they can be filled
			transitionActionItems = new Vector();
			transitionActionValues = new Vector();

			// The response is a comma-separated list of action names. The menu shows the
			// translated label, while the raw name is what executeAction receives.
			Vector actionsVector = PEUtil.splitString(actions, ',');
			for (int i = 0;i < actionsVector.size(); i++) {
				String action = (String)actionsVector.elementAt(i);

				JMenuItem actionItem = new JMenuItem(translate(action));
				actionItem.addActionListener(this);
				actionMenu.add(actionItem);
				transitionActionItems.add(actionItem);
				transitionActionValues.add(new KeyValue(taskId, action));
			}
		} else {
			projectClient.errorLog(translate("id_err_service_failed"), actions);
		}
		deleteItem = new JMenuItem(translate("id_delete"), new ImageIcon("icons/delete_small.png"));
		deleteItem.addActionListener(this);
		popup.add(deleteItem);
		selectTaskItem = new JMenuItem(translate("id_select_task"), new ImageIcon("icons/home_small.png"));
		selectTaskItem.addActionListener(this);
		popup.add(selectTaskItem);
		reportSelectedTasksItem = new JMenuItem(translate("id_print_selected_tasks"), new ImageIcon("icons/print_small.png"));
		reportSelectedTasksItem.addActionListener(this);
		popup.add(reportSelectedTasksItem);
	}
}
