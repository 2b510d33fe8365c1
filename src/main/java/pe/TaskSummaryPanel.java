package pe;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;

//--------------------------------------------------------------------
/**
* Shows summaries for a selected task
*/
public class TaskSummaryPanel extends ReportList
{
  // GUI items
  private JTextPane text;
  private JScrollPane scrollPane;

  //----------------------------------------------------------------------
  /**
  * Creates a new task summary panel
  * @param  projectClient containing project specific information
  */
  public TaskSummaryPanel(ProjectClient projectClient)
  {
    // The key is handed to ReportList unchanged.
    super(projectClient, "id_estimation_accuracy_list");
    createGUI();
    setVisible(true);
  }
  //---------------------------------------------------------------------
  /**
  * Create all GUI items and place them in the frame
  */
  protected void createGUI()
  {
    try
    {
      this.setLayout(new BorderLayout());

      text = new JTextPane();
      // HTML content type makes the server's summary text render as markup.
      text.setContentType("text/html");
      text.setEditable(false);
      text.setBackground(new Color(253, 254, 188));
      // scroll pane
      scrollPane = new JScrollPane(text);
      scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      this.add(scrollPane, BorderLayout.CENTER);
    }
    catch(Exception e)
    {
      projectClient.errorLog("Exception="+e.getMessage());
      e.printStackTrace();
    }
  }

  public void taskSelected(String taskId)
  {
    String response = projectClient.client.callService("getTaskSummary", taskId);
    // On failure, the previous summary stays on screen.
    if (!projectClient.responseOk(response))
    {
      projectClient.errorLog(translate("id_err_service_failed"), response);
      return;
    }
    text.setText(response);
    // Moving the caret to 0 scrolls the pane back to the top for each new task.
    text.setCaretPosition(0);
  }
}
