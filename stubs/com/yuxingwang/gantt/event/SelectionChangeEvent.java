// Stand-in for the com.yuxingwang.gantt library, written for this project.
package com.yuxingwang.gantt.event;

import java.util.EventObject;

import com.yuxingwang.gantt.model.Task;

public class SelectionChangeEvent extends EventObject {
	private Task selection;

	public SelectionChangeEvent(Object source, Task selection) {
		super(source);
		this.selection = selection;
	}

	public Task getSelection() {
		return selection;
	}
}
