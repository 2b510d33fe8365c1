/*
 * Shows one JFreeChart chart in a Swing panel, with a toolbar above it for closing, saving and
 * printing. The constructor stores the chart settings, then createGUI builds the toolbar and picks
 * a pie, bar, area or line builder from the chart type. Each toolbar button reports its clicks to
 * this panel's actionPerformed. Closing hands the panel back to the ProjectClient. Printing writes
 * the chart as a JPEG under the data root and opens a page from the same folder in the client's
 * configured browser.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;

public class ChartView extends JPanel implements ActionListener {
  protected ProjectClient projectClient;
  /**
   * Static, so one value is shared by every view; saveChart reads it to choose the folder for the
   * suggested file.
   */
  private static String lastPath = null;
  protected JButton cancelButton;
  protected JButton saveButton;
  protected JButton printButton;
  /**
   * Stays null if createChartPanel throws inside createGUI, which is why the save and print paths
   * test it first.
   */
  protected ChartPanel chartPanel=null;
  protected ChartDataContainer chartDataContainer;
  protected String chartTitle;
  protected String yAxisTitle;
  protected String xAxisTitle;
  protected JToolBar toolBar;
  /**
   * Should be one of the CHART_TYPE_ constants; createChartPanel draws any other value as a line
   * chart.
   */
  protected int chartType;
  
  public static final int CHART_TYPE_PIE=0;
  public static final int CHART_TYPE_BAR=1;
  public static final int CHART_TYPE_AREA=2;
  public static final int CHART_TYPE_LINE=3;
  
  public ChartView(ProjectClient projectClient, 
  ChartDataContainer chartDataContainer, 
  String chartTitle,
  String xAxisTitle,
  String yAxisTitle,
  int chartType 
  ) {    
    // JPanel(true) asks for a double-buffered panel.
    super(true);    
    // Every field is assigned before createGUI runs, because createGUI and createToolBar read
    // them.
    this.projectClient=projectClient;
    this.chartDataContainer=chartDataContainer;
    this.chartTitle=chartTitle;
    this.xAxisTitle=xAxisTitle;
    this.yAxisTitle=yAxisTitle;
    this.chartType=chartType;
    createGUI();
    setVisible(true);
  }
  
  public void actionPerformed(ActionEvent e) {
    Object src = e.getSource();
    
    // These checks are separate ifs, but a click has one source, so at most one branch runs.
    if (src == printButton) {
      printChart();
    }
    if (src == cancelButton) {
      // The panel does not remove itself; the client decides what closing means.
      projectClient.removeReport(this);
    }
    if (src == saveButton && chartPanel!=null) {
      try {
        // Opens JFreeChart's own save dialog, not saveChart below; I/O failures are only logged.
        chartPanel.doSaveAs();
      } catch (IOException e1) {      
        projectClient.errorLog("Exception=" + e1.getMessage());
        e1.printStackTrace();
      }
    }
  }

  protected void createGUI() {
    try {
      setLayout(new BorderLayout());
      
      toolBar = createToolBar(Color.white);
      add(toolBar, "North");
      
      chartPanel = createChartPanel(chartType,
        chartDataContainer, 
        chartTitle, 
        yAxisTitle, 
        xAxisTitle);    
      add(chartPanel, "Center");
    }
    catch (Exception e) {
      projectClient.errorLog("Exception=" + e.getMessage());
      e.printStackTrace();
    }
  }
  
  /**
   * label is a translation key, used only for the tooltip, and iconFilename is a file path handed
   * to ImageIcon.
   */
  protected JButton createButton(Container parent, String label, String iconFilename, Color bg) {
    ImageIcon icon = new ImageIcon(iconFilename);
    JButton button = new JButton(icon);
    button.setToolTipText(projectClient.translate(label));
    button.setMargin(new Insets(2, 5, 2, 5));
    button.setVerticalTextPosition(SwingConstants.BOTTOM);
    button.setHorizontalTextPosition(SwingConstants.CENTER);
    // The empty border set below replaces the default look, so buttons sit flat on the toolbar
    // colour.
    button.setBorderPainted(false);  
    button.setBackground(bg);
    Border empty = BorderFactory.createEmptyBorder(2, 5, 2, 5);
    button.setBorder(empty);
    // The cast throws ClassCastException unless parent implements ActionListener; createToolBar
    // always passes this panel.
    button.addActionListener((ActionListener) parent); 
    return button;
 }
 
 private JToolBar createToolBar(Color bg) {
   JToolBar toolBar = new JToolBar();
   toolBar.setBackground(bg);
   // Without a client the toolbar is empty and the button fields stay null, so no click can reach
   // actionPerformed.
   if (projectClient != null) {
     cancelButton = createButton(this, "id_close", "icons/cancel_small.png", bg);
     saveButton = createButton(this, "id_save_jpg", "icons/save_small.png", bg);   
     printButton = createButton(this, "id_print_report", "icons/print_small.png", bg);
     toolBar.add(cancelButton);
     toolBar.add(saveButton);       
     toolBar.add(printButton);
   }   
   return toolBar;
 }  
  
  public ChartPanel createChartPanel(int chartType,
  ChartDataContainer chartDataContainer, 
  String chartTitle,
  String yAxisTitle,
  String xAxisTitle
  ) {
    // Pie charts use a PieDataset; the other three types build a CategoryDataset from the same
    // container.
    if (chartType==CHART_TYPE_PIE) {
      PieDataset pieDataset = PEUtil.createPieDataset(chartDataContainer);
      JFreeChart chart = PEUtil.createPieChart(pieDataset, 
                                               chartTitle, 
                                               yAxisTitle,
                                               xAxisTitle);
      return new ChartPanel(chart, false);
    } else
    if (chartType==CHART_TYPE_BAR) {
      CategoryDataset barDataset = PEUtil.createDataset(chartDataContainer);
      JFreeChart chart = PEUtil.createBarChart(barDataset, 
                                               chartTitle, 
                                               yAxisTitle,
                                               xAxisTitle);
      return new ChartPanel(chart, false);      
    } else
    if (chartType==CHART_TYPE_AREA) {
      CategoryDataset barDataset = PEUtil.createDataset(chartDataContainer);
      JFreeChart chart = PEUtil.createAreaChart(barDataset, 
                                               chartTitle, 
                                               yAxisTitle,
                                               xAxisTitle);
      return new ChartPanel(chart, false);              
    } else {
      CategoryDataset barDataset = PEUtil.createDataset(chartDataContainer);
      JFreeChart chart = PEUtil.createLineChart(barDataset, 
                                               chartTitle, 
                                               yAxisTitle,
                                               xAxisTitle);
      return new ChartPanel(chart, false);                    
    }  
  }

  /**
   * The file filter offers only ext. The chosen file is written as a 1024 by 768 JPEG, and
   * cancelling the dialog writes nothing.
   */
  protected void saveChart(String title, String recommendedFileName, String ext, String extDescr) { 
    JFileChooser fd  =  new JFileChooser(); 
     
    ExampleFileFilter filter = new ExampleFileFilter();
    filter.addExtension(ext);
    filter.setDescription(extDescr);
    fd.setFileFilter(filter);
    
    if (lastPath != null){ 
      fd.setSelectedFile( new  File(lastPath, recommendedFileName + "." + ext)); 
    } else {       
      fd.setSelectedFile( new  File(recommendedFileName + "." + ext));        
    }    
    // This second setSelectedFile runs last, so it decides the suggested file, without a folder.
    File selected = new File(recommendedFileName + "." + ext);
    fd.setSelectedFile(selected);
    fd.setFileSelectionMode(JFileChooser.FILES_ONLY);
    // showSaveDialog takes a Component, so the client is the dialog's parent window.
    if (fd.showSaveDialog(projectClient) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    File file = fd.getSelectedFile();    
    PEUtil.saveChartAsJPEG(file, chartPanel.getChart(), 1024, 768);    
  }  
  
  private void printChart() {
    try {
      if (chartPanel!=null) {
        JFreeChart chart = chartPanel.getChart();
        
        // Each print overwrites the same stylesheets/chart.jpg under the data root before the
        // browser is started.
        File imageFile = new File(PEUtil.getDataRootPath()+"stylesheets/chart.jpg");
        if (PEUtil.saveChartAsJPEG(imageFile, chart, 1024, 768)) {
          String filename = PEUtil.getDataRootPath()+"stylesheets/chart.htm";          
          File file = new File(filename);
          String fullPath = file.getCanonicalPath();          
          Runtime r = Runtime.getRuntime(); 
          // The browser path and the page path are each put in double quotes. The process is
          // started and never waited on.
          String commandString = "\"" + projectClient.defaultWebBrowser + "\" \"" + fullPath + "\"";
          r.exec(commandString);
  	    }
      }
	  } catch (Exception e) {
      projectClient.errorLog("Exception=" + e.getMessage());
      e.printStackTrace();
      
    }
 
  }
      
    
}
