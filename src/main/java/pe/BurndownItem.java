/*
 * Holds one burndown row: a date string with the actual and the ideal remaining work. The
 * constructor sets all three values, and the getters and setters read or replace each one without
 * checks.
 */
package pe;

public class BurndownItem
{
    private String date = "";
    private double workRemaining = 0.0;
    private double idealWorkRemaining = 0.0;
    
    BurndownItem(String date, double workRemaining, double idealWorkRemaining)
    {
        this.date = date;
        this.workRemaining = workRemaining;
        this.idealWorkRemaining = idealWorkRemaining;
    }
    public String getDate() {
        return date;
    }
    public void setDate(String date) {
        this.date = date;
    }
    public double getIdealWorkRemaining() {
        return idealWorkRemaining;
    }
    public void setIdealWorkRemaining(double idealWorkRemaining) {
        this.idealWorkRemaining = idealWorkRemaining;
    }
    public double getWorkRemaining() {
        return workRemaining;
    }
    public void setWorkRemaining(double workRemaining) {
        this.workRemaining = workRemaining;
    }

}
