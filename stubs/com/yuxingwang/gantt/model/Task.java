// Stand-in for the com.yuxingwang.gantt library, written for this project.
package com.yuxingwang.gantt.model;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Task {
	private String name;
	private Calendar start, end;
	private Object userObject;
	private Color backcolor;
	private List children = new ArrayList();
	private List predecessors = new ArrayList();

	public Task(String name, Calendar start, Calendar end) {
		this.name = name;
		this.start = start;
		this.end = end;
	}

	public void add(Task child) { children.add(child); }
	public void addPredecessor(Task t) { predecessors.add(t); }
	public List getChildren() { return children; }
	public List getPredecessors() { return predecessors; }
	public void setUserObject(Object o) { userObject = o; }
	public Object getUserObject() { return userObject; }
	public void setBackcolor(Color c) { backcolor = c; }
	public Color getBackcolor() { return backcolor; }
	public String getName() { return name; }
	public Calendar getStart() { return start; }
	public Calendar getEnd() { return end; }
}
