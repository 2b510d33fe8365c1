// Stand-in for the com.yuxingwang.gantt library, written for this project.
package com.yuxingwang.gantt.event;

public interface SelectionChangeListener {
	void selectionChanged(SelectionChangeEvent e);
}
