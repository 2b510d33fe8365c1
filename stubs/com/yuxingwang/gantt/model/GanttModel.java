// Stand-in for the com.yuxingwang.gantt library, written for this project.
package com.yuxingwang.gantt.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GanttModel {
	private Calendar kickoffTime, deadline;
	private List tasks = new ArrayList();

	public void addTask(Task t) { tasks.add(t); }
	public void removeAll() { tasks.clear(); }
	public List getTasks() { return tasks; }
	public void setKickoffTime(Calendar c) { kickoffTime = c; }
	public Calendar getKickoffTime() { return kickoffTime; }
	public void setDeadline(Calendar c) { deadline = c; }
	public Calendar getDeadline() { return deadline; }
}
