/*
 * Holds work left and done for one item and for its children; child totals always start at zero.
 */
package pe;

public class Statistics {
	public double workLeft;
	public double workDone;
	public double workLeftChildren;
	public double workDoneChildren;
	Statistics() {
		workLeft=0.0;
		workDone=0.0;
		workLeftChildren=0.0;
		workDoneChildren=0.0;
	}
	Statistics(double left, double done) {
		workLeft=left;
		workDone=done;
		workLeftChildren=0.0;
		workDoneChildren=0.0;
	}
}
