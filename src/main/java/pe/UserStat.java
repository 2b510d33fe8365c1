/*
 * Holds per-user figures for one period through plain getters and setters, with no checks and no
 * derived values. The figures are whether work was done, the request counts for this period and
 * the last one, seconds online and requests per minute.
 */
package pe;

/**
 * User statistics for a specific period.
 */
public class UserStat {

    private boolean performedWork;

    private int noRequests;

    private int secondsOnline;

    /**
     * The constructor does not set this field, so it is null until setUserId is called.
     */
    private String userId;

    /**
     * Stored as given; nothing here computes it from the request count and the seconds online.
     */
    private double requestsPerMinute;

    private int noRequestsLastPeriod;

    public UserStat() {
        this.performedWork = false;
        this.noRequests = 0;
        this.secondsOnline = 0;
        this.requestsPerMinute = 0;
        this.noRequestsLastPeriod = 0;
    }

    public int getNoRequests() {
        return noRequests;
    }

    public boolean isPerformedWork() {
        return performedWork;
    }

    public int getSecondsOnline() {
        return secondsOnline;
    }

    public void setNoRequests(int noRequests) {
        this.noRequests = noRequests;
    }

    public void setPerformedWork(boolean performedWork) {
        this.performedWork = performedWork;
    }

    public void setSecondsOnline(int secondsOnline) {
        this.secondsOnline = secondsOnline;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public double getRequestsPerMinute() {
        return requestsPerMinute;
    }

    public void setRequestsPerMinute(double requestsPerMinute) {
        this.requestsPerMinute = requestsPerMinute;
    }

    public int getNoRequestsLastPeriod() {
        return noRequestsLastPeriod;
    }

    public void setNoRequestsLastPeriod(int noRequestsLastPeriod) {
        this.noRequestsLastPeriod = noRequestsLastPeriod;
    }
}
