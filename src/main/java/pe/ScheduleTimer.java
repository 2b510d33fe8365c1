package pe;

/**
 * A named timer counted up once a second by a scheduler. It is due every interval counts; an
 * interval of 0 or less turns it off.
 */
public class ScheduleTimer {
	private int interval;
	private String name;
	private int count;

	public ScheduleTimer(int interval, String name) {
		this(interval, name, 0);
	}

	/**
	 * A start count of interval makes the timer due on its first count.
	 */
	public ScheduleTimer(int interval, String name, int startCount) {
		this.interval = interval;
		this.name = name;
		this.count = startCount;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return true when the interval has passed; the count then starts over.
	 */
	public boolean increaseCount() {
		count++;
		if (interval > 0 && count >= interval) {
			count = 0;
			return true;
		}
		return false;
	}
}
