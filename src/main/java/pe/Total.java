package pe;

/**
 * Total keeps track of total work left and total work done.
 */
public class Total {
    /**
     * Public running totals that each call to add increases.
     */
    public double totWorkLeft;
    public double totWorkDone;

    Total(double totWorkLeft, double totWorkDone) {
        this.totWorkLeft = totWorkLeft;
        this.totWorkDone = totWorkDone;
    }

    public void add(double workLeft, double workDone) {
        this.totWorkLeft += workLeft;
        this.totWorkDone += workDone;
    }
}
