// Stand-in for the com.yuxingwang.gantt library, written for this project.
package com.yuxingwang.gantt.ui;

public enum TimeUnit {
	Day
}
