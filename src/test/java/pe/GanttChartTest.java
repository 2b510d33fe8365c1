/*
 * Builds a four-task tree from XML and turns it into chart tasks for one date window. The test
 * checks which tasks are filtered out, which get coloured, and that predecessors are linked
 * between the chart tasks.
 */
package pe;

import static org.junit.Assert.*;

import java.awt.Color;

import org.junit.Test;

import com.yuxingwang.gantt.model.GanttModel;

/** GANTTChart turns the task tree into the chart's tasks. */
public class GanttChartTest {
	@Test
	public void chartHoldsTasksOfItsWindowWithPredecessors() throws Exception {
		Task tree = new Task("<task id=\"1\" title=\"Root\" status=\"0\" est_started_date=\"2024-01-01\" est_completed_date=\"2024-01-20\">"
				+ "<task id=\"2\" title=\"A\" status=\"0\" est_started_date=\"2024-01-02\" est_completed_date=\"2024-01-04\"/>"
				+ "<task id=\"3\" title=\"B\" status=\"0\" est_started_date=\"2024-01-05\" est_completed_date=\"2024-01-08\" predecessors=\"2\" due_date=\"2024-01-06\"/>"
				+ "<task id=\"4\" title=\"C\" status=\"0\" est_started_date=\"2024-03-01\" est_completed_date=\"2024-03-02\"/></task>", false);
		GanttModel model = new GanttModel();
		// The window ends before C starts, so only A and B become children of the chart root.
		com.yuxingwang.gantt.model.Task root = GANTTChart.createTasks(tree, model, "2024-01-01", "2024-01-22");
		GANTTChart.addPredecessors(root, root);
		assertEquals(2, root.getChildren().size()); // C lies outside the window
		com.yuxingwang.gantt.model.Task b = (com.yuxingwang.gantt.model.Task) root.getChildren().get(1);
		assertEquals("3", ((Task) b.getUserObject()).id);
		// B ends after its due_date, so it is drawn red.
		assertEquals(Color.RED, b.getBackcolor()); // ends after its due date
		// B's predecessors value "2" must resolve to the chart task made for A, which is child 0.
		assertSame(root.getChildren().get(0), b.getPredecessors().get(0));

	}
}
