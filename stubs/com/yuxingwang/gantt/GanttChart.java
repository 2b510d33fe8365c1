// Stand-in for the com.yuxingwang.gantt library, written for this project.
package com.yuxingwang.gantt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import com.yuxingwang.gantt.event.SelectionChangeEvent;
import com.yuxingwang.gantt.event.SelectionChangeListener;
import com.yuxingwang.gantt.model.GanttModel;
import com.yuxingwang.gantt.model.Task;
import com.yuxingwang.gantt.ui.TimeUnit;

/**
 * Draws the model's tasks, depth first one per row, as bars on a day time line from kickoff to
 * deadline, with arrows from each predecessor's end to the task's start. A click on a bar selects
 * its task and tells the listeners.
 */
public class GanttChart extends JScrollPane {
	private static final int DAY = 20, ROW = 20, HEAD = 32, TEXT = 250;
	private Config config = new Config();
	private GanttModel model = new GanttModel();
	private List listeners = new ArrayList();
	private List rows = new ArrayList();
	private Task selection;
	private JComponent view = new JComponent() {
		protected void paintComponent(Graphics g) {
			paintChart((Graphics2D) g, getWidth(), getHeight());
		}
		public Dimension getPreferredSize() {
			return chartSize();
		}
	};

	public GanttChart() {
		setViewportView(view);
		view.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				select(e.getX(), e.getY());
			}
		});
	}

	public void setShowTreeView(boolean show) {
		// no tree view: the task names are drawn at the bars
	}

	public void setTimeUnit(TimeUnit unit) {
		// days only
	}

	public void setModel(GanttModel model) {
		this.model = model;
	}

	public Config getConfig() {
		return config;
	}

	public void addSelectionChangeListener(SelectionChangeListener l) {
		listeners.add(l);
	}

	public void generateImageFile(String filename) throws IOException {
		Dimension d = chartSize();
		BufferedImage image = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		paintChart(g, d.width, d.height);
		g.dispose();
		ImageIO.write(image, "jpg", new File(filename));
	}

	private static LocalDate date(Calendar c) {
		if (c == null) c = Calendar.getInstance();
		return LocalDate.ofInstant(c.toInstant(), c.getTimeZone().toZoneId());
	}

	private LocalDate first() {
		return date(model.getKickoffTime()).minusDays(config.stepsToKickoff);
	}

	private int day(Calendar c) {
		return (int) ChronoUnit.DAYS.between(first(), date(c));
	}

	private int days() {
		Calendar end = model.getDeadline() != null ? model.getDeadline() : model.getKickoffTime();
		return Math.max(1, day(end) + config.stepsToDeadline + 1);
	}

	private void addRows(List tasks) {
		for (int i = 0; i < tasks.size(); i++) {
			Task t = (Task) tasks.get(i);
			rows.add(t);
			addRows(t.getChildren());
		}
	}

	private Dimension chartSize() {
		rows.clear();
		addRows(model.getTasks());
		return new Dimension(days() * DAY + TEXT, HEAD + rows.size() * ROW + 1);
	}

	private Rectangle bar(Task t, int row) {
		int x = day(t.getStart()) * DAY;
		return new Rectangle(x, HEAD + row * ROW + 4, (day(t.getEnd()) + 1) * DAY - x, ROW - 8);
	}

	private void paintChart(Graphics2D g, int width, int height) {
		Dimension d = chartSize();
		int n = days(), kickoff = day(model.getKickoffTime()), deadline = day(model.getDeadline());
		int today = day(Calendar.getInstance());
		g.setColor(config.chartBack);
		g.fillRect(0, 0, width, height);
		LocalDate first = first();
		for (int i = 0; i < n; i++) {
			LocalDate date = first.plusDays(i);
			int weekday = date.getDayOfWeek().getValue() % 7 + 1;
			boolean working = weekday >= config.workingDays[0] && weekday <= config.workingDays[1];
			boolean invalid = config.fillInvalidArea && (i < kickoff || i > deadline);
			g.setColor(i == today ? config.currentBack : working && !invalid ? config.workingBack : config.restoutBack);
			g.fillRect(i * DAY, HEAD, DAY, d.height - HEAD);
			g.setColor(Color.BLACK);
			if (date.getDayOfMonth() == 1 || i == 0 && date.getDayOfMonth() < date.lengthOfMonth() - 4)
				g.drawString(date.getMonth().toString().substring(0, 3) + " " + date.getYear(), i * DAY + 2, 13);
			g.drawString(Integer.toString(date.getDayOfMonth()), i * DAY + 2, HEAD - 4);
			g.setColor(Color.LIGHT_GRAY);
			g.drawLine(i * DAY, 16, i * DAY, HEAD);
		}
		g.drawLine(0, HEAD, n * DAY, HEAD);
		g.setColor(config.kickoffBack);
		g.drawLine(kickoff * DAY, HEAD, kickoff * DAY, d.height);
		g.setColor(config.deadlineBack);
		g.drawLine((deadline + 1) * DAY, HEAD, (deadline + 1) * DAY, d.height);
		for (int r = 0; r < rows.size(); r++) {
			Task t = (Task) rows.get(r);
			Rectangle b = bar(t, r);
			boolean summary = !t.getChildren().isEmpty();
			Color c = t.getBackcolor() != null ? t.getBackcolor() : summary ? Color.DARK_GRAY : new Color(90, 130, 200);
			g.setColor(c);
			if (summary)
				g.fillRect(b.x, b.y + 3, b.width, b.height - 6);
			else
				g.fillRect(b.x, b.y, b.width, b.height);
			g.setColor(Color.BLACK);
			if (t == selection)
				g.drawRect(b.x - 1, b.y - 2, b.width + 1, b.height + 3);
			g.drawString(t.getName(), config.showTaskInfo ? b.x + b.width + 4 : b.x + 2, b.y + b.height - 1);
			List p = t.getPredecessors();
			for (int i = 0; i < p.size(); i++) {
				int pr = rows.indexOf(p.get(i));
				if (pr < 0) continue;
				Rectangle pb = bar((Task) p.get(i), pr);
				int x = pb.x + pb.width - 3, y2 = b.y + b.height / 2;
				g.drawPolyline(new int[] {x, x, b.x}, new int[] {pb.y + pb.height, y2, y2}, 3);
				g.fillPolygon(new int[] {b.x, b.x - 5, b.x - 5}, new int[] {y2, y2 - 4, y2 + 4}, 3);
			}
		}
	}

	private void select(int x, int y) {
		chartSize();
		int r = (y - HEAD) / ROW;
		if (y < HEAD || r >= rows.size()) return;
		Task t = (Task) rows.get(r);
		Rectangle b = bar(t, r);
		if (x < b.x || x > b.x + b.width) return;
		selection = t;
		view.repaint();
		SelectionChangeEvent e = new SelectionChangeEvent(this, t);
		for (int i = 0; i < listeners.size(); i++)
			((SelectionChangeListener) listeners.get(i)).selectionChanged(e);
	}
}
