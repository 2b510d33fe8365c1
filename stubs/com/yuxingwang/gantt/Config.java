// Stand-in for the com.yuxingwang.gantt library, written for this project.
package com.yuxingwang.gantt;

import java.awt.Color;
import java.util.Calendar;

public class Config {
	Color chartBack = Color.WHITE, workingBack = Color.WHITE, restoutBack = new Color(235, 235, 235),
		currentBack = Color.LIGHT_GRAY, kickoffBack = Color.GRAY, deadlineBack = Color.RED;
	int progressHeight, stepsToDeadline, stepsToKickoff;
	int[] workingDays = {Calendar.MONDAY, Calendar.FRIDAY};
	boolean fillInvalidArea, showTaskInfo;

	public void setGanttChartBackColor(Color c) { chartBack = c; }
	public void setWorkingTimeBackColor(Color c) { workingBack = c; }
	public void setRestoutTimeBackColor(Color c) { restoutBack = c; }
	public void setCurrentTimeBackColor(Color c) { currentBack = c; }
	public void setKickoffTimeBackColor(Color c) { kickoffBack = c; }
	public void setDeadlineBackColor(Color c) { deadlineBack = c; }
	public void setProgresBarHeight(int h) { progressHeight = h; }
	public void setBlankStepsToDeadline(int n) { stepsToDeadline = n; }
	public void setBlankStepsToKickoffTime(int n) { stepsToKickoff = n; }
	/** First and last working weekday (Calendar.SUNDAY..SATURDAY), both inclusive. */
	public void setWorkingDaysSpanOfWeek(int[] span) { workingDays = span; }
	public void setFillInvalidArea(boolean b) { fillInvalidArea = b; }
	public void setShowTaskInfoBehindTaskBar(boolean b) { showTaskInfo = b; }
}
